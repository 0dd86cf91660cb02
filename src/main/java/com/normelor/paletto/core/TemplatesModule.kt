/*
 * Marker class that the RealmModule annotation turns into a Realm schema module.
 */
package com.normelor.paletto.core

import io.realm.annotations.RealmModule

@RealmModule
class TemplatesModule
