package com.normelor.paletto.model

import com.normelor.paletto.constant.DateFormatType
import com.normelor.paletto.core.DIARY_TYPE_VALUE_TEXT
import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.Ignore
import io.realm.annotations.Index
import io.realm.annotations.PrimaryKey
import io.realm.annotations.Required

/**
 * One diary. Photo diaries saved together share a groupId; their images are files (getDiaryImageFile).
 * The defaults are the ones the v15 migration gives.
 */
open class Diary : RealmObject() {
    /**
     * Realm does not generate ids; each new diary needs an unused one.
     */
    @PrimaryKey
    open var id: Int = 0
    open var palette: Palette? = null
    open var template: Template? = null
    open var tags: RealmList<Tag> = RealmList()
    @Required
    @Index
    open var content: String = ""
    @Index
    open var createdAt: Long = 0
    open var isTextColorWhite: Boolean = true
    open var backgroundAlpha: Double = 0.44
    open var backgroundDimmed: Boolean = false
    open var dateFormatType: Int = DateFormatType.EMPHASIZE_DAY
    open var signature: String? = null
    @Index
    open var groupId: Int? = null
    @Required
    open var type: String = DIARY_TYPE_VALUE_TEXT
    open var fontSize: Double = 0.0
    @Required
    open var platform: String = "android"
    /**
     * TimeZone.getTimeZone gives GMT for an ID it does not know.
     */
    @Required
    open var timeZoneId: String = ""

    /** The photo's bytes while a screen shows them; not stored. */
    @Ignore
    open var image: ByteArray = ByteArray(0)
}
