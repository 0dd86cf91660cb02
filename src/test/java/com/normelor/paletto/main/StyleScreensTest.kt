/*
 * Drives the main screen's room-sign button through its dialog choices. For each choice it checks
 * which style screen starts, which mode extra the intent carries and how many rows the style list
 * shows. The helper open clicks the button and the dialog items, then takes the next started
 * intent from the main activity's shadow. It starts that screen, counts its adapter rows and
 * presses Up. The tests compare the intent and the row count with totals read directly from realm.
 */
package com.normelor.paletto.main

import android.support.v7.widget.RecyclerView
import android.view.View
import com.normelor.paletto.AppStart
import com.normelor.paletto.BasicStyleActivity
import com.normelor.paletto.MainActivity
import com.normelor.paletto.R
import com.normelor.paletto.TemplateStyleListActivity
import com.normelor.paletto.TemplateStyleListActivity.Companion.SIMPLE_MODE
import com.normelor.paletto.TemplateStyleListActivity.Companion.SIMPLE_RANDOM_MODE
import com.normelor.paletto.TemplateStyleListActivity.Companion.TEMPLATE_MODE
import com.normelor.paletto.core.realm
import com.normelor.paletto.model.PaletteSet
import com.normelor.paletto.model.PalettoKit
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem

@RunWith(RobolectricTestRunner::class)
class StyleScreensTest {
    /** Opens the room-sign dialog, taps through the items, starts the screen they open, checks its rows, goes up. */
    private fun open(main: MainActivity, vararg items: Int): Pair<android.content.Intent, Int> {
        main.findViewById<View>(R.id.btn_room_sign).performClick()
        items.forEach { clickDialogItem(it) }
        val intent = shadowOf(main).nextStartedActivity
        val screen = AppStart.start<android.app.Activity>(intent)
        val rows = screen.findViewById<RecyclerView>(R.id.rv_style_list).adapter.itemCount
        // Pressing the home item must finish the screen, which the next assertion checks before
        // the intent and row count are returned.
        screen.onOptionsItemSelected(RoboMenuItem(android.R.id.home))
        assertTrue(screen.isFinishing)
        return intent to rows
    }

    @Test
    fun templateStyleListInItsThreeModes() {
        val main = startMain(withDiaries = false)
        // Only kits that have a template set are counted, and palettes are summed over those same
        // kits, so a kit without templates adds to neither total.
        val kits = realm().where(PalettoKit::class.java).findAll().filter { it.templateSet != null }
        val palettes = kits.sumOf { it.paletteSet?.palettes?.size ?: 0 }
        val templates = kits.sumOf { it.templateSet!!.templates.size }
        // Both totals must be positive, because with empty data every row count would match zero
        // and the loop would prove nothing.
        assertTrue(palettes > 0 && templates > 0)
        // Each triple holds the dialog item path, the expected mode extra and the expected row
        // count: items 0 then 0 give SIMPLE_RANDOM_MODE and 0 then 1 give SIMPLE_MODE, both
        // listing palettes, while item 1 alone gives TEMPLATE_MODE and lists templates.
        for ((items, mode, count) in listOf(Triple(intArrayOf(0, 0), SIMPLE_RANDOM_MODE, palettes),
                Triple(intArrayOf(0, 1), SIMPLE_MODE, palettes), Triple(intArrayOf(1), TEMPLATE_MODE, templates))) {
            val (intent, rows) = open(main, *items)
            assertEquals(TemplateStyleListActivity::class.java.name, intent.component!!.className)
            assertEquals(mode, intent.getIntExtra(TemplateStyleListActivity.Extra.EXTRA_MODE, -1))
            assertEquals(count, rows)
        }
    }

    @Test
    fun basicStyleListsThePalettes() {
        val main = startMain(withDiaries = false)
        val (intent, rows) = open(main, 2)
        assertEquals(BasicStyleActivity::class.java.name, intent.component!!.className)
        // Unlike the template modes, the basic screen's row count is summed over every PaletteSet,
        // not only over those of kits with templates.
        assertEquals(realm().where(PaletteSet::class.java).findAll().sumOf { it.palettes.size }, rows)
    }
}
