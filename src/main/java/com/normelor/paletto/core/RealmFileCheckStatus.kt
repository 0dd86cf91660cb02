/*
 * Possible outcomes of a Realm file check, kept in RealmRestoreCheckResult.checkStatus.
 */
package com.normelor.paletto.core

enum class RealmFileCheckStatus {
    SUCCESS, INVALID_REALM_FILE, NOT_ENOUGH_STORAGE_SPACE
}
