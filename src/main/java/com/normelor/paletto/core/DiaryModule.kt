/*
 * Empty marker class annotated as a Realm module for Realm configurations.
 */
package com.normelor.paletto.core

import io.realm.annotations.RealmModule

@RealmModule
class DiaryModule
