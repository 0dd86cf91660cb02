/*
 * onCreate builds one editable diary view for each diary: an unmanaged copy of an existing diary,
 * one new diary per photo that could be written, or one new text diary. save then stores them in
 * Realm together with their tags in a single transaction. After saving, SaveProgressWithAdFragment
 * is shown, and saved and saveCompleted hold the menu and back key until the fragment calls
 * savingProgressCompleted. When the screen finishes without saving, onDestroy deletes the
 * directory holding each new photo diary's image file.
 */
package com.normelor.paletto

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.Toast

import com.normelor.paletto.core.DIARY_ID
import com.normelor.paletto.core.DIARY_PHOTO_PATH
import com.normelor.paletto.core.DIARY_PHOTO_PATH_LIST
import com.normelor.paletto.core.DIARY_TYPE
import com.normelor.paletto.core.DIARY_TYPE_VALUE_PHOTO
import com.normelor.paletto.core.DIARY_TYPE_VALUE_TEXT
import com.normelor.paletto.core.DiaryImageUnit
import com.normelor.paletto.core.TAG_EDIT
import com.normelor.paletto.core.checkPalettoFontExist
import com.normelor.paletto.core.getDiaryImageFile
import com.normelor.paletto.core.realm
import com.normelor.paletto.fragment.SaveProgressWithAdFragment
import com.normelor.paletto.model.Diary
import com.normelor.paletto.model.PalettoKit
import com.normelor.paletto.model.Tag
import com.normelor.paletto.util.Bitmaps
import com.normelor.paletto.util.Pref
import com.normelor.paletto.util.Toasts
import com.normelor.paletto.view.DiaryViewDrawer

import io.realm.RealmList

import java.util.TimeZone

/**
 * Writes a new text diary, new photo diaries (one per photo, one group) or edits a diary's text or
 * only its tags (TAG_EDIT). Returns RESULT_OK with the diary's createdAt in EXTRA_DIARY_DATE.
 */
class WriteActivity : AppCompatActivity(), SaveProgressWithAdFragment.SaveProgressWithAdFragmentCallback {

    object Extras {
        const val EXTRA_DIARY_DATE = "extra.diary.date"
    }

    private val tagInput by lazy { findViewById<EditText>(R.id.tag_input) }
    private val diaries = arrayListOf<Diary>()
    private val contentViews = arrayListOf<EditText>()
    /**
     * -1 means new diaries. Any other value is the id of the diary being edited, which save and
     * onDestroy check again.
     */
    private var editDiaryId = -1
    private var tagEdit = false
    private var saved = false
    private var saveCompleted = false
    /**
     * Read once; the same value sets the drawer's signature and the save fragment's choice between
     * ad and no ad.
     */
    private val signatureVisible by lazy { Pref.checkPalettoKitUsableWhenSawAd(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_write)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        editDiaryId = intent.getIntExtra(DIARY_ID, -1)
        tagEdit = intent.getBooleanExtra(TAG_EDIT, false)

        if (editDiaryId != -1) {
            // Editing works on an unmanaged copy, so typing never writes to Realm before save.
            // save looks the diary up again by this id.
            val diary = realm().where(Diary::class.java).equalTo("id", editDiaryId).findFirst()
            if (diary == null) {
                finish()
                return
            }
            diaries.add(realm().copyFromRealm(diary))
            // For example, tags work and trip give "#work #trip", which save's split turns back
            // into the two names.
            tagInput.setText(diary.tags.joinToString(" ") { "#" + it.name })
        } else if (intent.getStringExtra(DIARY_TYPE) == DIARY_TYPE_VALUE_PHOTO) {
            // A path list takes precedence over the single path extra. A missing single path
            // becomes null and is dropped by filterNotNull.
            val paths = intent.getStringArrayExtra(DIARY_PHOTO_PATH_LIST) ?: arrayOf(intent.getStringExtra(DIARY_PHOTO_PATH))
            // Each photo gets its id now, so its image file can be drawn while writing.
            for (path in paths.filterNotNull()) {
                // nextId() stays the same until something is written, so adding diaries.size gives
                // consecutive ids: with a highest id of 7 and three photos, they get 8, 9 and 10.
                // A photo that fails is not added, so the next photo reuses its id.
                val diary = newDiary(DIARY_TYPE_VALUE_PHOTO, nextId() + diaries.size)
                if (writePhoto(path, diary)) diaries.add(diary)
                else Toasts.makeText(this, R.string.text_write_photo_failed, Toast.LENGTH_SHORT).show()
            }
            // No photo could be written, so there is nothing to edit.
            if (diaries.isEmpty()) {
                finish()
                return
            }
        } else {
            diaries.add(newDiary(DIARY_TYPE_VALUE_TEXT, nextId()))
        }

        val container = findViewById<ViewGroup>(R.id.diary_container)
        for (diary in diaries) {
            val layout = RelativeLayout(this)
            container.addView(layout)
            val drawer = DiaryViewDrawer(layout, diary)
            // In tag-only editing the text is drawn but cannot be changed.
            drawer.editable = !tagEdit
            drawer.setSignatureVisible(signatureVisible)
            drawer.drawAll()
            // contentViews lines up index by index with diaries, and save reads the texts by that
            // index.
            contentViews.add(layout.findViewById(R.id.content_view))
        }
        if (tagEdit) tagInput.requestFocus()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_write, menu)
        // After saving, the same action closes the screen.
        if (saved) menu?.findItem(R.id.action_save)?.setTitle(R.string.text_write_done)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            android.R.id.home -> onBackPressed()
            R.id.action_save -> if (saved) onBackPressed() else save()
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    override fun onBackPressed() {
        // While the saving progress runs the screen stays; after it, back returns the result.
        if (saved && !saveCompleted) return
        super.onBackPressed()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Photos of new diaries that were never saved leave no files behind.
        if (isFinishing && !saved && editDiaryId == -1) {
            diaries.filter { it.type == DIARY_TYPE_VALUE_PHOTO }.forEach {
                getDiaryImageFile(this, it).parentFile.deleteRecursively()
            }
        }
    }

    override fun savingProgressCompleted() {
        saveCompleted = true
    }

    /**
     * Realm's max is null when there are no diaries, so the first diary gets id 1.
     */
    private fun nextId(): Int = (realm().where(Diary::class.java).max("id")?.toInt() ?: 0) + 1

    private fun newDiary(type: String, id: Int): Diary {
        // Takes the first kit by id that has any template. The same kit also supplies the diary's
        // palette.
        val kit = realm().where(PalettoKit::class.java).findAllSorted("id").firstOrNull { it.templateSet?.templates?.isNotEmpty() == true }
        val templates = kit?.templateSet?.templates
        // Prefers the first template whose font file is present. Otherwise it falls back to the
        // kit's first template, or to null when no kit has templates.
        val template = templates?.firstOrNull { checkPalettoFontExist(this, it.fontFileName) } ?: templates?.firstOrNull()
        return Diary().apply {
            this.id = id
            this.createdAt = System.currentTimeMillis()
            this.type = type
            this.content = ""
            this.template = template
            this.palette = kit?.paletteSet?.palettes?.firstOrNull()
            this.fontSize = template?.textSize ?: 0.0
            this.platform = "android"
            this.timeZoneId = TimeZone.getDefault().id
            this.backgroundAlpha = 0.44
            this.dateFormatType = 0
            this.isTextColorWhite = true
        }
    }

    /** Center-crops the photo to a DiaryImageUnit square and writes it with its thumbnail. */
    private fun writePhoto(path: String, diary: Diary): Boolean {
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(path, options)
        if (options.outWidth <= 0 || options.outHeight <= 0) return false
        // The sample size is the shorter side divided by DiaryImageUnit.WIDTH with integer
        // division, and at least 1. A photo smaller than the unit therefore decodes at full size.
        options.inSampleSize = Math.max(1, Math.min(options.outWidth, options.outHeight) / DiaryImageUnit.WIDTH)
        options.inJustDecodeBounds = false
        val bitmap = BitmapFactory.decodeFile(path, options) ?: return false

        val matrix = Matrix()
        // Only the three rotation values change the matrix. Other EXIF orientations are kept as
        // decoded.
        when (ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
            ExifInterface.ORIENTATION_ROTATE_90 -> matrix.postRotate(90f)
            ExifInterface.ORIENTATION_ROTATE_180 -> matrix.postRotate(180f)
            ExifInterface.ORIENTATION_ROTATE_270 -> matrix.postRotate(270f)
        }
        val side = Math.min(bitmap.width, bitmap.height)
        // Cuts the centred square of the shorter side, rotating it as it is cut. For example,
        // 1200×900 gives a side of 900 with an x offset of 150 and a y offset of 0.
        val cropped = Bitmap.createBitmap(bitmap, (bitmap.width - side) / 2, (bitmap.height - side) / 2, side, side, matrix, true)
        val image = Bitmap.createScaledBitmap(cropped, DiaryImageUnit.WIDTH, DiaryImageUnit.HEIGHT, true)
        // The thumbnail is a third of each image side, using integer division.
        val thumb = Bitmap.createScaledBitmap(image, DiaryImageUnit.WIDTH / 3, DiaryImageUnit.HEIGHT / 3, true)
        // The photo counts only if both files are written. && skips writing the thumbnail when the
        // main image fails.
        return Bitmaps.saveBitmapAsFile(image, getDiaryImageFile(this, diary).absolutePath, Bitmap.CompressFormat.JPEG, 90, true) != null &&
                Bitmaps.saveBitmapAsFile(thumb, getDiaryImageFile(this, diary, true).absolutePath, Bitmap.CompressFormat.JPEG, 90, true) != null
    }

    private fun save() {
        val texts = contentViews.map { it.text.toString() }
        // Only a text diary needs text; photo captions may stay empty. A text diary has exactly
        // one view, so checking index 0 is enough.
        if (diaries[0].type == DIARY_TYPE_VALUE_TEXT && texts[0].isBlank()) {
            Toasts.makeText(this, R.string.text_write_empty, Toast.LENGTH_SHORT).show()
            return
        }
        // Splits on whitespace, commas and #, then drops empties and duplicates. For example, "#a,
        // b #a" gives a and b.
        val tagNames = tagInput.text.toString().split(Regex("[\\s,#]+")).filter { it.isNotEmpty() }.distinct()
        val realm = realm()
        var savedDiary: Diary? = null
        realm.executeTransaction {
            // Tags are reused by name, so a name is never stored twice. New tags are created
            // inside the same transaction as the diaries.
            val tags = tagNames.map { name ->
                realm.where(Tag::class.java).equalTo("name", name).findFirst() ?: realm.copyToRealm(Tag().apply { this.name = name })
            }
            if (editDiaryId != -1) {
                // Looks the diary up again because diaries[0] is an unmanaged copy. Realm changes
                // apply only to the managed object.
                val diary = realm.where(Diary::class.java).equalTo("id", editDiaryId).findFirst()!!
                if (!tagEdit) diary.content = texts[0]
                // The old tags are copied out before clear, so each can be checked after the new
                // set is in place. A tag that is still in the new list still has this diary and
                // survives.
                val oldTags = diary.tags.toList()
                diary.tags.clear()
                diary.tags.addAll(tags)
                // A tag no diary uses any more leaves the drawer.
                oldTags.filter { realm.where(Diary::class.java).equalTo("tags.name", it.name).count() == 0L }
                        .forEach { it.deleteFromRealm() }
                savedDiary = diary
            } else {
                val now = System.currentTimeMillis()
                // All photo diaries share one new groupId, one above the highest stored. A text
                // diary gets none.
                val groupId = if (diaries[0].type == DIARY_TYPE_VALUE_PHOTO)
                    (realm.where(Diary::class.java).max("groupId")?.toInt() ?: 0) + 1 else null
                diaries.forEachIndexed { index, diary ->
                    diary.content = texts[index]
                    // The group keeps the order it was picked in, newest first.
                    diary.createdAt = now - index
                    // For example, with three photos saved at time t, the createdAt values are t,
                    // t-1 and t-2, all sharing the same groupId.
                    diary.groupId = groupId
                    // Each diary gets its own RealmList, holding the same managed tags.
                    diary.tags = RealmList<Tag>().apply { addAll(tags) }
                    val managed = realm.copyToRealm(diary)
                    // Only the first diary's createdAt is returned to the caller; for photos that
                    // is the newest of the group.
                    if (index == 0) savedDiary = managed
                }
            }
        }
        tagNames.forEach { FL.tagged(it) }
        // From here on, back waits for savingProgressCompleted, and the save action only closes
        // the screen.
        saved = true
        // savedDiary is always set at this point: an edit assigns it, and the new-diary loop runs
        // at least once because onCreate finishes when diaries is empty.
        setResult(Activity.RESULT_OK, Intent().putExtra(Extras.EXTRA_DIARY_DATE, savedDiary!!.createdAt))

        findViewById<View>(R.id.save_progress_container).visibility = View.VISIBLE
        val fragment = SaveProgressWithAdFragment()
        fragment.signatureVisible = signatureVisible
        // commitNow attaches the fragment synchronously, so the calls below act on a fragment that
        // is already attached.
        supportFragmentManager.beginTransaction().replace(R.id.save_progress_container, fragment).commitNow()
        fragment.setDiary(savedDiary)
        if (signatureVisible) fragment.hideAd() else fragment.loadAd()
        fragment.start()
        // Redraws the menu so that onCreateOptionsMenu renames the save action.
        invalidateOptionsMenu()
    }
}
