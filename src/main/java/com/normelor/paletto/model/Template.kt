package com.normelor.paletto.model

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

/** A diary template: its font (a file in files/fonts) and its text size. */
open class Template : RealmObject() {
    @PrimaryKey
    open var id: Int = 0
    /**
     * The font is looked up by this file name.
     */
    open var fontFileName: String = ""
    open var textSize: Double = 0.0
}
