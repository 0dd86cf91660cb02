/*
 * Collects one style row per palette of every PaletteSet, with sets in id order, and hands the
 * rows to showStyleList, which builds the screen and its adapter. The up button closes the screen.
 */
package com.normelor.paletto

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.MenuItem
import com.normelor.paletto.core.realm
import com.normelor.paletto.model.PaletteSet

/**
 * The basic sign styles: every palette of the template data, drawn in its colours.
 */
class BasicStyleActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val rows = ArrayList<StyleRow>()
        // Labels count on from rows.size, so they run 1, 2, 3 across all sets rather than
        // restarting per set. The rows carry no font and a size of 0.0, so each keeps the layout's
        // typeface and size.
        realm().where(PaletteSet::class.java).findAllSorted("id").forEach { set ->
            set.palettes.forEach { rows.add(StyleRow("${getString(R.string.app_name)} ${rows.size + 1}", null, 0.0, it)) }
        }
        showStyleList(this, R.string.basic_style_title, rows)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
