package com.normelor.paletto.model

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

/** One colour (ARGB) of a palette. */
open class GradationColor : RealmObject() {
    /**
     * The colour value is the key, so a palette that uses an existing colour shares that object.
     */
    @PrimaryKey
    open var color: Int = 0
}
