/*
 * Renders a diary into a JPEG, then shares it or saves it to the gallery. It also exports the
 * Realm database with diary images as a zip, and manages repeating alarms. The share dialog leads
 * to shareDiary or saveDiaryImageToLocal, and both call diaryToImageFile, which draws the diary
 * into an offscreen view and writes the image under filesDir/share. shareDatabase does its file
 * work on a background thread and goes back to the UI thread for the chooser and the callback.
 * Reminder alarms use one PendingIntent per selected weekday, and cancelling rebuilds those same
 * intents; scheduleInduceMessage keeps a single repeating alarm whose id is stored in preferences.
 */
package com.normelor.paletto.core

import android.app.Activity
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.ContentValues
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v4.content.FileProvider
import android.view.View
import android.widget.ArrayAdapter
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import com.normelor.paletto.FL
import com.normelor.paletto.InduceReceiver
import com.normelor.paletto.R
import com.normelor.paletto.ReminderReceiver
import com.normelor.paletto.model.Diary
import com.normelor.paletto.model.Reminder
import com.normelor.paletto.util.Bitmaps
import com.normelor.paletto.util.DiaryDialog
import com.normelor.paletto.util.Pref
import com.normelor.paletto.util.Toasts
import com.normelor.paletto.view.DiaryViewDrawer

import io.realm.Realm
import io.realm.RealmConfiguration

import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.concurrent.TimeUnit

import kotlin.concurrent.thread

import org.zeroturnaround.zip.NameMapper
import org.zeroturnaround.zip.ZipUtil

/**
 * Shows a two-item list: index 0 shares through a chooser, and index 1 saves to external storage
 * once WRITE_EXTERNAL_STORAGE is granted.
 */
fun showShareMethods(activity: Activity, diary: Diary, signatureVisible: Boolean) {
    val builder = DiaryDialog.Builder(activity)
    builder.setAdapter(
            ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, arrayOf(activity.getString(R.string.text_share_app), activity.getString(R.string.text_save_local))),
            DialogInterface.OnClickListener { dialog, i ->
                when (i) {
                    0 -> {
                        shareDiary(activity, diary, signatureVisible)
                    }
                    1 -> {
                        if (ContextCompat.checkSelfPermission(activity, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                                PackageManager.PERMISSION_GRANTED) {
                            saveDiaryImageToLocal(activity, diary, signatureVisible)
                        } else {
                            // The toast appears only when the system says a rationale should be
                            // shown, but the permission request below is sent either way.
                            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                Toasts.makeText(activity, R.string.text_rationale_please_grant_permission, Toast.LENGTH_SHORT).show()
                            }

                            // Nothing is saved on this path; the permission result goes to the
                            // activity under this request code, and this dialog does not retry the
                            // save.
                            ActivityCompat.requestPermissions(activity, arrayOf(android.Manifest.permission.WRITE_EXTERNAL_STORAGE), 65412)
                        }
                    }
                }
            }
    )
    builder.show()
}

/**
 * Lays the diary out at full screen width, then scales the drawing down onto a bitmap; a null
 * return means the bitmap could not be written.
 */
fun diaryToImageFile(context: Context, diary: Diary, signatureVisible: Boolean, shareFileName: String = "share.jpg", shareImageSize: Int = 100): File? {
    val width = context.resources.displayMetrics.widthPixels
    val containerView = RelativeLayout(context)
    val drawer = DiaryViewDrawer(containerView, diary, isWhiteContent = false)

    drawer.setSignatureVisible(signatureVisible)

    drawer.drawAll()

    val signatureTextView = containerView.findViewById(R.id.controls_signature) as TextView

    // When the signature is empty or hidden, and the watermark preference is on (the default), the
    // signature view shows a fixed text instead.
    if (signatureTextView.text.isEmpty() || !signatureVisible) {
        val showSyncWaterMark = Pref.load(context, "pref_key_bool_sync_water_mark", true) as Boolean
        if (showSyncWaterMark) {
            signatureTextView.text = "Paletto"
            signatureTextView.visibility = View.VISIBLE
        }
    }

    val params = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
    containerView.layoutParams = params
    // The exact width pins the view to the screen width, while the unspecified height lets it take
    // the full height of its content.
    containerView.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
    containerView.layout(containerView.left, containerView.top, containerView.right, containerView.bottom)

    // 100 means the size saved in preferences; anything else renders a fixed 300px square
    val ratio: Float
    if (shareImageSize == 100) {
        val savedShareImageSize = Pref.load(context, "pref_key_int_share_image_size", DEFAULT_SHARE_IMAGE_SIZE) as Int
        // Because measuredWidth equals width, the bitmap width comes out as the saved size; for
        // example, a saved size of 1080 on a 1440px screen gives a ratio of 0.75, and content
        // 1440x2000 becomes 1080x1500.
        ratio = savedShareImageSize.toFloat() / width.toFloat()
    } else ratio = 300f / width.toFloat()
    val w = (containerView.measuredWidth * ratio).toInt()
    val h = (containerView.measuredHeight * ratio).toInt()

    val bitmap: Bitmap
    if (shareImageSize == 100) {
        bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
    } else {
        // The canvas scale of 300/width fits the width exactly, so scaled content taller than
        // 300px is clipped and shorter content leaves the rest of the square unpainted.
        bitmap = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888)
    }
    val canvas = Canvas(bitmap)
    canvas.scale(ratio, ratio)
    containerView.draw(canvas)

    val shareDirName = "share"
    val shareDir = File(context.filesDir, shareDirName)
    shareDir.mkdirs()
    val shareFile = File(shareDir, shareFileName)
    // Each render overwrites the same file name (share.jpg by default), so a later call replaces
    // the image an earlier share used.
    if (shareFile.exists()) shareFile.delete()
    return Bitmaps.saveBitmapAsFile(bitmap, shareFile.absolutePath, Bitmap.CompressFormat.JPEG, 100, true)
}

fun saveDiaryImageToLocal(context: Context, diary: Diary, signatureVisible: Boolean) {
    val imageFile = diaryToImageFile(context, diary, signatureVisible) ?: run {
        Toasts.makeText(context, R.string.text_fail_message_diary_image_creation, Toast.LENGTH_SHORT).show()
        return
    }

    // A millisecond timestamp keeps names distinct, which matters because copyTo with
    // overwrite=false throws if the target already exists.
    val filenameToSave = System.currentTimeMillis().toString() + ".jpg"
    val externalStorageDirectory = Environment.getExternalStorageDirectory()
    val storageDirectory = File(externalStorageDirectory, "Paletto")
    val targetFileToSave = File(storageDirectory, filenameToSave)

    if (!storageDirectory.exists() && !storageDirectory.mkdirs()) {
        Toasts.makeText(context, R.string.text_fail_message_diary_image_creation, Toast.LENGTH_SHORT).show()
        return
    }

    imageFile.copyTo(targetFileToSave, false)

    val values = ContentValues()
    values.put(MediaStore.Images.Media.TITLE, "Paletto")
    values.put(MediaStore.Images.Media.DISPLAY_NAME, "Paletto")
    values.put(MediaStore.Images.Media.DESCRIPTION, diary.content)
    values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpeg")
    values.put(MediaStore.Images.ImageColumns.DATE_ADDED, System.currentTimeMillis() / 1000) // in seconds
    // DATE_TAKEN is given in milliseconds, unlike DATE_ADDED.
    values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, System.currentTimeMillis())
    // Registers the copied file's path so the gallery lists it; the copy in filesDir is kept for
    // later reuse.
    // Since API 29 MediaStore refuses _data: the row names a Pictures/Paletto path and gets the bytes written.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) values.put(MediaStore.Images.ImageColumns.DATA, targetFileToSave.absolutePath)
    else values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/Paletto")

    val uri = context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
    // On Q and later the inserted row holds no bytes until this copy; if insert returns null, the
    // file still sits in the external folder but no gallery row is made, and the success toast
    // still shows.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && uri != null) context.contentResolver.openOutputStream(uri)?.use { imageFile.inputStream().copyTo(it) }

    Toasts.makeText(context, R.string.text_success_message_save_diary_image, Toast.LENGTH_SHORT).show()
}

fun shareDiary(context: Context, diary: Diary, signatureVisible: Boolean) {
    FL.diaryShared()
    val imageFile = diaryToImageFile(context, diary, signatureVisible) ?: run {
        Toasts.makeText(context, R.string.text_fail_message_diary_image_creation, Toast.LENGTH_SHORT).show()
        return
    }

    val intent = Intent(Intent.ACTION_SEND)
    intent.type = "image/*"
    // The read grant lets the receiving app open the FileProvider content URI; getUriForFile
    // throws if the file is outside the paths configured for that authority.
    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    val photoURI = FileProvider.getUriForFile(context, "com.normelor.paletto.fileprovider", imageFile)

    intent.putExtra(Intent.EXTRA_STREAM, photoURI)
    context.startActivity(Intent.createChooser(intent, ""))
}

/**
 * The callback always runs on the UI thread, with null on success or an error message when free
 * space is too small. An exception inside the thread ends it before any runOnUiThread, so the
 * callback is then not called.
 */
fun shareDatabase(activity: Activity, callback: (String?) -> Unit) {
    var resultMessage: String? = null
    thread {
        val imageDataDir = File(activity.filesDir, DIARY_IMAGE_DIR)
        val shareDir = File(activity.filesDir, "share")
        shareDir.mkdirs()

        val tempRealmFile = File(shareDir, REALM_FILENAME_V2)
        // Removes any copy left by an earlier export before the new one is made.
        tempRealmFile.delete()

        val freeSizeBytes = getFreeSpaceSize(activity)
        val currentPalettoFileSize = imageDataDir.lengthRecursive()
        // Only the size of the image directory is weighed against free space; the Realm file and
        // the zip are not counted.
        if (freeSizeBytes < currentPalettoFileSize) {
            resultMessage = activity.getString(R.string.text_error_message_not_enough_storage_space)
        }

        if (resultMessage == null) {
            val realm = realm()
            // Copies the file at realm.path, so compaction below works on the copy and not on the
            // open database file.
            File(realm.path).copyTo(tempRealmFile, true)
            val zipFileName = "paletto.zip"
            val zipFile = File(shareDir, zipFileName)
            imageDataDir.mkdirs()

            val config = RealmConfiguration.Builder().directory(tempRealmFile.parentFile).name(REALM_FILENAME_V2).build()
            Realm.compactRealm(config)

            val list = imageDataDir.list()
            if (list.size > 0) {
                // Images go into the zip under the DIARY_IMAGE_DIR/ prefix at compression level 1,
                // with the Realm copy added at the root. With no images, the zip holds only the
                // Realm file.
                ZipUtil.pack(imageDataDir, zipFile, NameMapper { name -> DIARY_IMAGE_DIR + File.separator + name }, 1)
                ZipUtil.addEntry(zipFile, REALM_FILENAME_V2, tempRealmFile)
            } else {
                ZipUtil.packEntry(tempRealmFile, zipFile)
            }

            activity.runOnUiThread {
                val intent = Intent(Intent.ACTION_SEND)
                intent.type = "application/octet-stream"
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                val zipUri = FileProvider.getUriForFile(activity, "com.normelor.paletto.fileprovider", zipFile)

                intent.putExtra(Intent.EXTRA_STREAM, zipUri)
                activity.startActivity(Intent.createChooser(intent, ""))
                callback(resultMessage)
            }
        } else {
            activity.runOnUiThread {
                callback(resultMessage)
            }
        }
    }
}

/**
 * Index i maps to Calendar day i+1, so 0 is Sunday and 6 is Saturday, and only bytes equal to 1
 * count. For example, [0,1,1,1,1,1,0] gives the weekday text, and [1,0,0,1,0,0,0] gives short
 * names such as "Sun Wed".
 */
fun getSelectedDaysText(context: Context, days: ByteArray): String {
    var selectedDays = 0
    for (selected in days) {
        if (selected == 1.toByte()) selectedDays++
    }

    if (selectedDays == 7) return context.getString(R.string.every_day)
    // Five days with both Sunday and Saturday off can only be Monday to Friday.
    if (selectedDays == 5) if (days[0] == 0.toByte() && days[6] == 0.toByte()) return context.getString(R.string.weekday)
    if (selectedDays == 2) if (days[0] == 1.toByte() && days[6] == 1.toByte()) return context.getString(R.string.weekend)

    val calendar = Calendar.getInstance()
    val sdf = SimpleDateFormat("EEE")
    var result = ""
    for ((index, selected) in days.withIndex()) {
        // Setting DAY_OF_WEEK moves the calendar within the current week; only the formatted day
        // name is used.
        calendar.set(Calendar.DAY_OF_WEEK, index + 1)
        if (selected == 1.toByte()) {
            result += sdf.format(calendar.timeInMillis) + " "
        }
    }
    return result.trim()
}

/**
 * Cancels each alarm before scheduling it again, so repeated calls still leave one alarm per
 * selected day and not duplicates.
 */
fun resetAllReminderAlarms(context: Context) {
    val all = realm().where(Reminder::class.java).findAll()
    for (reminder in all) {
        unScheduleReminderAlarm(context, reminder)
        scheduleReminderAlarm(context, reminder)
    }
}

fun scheduleReminderAlarm(context: Context, reminder: Reminder) {
    scheduleReminderAlarmInner(context, reminder, false)
}

fun unScheduleReminderAlarm(context: Context, reminder: Reminder) {
    scheduleReminderAlarmInner(context, reminder, true)
}

/**
 * Cancelling works because it rebuilds the same component, request code and intent as scheduling.
 * PendingIntent matching ignores extras, so the request code is what tells the weekdays apart.
 */
private fun scheduleReminderAlarmInner(context: Context, reminder: Reminder, cancel: Boolean) {
    val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    val nowCalendar = Calendar.getInstance()

    val weekInMillis = TimeUnit.MILLISECONDS.convert(7, TimeUnit.DAYS)
    for ((d, day) in reminder.days.withIndex()) {
        val dayOfWeek = d + 1
        val calendar = Calendar.getInstance()
        if (day == 1.toByte()) {
            calendar.set(Calendar.DAY_OF_WEEK, dayOfWeek)
            calendar.set(Calendar.HOUR_OF_DAY, reminder.hour24)
            calendar.set(Calendar.MINUTE, reminder.minute)
            calendar.set(Calendar.SECOND, 0)
            calendar.set(Calendar.MILLISECOND, 0)

            // DAY_OF_WEEK stays within the current week, so earlier days land in the past. For
            // example, if it is Wednesday 10:00, a Wednesday 09:00 or Monday reminder is pushed
            // one week ahead.
            if (calendar.before(nowCalendar)) {
                calendar.add(Calendar.WEEK_OF_MONTH, 1)
            }

            // request code unique per reminder and weekday
            val alarmId = (reminder.createdAt / 10000 * 10 + d).toInt()
            val intent = Intent(context, ReminderReceiver::class.java)
            intent.putExtra("id", alarmId)
            val alarmIntent = PendingIntent.getBroadcast(context, alarmId, intent, PendingIntent.FLAG_UPDATE_CURRENT)

            if (cancel) {
                alarmManager.cancel(alarmIntent)
            } else {
                // The alarm fires first at the computed time, then every seven days.
                alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.timeInMillis, weekInMillis, alarmIntent)
            }
        }
    }
}

/**
 * Cancels the alarm whose id was stored last (0 means none was stored), then schedules a fresh
 * one. It saves the new id so the next call can cancel it.
 */
fun scheduleInduceMessage(context: Context) {
    val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

    // Three days, used both as the first delay and as the repeat.
    val intervalInMillis = TimeUnit.MILLISECONDS.convert(3, TimeUnit.DAYS)

    val prevId = Pref.load(context, "pref_key_int_induce_schedule_time", 0) as Int
    if (prevId != 0) {
        val intent = Intent(context, InduceReceiver::class.java)
        intent.putExtra("id", prevId)
        val alarmIntent = PendingIntent.getBroadcast(context, prevId, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        alarmManager.cancel(alarmIntent)
    }

    // The id is the current time in seconds, used both as the request code and as the stored key
    // for later cancelling.
    val id = (System.currentTimeMillis() / 1000).toInt()
    val intent = Intent(context, InduceReceiver::class.java)
    intent.putExtra("id", id)
    val alarmIntent = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT)

    Pref.save(context, "pref_key_int_induce_schedule_time", id)
    alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + intervalInMillis, intervalInMillis, alarmIntent)
}

/**
 * Creates the directories as a side effect, even when the file is only being read. For example, id
 * 123456 maps to DIARY_IMAGE_DIR/12/123456/123456.jpg, or 123456_thumb.jpg for the thumbnail.
 */
fun getDiaryImageFile(context: Context, diary: Diary, thumb: Boolean = false, baseImageDirName: String = DIARY_IMAGE_DIR): File {
    val imageDir = File(context.filesDir, baseImageDirName + "/" + diary.id / 10000 + "/" + diary.id)
    imageDir.mkdirs()

    return if (!thumb) File(imageDir, diary.id.toString() + ".jpg")
    else File(imageDir, diary.id.toString() + "_thumb.jpg")
}
