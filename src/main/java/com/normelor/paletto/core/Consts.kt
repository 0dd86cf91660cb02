/*
 * Shared top-level constants: Realm filenames, the share image size, string keys for diary, tag,
 * search, photo and passcode values, a storage bucket URL, id sets that decide which kit options
 * show which dialog, and a migration error code.
 */
package com.normelor.paletto.core

/**
 * Separate filenames keep the v1 and v2 Realm databases in distinct files.
 */
val REALM_FILENAME_V1 = "paletto.realm"

val REALM_FILENAME_V2 = "paletto_v2.realm"


/**
 * Paletto 的生图尺寸
 */
val DEFAULT_SHARE_IMAGE_SIZE = 1080


val TAG_EDIT = "tag.edit"

val SEARCH_QUERY = "search.query"

val PHOTO_COUNT = "photo.count"

val DIARY_ID = "diary.id"

val DIARY_TYPE = "diary.type"

val DIARY_TYPE_VALUE_TEXT = "text"

val DIARY_TYPE_VALUE_PHOTO = "photo"

val DIARY_PHOTO_PATH = "diary.photoPath"

val DIARY_PHOTO_PATH_LIST = "diary.photoPath.list"

val DIARY_IMAGE_DIR = "diaryImg"

val URL_FIREBASE_STORAGE = "gs://diary-storage.example"

/**
 * 需要显示FB广告的选项的id
 */
val IDS_PALETTO_FB_KIT = intArrayOf(3, 7, 11, 15, 19, 23, 27, 31)

/**
 * 需要显示PaletToEvaluateDialog的选项的id
 */
val IDS_PALETTO_EVALUATE_KIT = intArrayOf(4, 8, 12, 16, 20, 24, 28, 32)

/**
 * 需要显示PaletToVideoADDialog的选项的id
 */
val IDS_PALETTO_VIDEO_AD_KIT = intArrayOf(33)


val PASSCODE_MODE = "passcode.mode"
val MODE_PASSCODE_NEW = "passcode.mode.new"
val MODE_PASSCODE_CHANGE = "passcode.mode.change"

val PASSCODE_CANCELABLE = "passcode.cancelable"

val MIGRATION_ERROR_DISK_SPACE_NOT_ENOUGH = -4
