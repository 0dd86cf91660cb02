/*
 * The two ways a caller can ask for a restore to be applied.
 */
package com.normelor.paletto.core

enum class RealmRestoreRequest {
    MERGE, OVERWRITE
}
