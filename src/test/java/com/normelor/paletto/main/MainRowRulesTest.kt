/*
 * Checks the adapters' position rules and deleteDiaryWithTagsAndImages on diaries written straight
 * into Realm. DiaryAdapter places an ad row after every four diaries, and itemIndex maps rows back
 * to diaries until hideAd removes the ads. GridDiaryAdapter starts a month section by each diary's
 * own time zone.
 */
package com.normelor.paletto.main

import com.normelor.paletto.MainActivity
import com.normelor.paletto.adapter.DiaryAdapter
import com.normelor.paletto.adapter.GridDiaryAdapter
import com.normelor.paletto.core.getDiaryImageFile
import com.normelor.paletto.core.realm
import com.normelor.paletto.deleteDiaryWithTagsAndImages
import com.normelor.paletto.model.Diary
import com.normelor.paletto.model.Tag
import io.realm.Sort
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainRowRulesTest {
    /**
     * Built but not created; it only serves as a Context.
     */
    private val main = Robolectric.buildActivity(MainActivity::class.java).get()

    /**
     * Writes diaries with ids 1.. in argument order, then returns all of them newest first.
     */
    private fun diaries(vararg times: Pair<Long, String>) = realm().apply {
        executeTransaction { r -> times.forEachIndexed { i, (t, tz) -> r.copyToRealm(Diary().apply { id = i + 1; createdAt = t; timeZoneId = tz }) } }
    }.where(Diary::class.java).findAllSorted("createdAt", Sort.DESCENDING)

    @Test
    fun adRowEveryFifthPositionWhileAdsShow() {
        val adapter = DiaryAdapter(main)
        // Nine diaries on January 1..9 give 11 rows, with ads at 4 and 9.
        adapter.setItems(diaries(*Array(9) { at(0, it + 1) to "UTC" }))
        assertEquals(11, adapter.itemCount)
        assertEquals(listOf(4, 9), (0 until 11).filter { adapter.isAdPosition(it) })
        // MainActivity.scrollToDate puts item i at i + i / 4; that row shows item i
        (0 until 9).forEach { assertEquals(it, adapter.itemIndex(it + it / 4)) }
        adapter.hideAd()
        assertEquals(9, adapter.itemCount)
        // With ads hidden, row and item indices are equal.
        assertEquals(8, adapter.itemIndex(8))
    }

    @Test
    fun monthSectionsSplitInTheDiarysTimeZone() {
        // Feb 28 20:00 UTC is already March 1 in Tokyo
        val feb28 = java.util.Calendar.getInstance(java.util.TimeZone.getTimeZone("UTC")).apply { clear(); set(2026, 1, 28, 20, 0) }.timeInMillis
        val adapter = GridDiaryAdapter(main, diaries(at(2, 5) to "UTC", feb28 + 60000 to "Asia/Tokyo", feb28 to "UTC", at(1, 2) to "UTC"))
        // Newest first: Mar 5, the Tokyo diary (local Mar 1), Feb 28 UTC, Feb 2. Headers at 0
        // (March) and 3 (February) give true at those two rows only.
        assertEquals(listOf(true, false, false, true, false, false), (0 until adapter.itemCount).map { adapter.isSubheader(it) })
    }

    @Test
    fun deletingADiaryTakesTheTagsOnlyItUsesAndItsImages() {
        // Newest first, so mine is the Jan 2 diary (id 2) and shared is Jan 1.
        val (mine, shared) = diaries(at(0, 1) to "UTC", at(0, 2) to "UTC").toList()
        realm().executeTransaction { r ->
            val tag = r.copyToRealm(Tag().apply { name = "shared" })
            mine!!.tags.addAll(listOf(r.copyToRealm(Tag().apply { name = "own" }), tag))
            shared!!.tags.add(tag)
        }
        // Only the file's existence is checked, so any content will do.
        val image = getDiaryImageFile(main, mine!!).apply { writeText("jpeg") }
        deleteDiaryWithTagsAndImages(main, mine)
        // "own" goes with its only diary, while "shared" stays because the other diary still holds
        // it.
        assertEquals(listOf("shared"), realm().where(Tag::class.java).findAll().map { it.name })
        assertEquals(1L, realm().where(Diary::class.java).count())
        assertFalse(image.exists())
    }
}
