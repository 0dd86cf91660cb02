/*
 * A Realm record holding a set's palettes and whether it is purchased; PalettoKit points to one.
 */
package com.normelor.paletto.model

import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

/** The palettes of a kit. */
open class PaletteSet : RealmObject() {
    @PrimaryKey
    open var id: Int = 0
    open var purchased: Boolean = false
    open var palettes: RealmList<Palette> = RealmList()
}
