/*
 * Mutable holder for restore-check diary counts, an untyped error detail and a status that
 * defaults to SUCCESS.
 */
package com.normelor.paletto.core

class RealmRestoreCheckResult {

    var conflictDiaryCount: Long = 0
    var backupDiaryCount: Long = 0
    var currentDiaryCount: Long = 0
    var errorDetail: Any? = null

    var checkStatus: RealmFileCheckStatus = RealmFileCheckStatus.SUCCESS
}
