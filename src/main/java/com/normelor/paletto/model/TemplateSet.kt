/*
 * A Realm record holding a set's templates and whether it is purchased; PalettoKit points to one.
 */
package com.normelor.paletto.model

import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

/** The templates of a kit. */
open class TemplateSet : RealmObject() {
    @PrimaryKey
    open var id: Int = 0
    open var purchased: Boolean = false
    open var templates: RealmList<Template> = RealmList()
}
