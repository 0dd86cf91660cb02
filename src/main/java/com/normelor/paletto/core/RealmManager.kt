/*
 * Manages the app's Realm database: it opens the main realm with a schema migration, refreshes
 * bundled template data while keeping purchase flags, checks and imports backup files (.realm or
 * zip), and moves an older realm whose images are stored as blobs into the current file. A backup
 * or old file is taken through realmMigrationIOSToAndroid and then realmMigrationV1toV2Inner,
 * which change the schema in place through Realm.migrateRealm. It is then opened at
 * updateSchemeVersion with realmMigration and its diaries are copied into the main file. The
 * module-level realm is set by initRealm and returned by realm(), so initRealm must run first.
 * restoredDiaryIds is shared between restoreRealmFile and restoreDiary for the span of one
 * restore.
 */
package com.normelor.paletto.core

import android.app.Activity
import android.content.Context
import android.os.Build
import android.os.StatFs
import android.util.Log
import com.normelor.paletto.model.Diary
import com.normelor.paletto.model.PaletteSet
import com.normelor.paletto.model.PalettoKit
import com.normelor.paletto.model.TemplateSet
import com.normelor.paletto.util.Pref
import io.realm.DynamicRealm
import io.realm.DynamicRealmObject
import io.realm.Realm
import io.realm.RealmConfiguration
import io.realm.RealmMigration
import io.realm.kotlin.delete
import io.realm.kotlin.where
import java.io.File
import kotlin.concurrent.thread
import org.zeroturnaround.zip.ZipUtil

/**
 * Set only by initRealm; realm() throws through !! while it is still null.
 */
private var realm: Realm? = null

/**
 * Folder under filesDir where images taken from a backup wait until restoreRealmFile or
 * restoreDiary renames them to their final per-id path.
 */
private var tempImageDir = "tempImg"

private val templateSchemeVersion: Long = 12
/**
 * Schema version used with realmMigration whenever the main file or a migrated backup copy is
 * opened.
 */
val updateSchemeVersion = 16.toLong()
/**
 * Compared with the stored preference value; a stored value below this, such as the default 0,
 * makes updateTemplateIfNeeded copy the template data again.
 */
val virtualTemplateVersion: Long = 13//save which template version is last

// 마이그레이션
private val realmMigration = RealmMigration { realm: DynamicRealm, oldVersion: Long, newVersion: Long ->
    if (oldVersion <= 14) {
        var schema = realm.schema["Diary"]!!

        if(!schema.hasField("backgroundDimmed")) {
            // Rows that existed before the field was added get false.
            schema.addField("backgroundDimmed", Boolean::class.java)
                    .transform {
                        it.setBoolean("backgroundDimmed", false)
                    }
        }

        if(!schema.hasField("platform")) {
            // Existing rows are filled with "android" before the field is made required, so no row
            // is left without a value.
            schema.addField("platform", String::class.java)
                    .transform {
                        it.setString("platform", "android")
                    }.setRequired("platform", true)

        }

        if(!schema.isRequired("type")){
            schema.setRequired("type", true)
        }

        if(!schema.isRequired("content")){
            schema.setRequired("content", true)
        }

        if(!schema.isRequired("timeZoneId")){
            schema.setRequired("timeZoneId", true)
        }
    }

    if (oldVersion <= 15) {
        // Diary is created if absent, but the transform below reads the template link, so every
        // Diary row must link a template or the cast fails.
        var schema = realm.schema["Diary" ] ?: realm.schema.create("Diary")
        schema!!.apply {
            if(!hasField("backgroundAlpha")){
                addField("backgroundAlpha", Double::class.java)
            }

            if(!hasField("dateFormatType")){
                addField("dateFormatType", Int::class.java)
            }

            if(!hasField("fontSize")){
                addField("fontSize", Double::class.java)
            }

            if(!hasField("isTextColorWhite")){
                addField("isTextColorWhite", Boolean::class.java)
            }

            if(!hasField("signature")){
                addField("signature", String::class.java)
            }
        }

        // The transform runs on every row, so rows that already had these fields are also reset to
        // the fixed values, and fontSize is copied from the linked template's textSize.
        schema.transform {
            val template = it["template"] as DynamicRealmObject

            it["backgroundAlpha"] = 0.44
            it["dateFormatType"] = 0
            it["fontSize"] = template["textSize"]
            it["isTextColorWhite"] = true

            it["backgroundDimmed"] = it["backgroundDimmed"]
        }

        // The colour int is the primary key, so only one GradationColor row can exist per colour
        // value.
        schema = realm.schema["GradationColor" ] ?: realm.schema.create("GradationColor")
        schema!!.apply {
            if (!hasField("color")){
                addField("color", Int::class.java)
            }

            if(!hasPrimaryKey()){
                addPrimaryKey("color")
            }
        }

        schema = realm.schema["Palette" ] ?: realm.schema.create("Palette")
        schema!!.apply {
            if (!hasField("gradationColors")){
                // The list links Palette to GradationColor, which is why the GradationColor schema
                // is set up first.
                addRealmListField("gradationColors", realm.schema["GradationColor"])
            }

            if (!hasField("patternImage")){
                addField("patternImage", ByteArray::class.java)
            }

        }

    }
}

/**
 * Ids of backup diaries already restored in the current run; restoreRealmFile clears it at the
 * start of each restore.
 */
private var restoredDiaryIds = arrayListOf<Int>()

/**
 * Realm.init must come before getInstance. The previous instance is not closed here, so a caller
 * that reopens, as updateTemplateIfNeeded does, closes it first.
 */
fun initRealm(context: Context){
    Realm.init(context)

    realm = Realm.getInstance(RealmConfiguration.Builder()
            .name(REALM_FILENAME_V2)
            .schemaVersion(updateSchemeVersion)
            .migration(realmMigration)
            .build())
}


// check modify templates.realm by matching template version
fun updateTemplateIfNeeded(context: Context){
    // always re-copy templates.realm from assets
    val file = File(context.filesDir, "templates.realm")
    val templateVersion = Pref.load(context, "pref_key_long_template_version", 0.toLong()) as Long
    // The file is deleted because Realm copies an assetFile only when the target file is missing.
    file.delete()

    val templateRealm = Realm.getInstance(RealmConfiguration.Builder()
            .name("templates.realm")
            .assetFile("templates.realm") // it will be always new
            .modules(TemplatesModule())
            .migration{ _, _, _ ->  }
            .schemaVersion(templateSchemeVersion)
            .build())

    // The asset copy above happens on every call; only the merge into the main file below depends
    // on the stored version.
    if(templateVersion >= virtualTemplateVersion) {
        templateRealm.close()
        return
    }

    // 업그레이드 진행
    // 가지고 있던 purchasedSet 저장
    val realm = Realm.getInstance(RealmConfiguration.Builder()
            .name(REALM_FILENAME_V2)
            .schemaVersion(updateSchemeVersion)
            .migration(realmMigration)
            .build())

    // Purchase flags are saved by id before the overwrite, because copyToRealmOrUpdate replaces
    // whole objects, purchased included.
    val purchasedTemplateSets = HashMap<Any?, Boolean>()
    val purchasedPaletteSets = HashMap<Any?, Boolean>()
    val templateSets = realm.where<TemplateSet>().findAll()
    val paletteSets = realm.where<PaletteSet>().findAll()

    templateSets.forEach{
        purchasedTemplateSets[it.id] = it.purchased
    }

    paletteSets.forEach{
        purchasedPaletteSets[it.id] = it.purchased
    }

    // templates.realm 의 PalettoKit 을 덮어씌우기
    realm.executeTransaction {
        // Objects whose primary key is already stored are updated from the template file, and
        // objects with a new key are inserted.
        realm.copyToRealmOrUpdate(templateRealm.where<PalettoKit>().findAll())
    }

    //purchased 정보 돌려주기
    realm.executeTransaction {
        // templateSets and paletteSets are live results, so after the overwrite they show the
        // refreshed rows. Ids missing from the maps, such as newly added sets, keep the value from
        // the template file.
        templateSets.forEach{
            it.purchased = purchasedTemplateSets[it.id] ?: it.purchased
        }

        paletteSets.forEach{
            it.purchased = purchasedPaletteSets[it.id] ?: it.purchased
        }
    }

    templateRealm.close()
    // Both local instances are closed before the UI-thread work that reopens the global one.
    realm.close()

    (context as Activity).runOnUiThread {
        // virtual verion for current template
        Pref.save(context, "pref_key_long_template_version", virtualTemplateVersion)

        // reopen realm
        realm().close()
        initRealm(context)
    }
}


/**
 * Throws when initRealm has not run.
 */
fun realm():Realm {
    return realm!!
}

// 백업파일 일단 복사해서 마이그레이션해서 쓰기해서 체크하기
fun restoreCheckRealmFile(context: Context, path: String): RealmRestoreCheckResult {
    // Checks run in order: file extension, free space, then diary counts. The first failure
    // returns at once with checkStatus set.
    val result = RealmRestoreCheckResult()

    // check filename
    if (!path.endsWith("realm", true) && !path.endsWith("zip", true)) {
        result.checkStatus = RealmFileCheckStatus.INVALID_REALM_FILE
        return result
    }

    var backupFile = path

    // unzip zip
    if (path.endsWith("zip", true)) {
        val convertRealmFile = File(context.filesDir, "backup.realm")
        convertRealmFile.delete()

        // Only the realm entry is taken from the zip; images are not needed for a count.
        ZipUtil.unpackEntry(File(path), REALM_FILENAME_V2, convertRealmFile)
        backupFile = convertRealmFile.absolutePath
    }


    // check realm file size
    if (getFreeSpaceSize(context) < File(path).length()) {
        result.checkStatus = RealmFileCheckStatus.NOT_ENOUGH_STORAGE_SPACE
        result.errorDetail = File(path).length()
        return result
    }

    // The migrations below run on this working copy, so the file at path is never changed.
    File(backupFile).copyTo(File(context.filesDir, "paletto.backup.realm"), true)

    // check current realm info
    val oldRealmConfig = RealmConfiguration.Builder()
            .name("paletto.backup.realm")
            .modules(DiaryModule())
            .schemaVersion(15)
            .build()

    // The iOS conversion runs first, then the blob-field removal with doNotCopyImages so that no
    // image files are written during a check.
    realmMigrationIOSToAndroid(oldRealmConfig)
    realmMigrationV1toV2Inner(context, oldRealmConfig, null, doNotCopyImages = true)

    val realmConfig = RealmConfiguration.Builder()
            .name("paletto.backup.realm")
            .modules(DiaryModule())
            .schemaVersion(updateSchemeVersion)
            .migration(realmMigration)
            .build()

    val currentRealm = Realm.getInstance(RealmConfiguration.Builder()
            .name(REALM_FILENAME_V2)
            .schemaVersion(updateSchemeVersion)
            .migration(realmMigration)
            .build())

    val backupRealm = Realm.getInstance(realmConfig)

    var conflictCount = 0

    // Both lists are sorted by createdAt so binarySearch is valid. A conflict is a current diary
    // whose createdAt equals some backup diary's: current 1000 and 2000 against backup 2000 and
    // 3000 gives 1.
    val currentDiaries = currentRealm.where<Diary>().findAllSorted("createdAt")
    val backupDiaries = backupRealm.where<Diary>().findAllSorted("createdAt")


    currentDiaries.forEach {
        if(backupDiaries.binarySearch(it, Comparator { a, b -> a.createdAt.compareTo(b.createdAt) }) >= 0) {
            conflictCount++
        }
    }

    result.currentDiaryCount = currentDiaries.size.toLong()
    result.backupDiaryCount = backupDiaries.size.toLong()
    result.conflictDiaryCount = conflictCount.toLong()

    currentRealm.close()
    backupRealm.close()

    // The working copy is removed, so a later restore starts from the original file again.
    File(context.filesDir, "paletto.backup.realm").delete()

    return result
}


/**
 * MERGE adds only backup diaries whose createdAt is not already present; OVERWRITE replaces every
 * diary. Any other request value only runs the migration and cleanup.
 */
fun restoreRealmFile(context: Context, path: String, restoreRequest: RealmRestoreRequest) {

    restoredDiaryIds.clear()

    var filepath = path

    // unzip zip
    if (path.endsWith("zip", true)) {
        val zipFile = File(path)
        val realmFile = File(context.filesDir, "backup.realm")
        val imageDir = File(context.filesDir, tempImageDir)
        val unzipDir = File(context.filesDir, "realmPack")

        // Leftovers from an earlier restore are removed so that the renames below do not meet
        // existing files.
        realmFile.delete()
        imageDir.deleteRecursively()
        unzipDir.deleteRecursively()
        unzipDir.mkdirs()

        ZipUtil.unpack(zipFile, unzipDir)
        // The realm file and image folder are moved out of the extraction folder before that
        // folder is deleted.
        File(unzipDir, REALM_FILENAME_V2).renameTo(realmFile)
        File(unzipDir, DIARY_IMAGE_DIR).renameTo(imageDir)
        unzipDir.deleteRecursively()

        filepath = realmFile.absolutePath
    }

    File(filepath).copyTo(File(context.filesDir, "paletto.backup.realm"), true)

    val oldRealmConfig = RealmConfiguration.Builder()
            .name("paletto.backup.realm")
            .modules(DiaryModule())
            .schemaVersion(15)
            .build()

    realmMigrationIOSToAndroid(oldRealmConfig)
    // Blob images are written into tempImageDir under their backup ids and moved later.
    realmMigrationV1toV2Inner(context, oldRealmConfig, null, doNotCopyImages = false, imageBaseDirName = tempImageDir)

    val realmConfig = RealmConfiguration.Builder()
            .name("paletto.backup.realm")
            .modules(DiaryModule())
            .schemaVersion(updateSchemeVersion)
            .migration(realmMigration)
            .build()

    val currentRealm = Realm.getInstance(RealmConfiguration.Builder()
            .name(REALM_FILENAME_V2)
            .schemaVersion(updateSchemeVersion)
            .migration(realmMigration)
            .build())

    val backupRealm = Realm.getInstance(realmConfig)



    // Backup diaries whose createdAt matches a current diary are skipped; the others get new ids
    // through restoreDiary.
    if (restoreRequest == RealmRestoreRequest.MERGE) { // not conflict area only
        val currentDiaries = currentRealm.where<Diary>().findAllSorted("createdAt")
        val backupDiaries = backupRealm.where<Diary>().findAllSorted("createdAt")

        backupDiaries.forEach {
            if(currentDiaries.binarySearch(it, Comparator { a, b -> a.createdAt.compareTo(b.createdAt) }) < 0) { // new diary
                restoreDiary(context, it, currentRealm, backupRealm)
            }
        }

    } else if (restoreRequest == RealmRestoreRequest.OVERWRITE) { // delete all and overwrite
        // Diaries and their image folder are deleted, then the backup rows are copied with their
        // own ids. Because the ids are unchanged, each temp image file can be renamed to the same
        // id's final path.
        currentRealm.executeTransaction {
            val backupDiaries = backupRealm.where<Diary>().findAll()

            currentRealm.delete<Diary>()

            val diaryImageDir = File(context.filesDir, DIARY_IMAGE_DIR)
            diaryImageDir.deleteRecursively()

            currentRealm.copyToRealmOrUpdate(backupDiaries)

            backupDiaries.forEach {
                // Each diary is checked twice, with false and with true, which restoreDiary's log
                // texts label as the image and the thumbnail.
                var targetFile = getDiaryImageFile(context, it, false)
                var convertFile = getDiaryImageFile(context, it, false, tempImageDir)
                if (convertFile.exists()) {
                    convertFile.renameTo(targetFile)
                }

                targetFile = getDiaryImageFile(context, it, true)
                convertFile = getDiaryImageFile(context, it, true, tempImageDir)
                if (convertFile.exists()) {
                    convertFile.renameTo(targetFile)
                }

            }


        }
    }

    backupRealm.close()
    currentRealm.close()

    File(context.filesDir, "paletto.backup.realm").delete()
    File(context.filesDir, tempImageDir).deleteRecursively()

    // Removing the version preference makes the next updateTemplateIfNeeded load the default 0 and
    // copy the template data again.
    Pref.remove(context, "pref_key_long_template_version")
}


/**
 * A photo diary with no groupId passed in restores every backup diary in its group under one new
 * groupId. restoredDiaryIds stops both the recursion and the outer loop from adding the same diary
 * twice. For example, photos 5 and 6 in backup group 2, with a current maximum groupId of 7, both
 * get group 8, and the loop skips 6 later.
 */
private fun restoreDiary(context: Context, diary: Diary, currentRealm: Realm, backupRealm: Realm, groupId: Int? = null) {

    if (restoredDiaryIds.contains(diary.id)) { // skip duplication - due to photo group
        return
    }
    restoredDiaryIds.add(diary.id)

    // A detached copy is used so that changing id and groupId leaves the backup row unchanged.
    val copy = backupRealm.copyFromRealm(diary)

    var maxId = 1
    try {
        // max returns null on an empty table, so the !! throws and maxId stays 1.
        maxId = currentRealm.where<Diary>().max("id")!!.toInt() + 1
    } catch (e: Exception) {

    }
    copy.id = maxId

    if (diary.type == DIARY_TYPE_VALUE_PHOTO) {

        var groupIdMax = 0

        if (groupId == null) {
            try {
                // An empty table also ends here, giving the first group id 1.
                groupIdMax = currentRealm.where<Diary>().max("groupId")!!.toInt() + 1
            } catch (e: Exception) {
                groupIdMax = 1
            }


            // copy.groupId is still the backup's own value, so this finds the group as it was
            // stored in the backup, the current diary included; that diary is skipped through
            // restoredDiaryIds.
            val groupedDiaries = backupRealm.where<Diary>().equalTo("groupId", copy.groupId).findAll()

            groupedDiaries.forEach{
                restoreDiary(context, it, currentRealm, backupRealm, groupIdMax)
            }
        }
        else {
            groupIdMax = groupId
        }

        copy.groupId = groupIdMax
    }

    // Taken again: the other photos of the group were restored above with the max + 1 found first.
    copy.id = (currentRealm.where<Diary>().max("id")?.toInt() ?: 0) + 1

    // Each diary is written in its own transaction, so the max("id") taken by the next call
    // already counts it.
    currentRealm.executeTransaction {
        currentRealm.copyToRealmOrUpdate(copy)
    }

    // move restored image files to the new diary id
    var targetFile = getDiaryImageFile(context, copy, false)
    // The temp file is found by the backup id and the target by the new id. Any stale target is
    // deleted first so the rename does not land on an old file.
    var convertFile = getDiaryImageFile(context, diary, false, tempImageDir)
    if (targetFile.exists()) targetFile.delete()
    if (convertFile.exists()) {
        Log.d("doring", "img rename done : " + convertFile.renameTo(targetFile))
    }

    targetFile = getDiaryImageFile(context, copy, true)
    convertFile = getDiaryImageFile(context, diary, true, tempImageDir)
    if (targetFile.exists()) targetFile.delete()
    if (convertFile.exists()) {
        Log.d("doring", "thumb rename done : " + convertFile.renameTo(targetFile))
    }
}

/**
 * From API 18 availableBytes is read directly; older devices multiply the block size by the free
 * block count.
 */
fun getFreeSpaceSize(context: Context): Long {
    val dir = context.filesDir
    val stat = StatFs(dir.absolutePath)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
        return stat.availableBytes
    } else {
        return stat.blockSize.toLong() * stat.availableBlocks.toLong()
    }

}

/**
 * Adds up the lengths of every file beneath a directory; a path that does not exist counts as 0.
 */
fun File.lengthRecursive(): Long {
    if (this.isDirectory) {
        var size = 0.toLong()

        this.listFiles().forEach {
            size += it.lengthRecursive()
        }

        return size
    } else {
        if (this.exists()) {
            return length()
        } else {
            return 0
        }
    }
}


// convert iOS realm format to android format (without images)
private fun realmMigrationIOSToAndroid(realmConfiguration: RealmConfiguration) {

    // migrateRealm runs this block on the file for the config's schema version, and every change
    // is guarded so that a file already in the Android format passes through.
    Realm.migrateRealm(realmConfiguration, {realm: DynamicRealm, oldVersion: Long, newVersion: Long ->
        var schema = realm.schema["Diary"]!!

        if(!schema.hasField("backgroundDimmed")) {
            schema.addField("backgroundDimmed", Boolean::class.java)
                    .transform {
                        it.setBoolean("backgroundDimmed", false)
                    }
        }

        if(!schema.hasField("platform")) {
            schema.addField("platform", String::class.java)
                    .transform {
                        it.setString("platform", "android")
                    }.setRequired("platform", true)
        }

        // A double createdAt holds seconds. Those rows get backgroundDimmed true and are turned
        // into milliseconds, for example 1500000000.5 becomes 1500000000500.
        if (schema.getFieldType("createdAt").name == "DOUBLE") {
            schema.transform {
                it.setBoolean("backgroundDimmed", true)
            }

            // A field's type cannot change in place, so a long field is added, filled, indexed and
            // renamed after the old one is removed.
            schema.addField("_createdAt", Long::class.java)
                    .transform {
                        val timestampMul1000 = (it.getDouble("createdAt") * 1000.toDouble()).toLong()
                        it.setLong("_createdAt", timestampMul1000)
                    }
                    .removeField("createdAt")
                    .addIndex("_createdAt")
                    .renameField("_createdAt", "createdAt")
        }

        if (!schema.hasIndex("createdAt")) {
            schema.addIndex("createdAt")
        }

        if (!schema.hasIndex("content")) {
            schema.addIndex("content")
        }

        if (!schema.isNullable("groupId")) {
            schema.setNullable("groupId", true)
        }

        if (!schema.hasIndex("groupId")) {
            schema.addIndex("groupId")
        }


        if(!schema.isRequired("type")){
            schema.setRequired("type", true)
        }

        if(!schema.isRequired("content")){
            schema.setRequired("content", true)
        }

        if(!schema.isRequired("timeZoneId")){
            schema.setRequired("timeZoneId", true)
        }

        // signature is made nullable when the file has it as required.
        if(schema.isRequired("signature")){
            schema.setNullable("signature", true)
        }

    })
}

// migrate v1 realm file (with image blobs) into the current realm
fun realmMigrationV1toV2(context: Context, callback: (error: Int?, errorDetail: Any?) -> Unit, progress: ((Int) -> (Unit))?): Boolean {

    val oldRealmFile = File(context.filesDir, REALM_FILENAME_V1)
    if (!oldRealmFile.exists()) {
        return false
    }

    // check storage space..
    if (getFreeSpaceSize(context) < oldRealmFile.length()) {
        (context as Activity).runOnUiThread {
            callback(MIGRATION_ERROR_DISK_SPACE_NOT_ENOUGH, oldRealmFile.length())
        }
        return true
    }

    // The format conversion runs on a worker thread. The copy into realm() is posted to the UI
    // thread, so realm() must have been opened there, since a Realm instance works only on its own
    // thread.
    thread {

        // android 용 포맷으로 컨버팅
        val realmFileV1Config = RealmConfiguration.Builder()
                .name(REALM_FILENAME_V1)
                .schemaVersion(15)
                .modules(DiaryModule())
                .build()

        // realm format migration including image
        realmMigrationIOSToAndroid(realmFileV1Config)
        realmMigrationV1toV2Inner(context, realmFileV1Config, progress)

        (context as Activity).runOnUiThread {

            // Opening at updateSchemeVersion with realmMigration runs the remaining version steps
            // on the converted v1 file before its objects are copied.
            val realmFileV1Config = RealmConfiguration.Builder()
                    .name(REALM_FILENAME_V1)
                    .modules(DiaryModule())
                    .schemaVersion(updateSchemeVersion) // last version to magrate
                    .migration(realmMigration)
                    .build()

            val oldRealm = Realm.getInstance(realmFileV1Config)
            val newRealm = realm()

            newRealm.executeTransaction {

                newRealm.copyToRealmOrUpdate(oldRealm.where<PalettoKit>().findAll())

                newRealm.copyToRealmOrUpdate(oldRealm.where<Diary>().findAll())
            }

            // 100 is reported only after the copy, because the per-diary progress already reaches
            // 100 during the image export.
            progress?.invoke(100)
            oldRealm.close()

            // Deleting the v1 file makes later calls return false at once.
            oldRealmFile.delete()


            callback(null, null)
        }
    }

    return true
}

/**
 * Returns early when Diary has no image field, so a file already converted stays unchanged. Blobs
 * go to imageBaseDirName/(id/10000)/id/, named id.jpg and id_thumb.jpg; id 12345 gives folder
 * 1/12345.
 */
private fun realmMigrationV1toV2Inner(context: Context, realmConfiguration: RealmConfiguration, progress: ((Int) -> (Unit))? = null, doNotCopyImages: Boolean = false, imageBaseDirName: String = DIARY_IMAGE_DIR) {
    Realm.migrateRealm(realmConfiguration, { realm: DynamicRealm, oldVersion: Long, newVersion: Long ->
        val diarySchema = realm.schema["Diary"]!!

        if (!diarySchema.hasField("image")) {
            return@migrateRealm
        }

        val diaries = realm.where("Diary").findAll()
        val totalCount = diaries.size
        var progressCount = 0


        // copy image only for migration from v1 recovery
        if (!doNotCopyImages) {
            diaries.forEach {

                val diaryId = it.getInt("id")

                val image = it.getBlob("image")
                if (image != null && image.isNotEmpty()) {
                    val targetImagePath = File(context.filesDir, "$imageBaseDirName/${diaryId / 10000}/$diaryId")
                    targetImagePath.mkdirs()

                    val targetImageFile = File(targetImagePath, "$diaryId.jpg")
                    targetImageFile.createNewFile()
                    targetImageFile.writeBytes(image)
                }

                val thumb = it.getBlob("thumbnail")
                if (thumb != null && thumb.isNotEmpty()) {
                    val targetImagePath = File(context.filesDir, "$imageBaseDirName/${diaryId / 10000}/$diaryId")
                    targetImagePath.mkdirs()

                    val targetImageFile = File(targetImagePath, "${diaryId}_thumb.jpg")
                    targetImageFile.createNewFile()
                    targetImageFile.writeBytes(thumb)
                }

                ++progressCount
                (context as Activity).runOnUiThread {
                    progress?.invoke(progressCount * 100 / totalCount)

                }

            }
        }

        // modify schema
        val schema = realm.schema["Diary"]!!

        // The blob fields are removed only after their bytes have been written to files, or
        // skipped on purpose through doNotCopyImages.
        if (schema.hasField("image")) {
            schema.removeField("image")
        }

        if (schema.hasField("thumbnail")) {
            schema.removeField("thumbnail")
        }
    })

}
