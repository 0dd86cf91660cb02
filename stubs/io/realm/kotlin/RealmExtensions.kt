// Stand-in for Realm Java 4.x's Kotlin extensions (io.realm.kotlin), written from core/RealmManager.kt.
package io.realm.kotlin

import io.realm.Realm
import io.realm.RealmModel
import io.realm.RealmQuery

inline fun <reified T : RealmModel> Realm.where(): RealmQuery<T> = this.where(T::class.java)

inline fun <reified T : RealmModel> Realm.delete() = this.delete(T::class.java)
