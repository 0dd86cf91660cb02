/*
 * Turns the kits stored in Realm into a flat list of StyleRow values according to the mode extra.
 * showStyleList then builds the screen and a RecyclerView adapter that draws each row with its
 * font, size and palette colours. Labels are numbered in the order rows are added, before any
 * shuffle. showStyleList is shared with BasicStyleActivity, which passes palette-only rows.
 */
package com.normelor.paletto

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.ViewGroup
import android.widget.TextView
import com.normelor.paletto.core.applyPalettoFont
import com.normelor.paletto.core.realm
import com.normelor.paletto.model.Palette
import com.normelor.paletto.model.PalettoKit

/**
 * The sign styles of the template data: each kit's templates in their own fonts (TEMPLATE_MODE), or
 * each kit's palettes with the kit's font (SIMPLE_MODE; SIMPLE_RANDOM_MODE shuffles them).
 */
class TemplateStyleListActivity : AppCompatActivity() {
    object Extra {
        const val EXTRA_MODE = "extra.mode"
    }

    companion object {
        const val SIMPLE_RANDOM_MODE = 0
        const val SIMPLE_MODE = 1
        const val TEMPLATE_MODE = 2
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without the extra the screen lists templates. Any value other than 0 or 2 follows the
        // palette branch without shuffling, like SIMPLE_MODE.
        val mode = intent.getIntExtra(Extra.EXTRA_MODE, TEMPLATE_MODE)
        val kits = realm().where(PalettoKit::class.java).findAllSorted("id")
        val rows = ArrayList<StyleRow>()
        for (kit in kits) {
            // A kit with no template set adds nothing in either mode, even if it has palettes.
            val templates = kit.templateSet?.templates ?: continue
            if (mode == TEMPLATE_MODE) {
                templates.forEach { rows.add(StyleRow("${getString(R.string.app_name)} ${rows.size + 1}", it.fontFileName, it.textSize)) }
            } else {
                // Only the first template's font and size are used for all of that kit's palettes.
                // With an empty template list the font is null and the size 0.0, so the rows keep
                // the layout defaults.
                val font = templates.firstOrNull()
                kit.paletteSet?.palettes?.forEach {
                    rows.add(StyleRow("${getString(R.string.app_name)} ${rows.size + 1}", font?.fontFileName, font?.textSize ?: 0.0, it))
                }
            }
        }
        // Shuffling after numbering leaves the labels out of order, for example 3, 1, 2.
        if (mode == SIMPLE_RANDOM_MODE) rows.shuffle()
        showStyleList(this, if (mode == TEMPLATE_MODE) R.string.template_style_list_title else R.string.simple_style_title, rows)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}

/** One style row: its label, drawn in fontFileName at textSize (sp) on the palette's colours. */
class StyleRow(val label: String, val fontFileName: String?, val textSize: Double, val palette: Palette? = null)

/**
 * Sets up the style screen: the titled toolbar with up navigation over the list of rows.
 */
fun showStyleList(activity: AppCompatActivity, titleRes: Int, rows: List<StyleRow>) {
    activity.setContentView(R.layout.activity_style_list)
    activity.setSupportActionBar(activity.findViewById<Toolbar>(R.id.toolbar_style))
    activity.supportActionBar?.setTitle(titleRes)
    activity.supportActionBar?.setDisplayHomeAsUpEnabled(true)
    val list = activity.findViewById<RecyclerView>(R.id.rv_style_list)
    list.layoutManager = LinearLayoutManager(activity)
    list.adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount() = rows.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.item_style, parent, false)) {}

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val row = rows[position]
            val text = holder.itemView as TextView
            text.text = row.label
            // The typeface is reset on every bind, because a recycled view may still carry the
            // font of an earlier row.
            text.typeface = null
            row.fontFileName?.let { text.applyPalettoFont(it) }
            // Sizes of 0 or less do not set a size here.
            if (row.textSize > 0) text.setTextSize(TypedValue.COMPLEX_UNIT_SP, row.textSize.toFloat())
            val colors = row.palette?.gradationColors?.map { it.color } ?: emptyList()
            // No colours gives no background and one colour a flat fill. Two or more give a
            // gradient from top-left to bottom-right.
            text.background = when (colors.size) {
                0 -> null
                1 -> GradientDrawable().apply { setColor(colors[0]) }
                else -> GradientDrawable(GradientDrawable.Orientation.TL_BR, colors.toIntArray())
            }
            val first = colors.firstOrNull() ?: Color.WHITE
            // Weighted brightness of the first colour, with weights 299/587/114 summing to 1000,
            // compared against 128 × 1000. Pure yellow (255, 255, 0) gives 76245 + 149685 =
            // 225930, which is light, so the text is black. Pure blue gives 29070, so the text is
            // white. With no palette the colour is white, so the text is black.
            val light = Color.red(first) * 299 + Color.green(first) * 587 + Color.blue(first) * 114 > 128000
            text.setTextColor(if (light) Color.BLACK else Color.WHITE)
        }
    }
}
