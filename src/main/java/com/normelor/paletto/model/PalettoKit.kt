package com.normelor.paletto.model

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

/** A kit of the template data: a template set and a palette set. */
open class PalettoKit : RealmObject() {
    @PrimaryKey
    open var id: Int = 0
    /**
     * Either set can be null.
     */
    open var templateSet: TemplateSet? = null
    open var paletteSet: PaletteSet? = null
}
