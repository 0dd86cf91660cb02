package com.normelor.paletto.model

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

/** A tag, shared by name between the diaries that carry it. */
open class Tag : RealmObject() {
    @PrimaryKey
    open var name: String = ""
}
