package com.normelor.paletto.model

import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

/** A diary background: its colours and an optional pattern image. */
open class Palette : RealmObject() {
    @PrimaryKey
    open var id: Int = 0
    open var gradationColors: RealmList<GradationColor> = RealmList()
    /**
     * Null when the palette has no pattern.
     */
    open var patternImage: ByteArray? = null
}
