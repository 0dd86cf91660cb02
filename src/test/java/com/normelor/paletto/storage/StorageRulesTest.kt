/*
 * Checks under Robolectric the Realm query behaviour the app relies on, in one test. It fills
 * three diaries and runs queries by linked tag name, by empty tag list, by substring OR, on sorted
 * tags and on max. It then opens an async sorted result, counts its listener calls as the main
 * looper is idled, and commits from a second thread's instance. Last, it deletes a row and reopens
 * the file to confirm that every commit was kept.
 */
package com.normelor.paletto.storage

import android.app.Application
import android.os.Looper
import com.normelor.paletto.model.Diary
import com.normelor.paletto.model.Reminder
import com.normelor.paletto.model.Tag
import io.realm.Realm
import io.realm.RealmChangeListener
import io.realm.RealmConfiguration
import io.realm.RealmQuery
import io.realm.RealmResults
import io.realm.Sort
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import kotlin.concurrent.thread

/** The storage stand-in's query rules that the list, tag, search and detail screens rest on. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class StorageRulesTest {

    /**
     * Opens the same named file on whichever thread calls it, so the test thread and the writer
     * thread below share data only through that file; each caller closes its own instance.
     */
    private fun open(): Realm {
        Realm.init(RuntimeEnvironment.getApplication())
        return Realm.getInstance(RealmConfiguration.Builder().name("rules.realm").schemaVersion(16).build())
    }

    private fun diary(id: Int, content: String, vararg tags: String) = Diary().apply {
        this.id = id
        this.content = content
        // createdAt grows with id (diary 3 gets 3000), so sorting by createdAt descending puts
        // higher ids first, which every expected id list relies on.
        createdAt = id * 1000L
        this.tags.addAll(tags.map { Tag().apply { name = it } })
    }

    private fun ids(query: RealmQuery<Diary>) = query.findAllSorted("createdAt", Sort.DESCENDING).map { it.id }

    @Test
    fun queriesLiveResultsAndTheFile() {
        val realm = open()
        realm.executeTransaction {
            it.copyToRealmOrUpdate(listOf(diary(1, "sea trip", "trip"), diary(2, "work day", "work", "trip"), diary(3, "lazy")))
        }
        // Diary 2 carries work and trip, diary 1 carries trip, so a match on any linked tag gives
        // [2, 1], newest first.
        assertEquals(listOf(2, 1), ids(realm.where(Diary::class.java).equalTo("tags.name", "trip")))
        assertEquals(listOf(3), ids(realm.where(Diary::class.java).isEmpty("tags")))
        assertEquals(listOf(2, 1), ids(realm.where(Diary::class.java).contains("content", "sea").or().contains("tags.name", "wor")))
        // trip appears once in the expected list although two diaries carry it.
        assertEquals(listOf("trip", "work"), realm.where(Tag::class.java).findAllSorted("name").map { it.name })
        assertEquals(3, realm.where(Diary::class.java).max("id")!!.toInt())
        // max over a table with no rows gives null, not zero.
        assertNull(realm.where(Reminder::class.java).max("createdAt"))

        val live = realm.where(Diary::class.java).findAllSortedAsync("createdAt", Sort.DESCENDING)
        var calls = 0
        live.addChangeListener(RealmChangeListener<RealmResults<Diary>> { calls++ })
        // An async query is not loaded until the main looper runs; idling it delivers the first
        // result as exactly one listener call.
        assertFalse(live.isLoaded)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, calls)
        val third = live[0]

        // a commit from another thread's instance reaches this thread's results and objects
        thread {
            open().apply {
                executeTransaction { it.where(Diary::class.java).equalTo("id", 3).findFirst()!!.content = "edited" }
                executeTransaction { it.copyToRealm(diary(4, "new")) }
                close()
            }
        }.join()
        // The other thread's two commits reach this thread only once its looper is idled, and the
        // test expects them as one more listener call (2, not 3).
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(2, calls)
        assertEquals(listOf(4, 3, 2, 1), live.map { it.id })
        assertEquals("edited", third.content)

        // The list is now 4, 3, 2, 1, so index 1 is diary 3, the object held as third, which
        // therefore becomes invalid.
        realm.executeTransaction { live.deleteFromRealm(1) }
        assertFalse(third.isValid)
        realm.close()

        val again = open()
        // Reopening after close reads the file: diary 3 is gone, 4 is present, ordered by id.
        assertEquals(listOf("sea trip", "work day", "new"), again.where(Diary::class.java).findAllSorted("id").map { it.content })
        again.close()
    }
}
