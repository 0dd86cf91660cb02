package com.normelor.paletto.model

import io.realm.RealmObject

/** A weekly reminder: days holds one byte per weekday from Sunday, 1 for a selected day. */
open class Reminder : RealmObject() {
    open var createdAt: Long = 0
    open var hour24: Int = 0
    open var minute: Int = 0
    /**
     * Always seven entries, Sunday first; there is no primary key, so equal reminders can exist.
     */
    open var days: ByteArray = byteArrayOf(0, 0, 0, 0, 0, 0, 0)
}
