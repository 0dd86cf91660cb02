/*
 * Stand-in for zhukic's sectioned-recyclerview SectionedRecyclerViewAdapter (not served).
 * Written from the app's calls: BaseGridDiaryAdapter overrides onCreateItemViewHolder,
 * onCreateSubheaderViewHolder and getItemSize; its concrete subclass implements onSubheaderShouldBeInserted,
 * onBindItemViewHolder and onBindSubheaderViewHolder.
 */
package com.zhukic.sectionedrecyclerview

import android.support.v7.widget.RecyclerView
import android.view.ViewGroup

/**
 * A RecyclerView adapter over getItemSize() items split into sections: a subheader row comes before item 0
 * and before every other item for which onSubheaderShouldBeInserted(itemPosition) is true.
 *
 * Adapter positions count subheaders and items together; the subclass only sees item positions. The
 * rows are worked out from the data when first needed and again after any notify call
 * (notifyDataSetChanged(), notifyItem...() or notifyDataChanged()): the adapter watches its own notifications
 * from its constructor on, so setHasStableIds() cannot be called on it.
 */
abstract class SectionedRecyclerViewAdapter<H : RecyclerView.ViewHolder, I : RecyclerView.ViewHolder> :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /** Per adapter position: the item shown, or for a subheader the item after it; and whether it is a subheader. */
    private class Rows(val itemPositions: IntArray, val isSubheader: BooleanArray)

    private var rows: Rows? = null

    init {
        registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() = forgetRows()
            override fun onItemRangeChanged(positionStart: Int, itemCount: Int) = forgetRows()
            override fun onItemRangeChanged(positionStart: Int, itemCount: Int, payload: Any?) = forgetRows()
            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) = forgetRows()
            override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) = forgetRows()
            override fun onItemRangeMoved(fromPosition: Int, toPosition: Int, itemCount: Int) = forgetRows()
        })
    }

    /** The number of items, without subheaders. */
    abstract fun getItemSize(): Int

    /** Whether a new section starts at itemPosition (never asked for item 0, which always starts one). */
    abstract fun onSubheaderShouldBeInserted(itemPosition: Int): Boolean

    abstract fun onCreateItemViewHolder(viewGroup: ViewGroup, itemType: Int): I

    abstract fun onCreateSubheaderViewHolder(viewGroup: ViewGroup, headerType: Int): H

    abstract fun onBindItemViewHolder(holder: I, itemPosition: Int)

    /** Binds the subheader of the section whose first item is nextItemPosition. */
    abstract fun onBindSubheaderViewHolder(holder: H, nextItemPosition: Int)

    /** Works the rows out again from the current data and redraws the list. */
    fun notifyDataChanged() = notifyDataSetChanged()

    /** Whether the row at this adapter position is a subheader (for example for a grid's span size). */
    fun isSubheader(position: Int): Boolean = rows().isSubheader[position]

    override fun getItemCount(): Int = rows().isSubheader.size

    override fun getItemViewType(position: Int): Int = if (isSubheader(position)) TYPE_SUBHEADER else TYPE_ITEM

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
            if (viewType == TYPE_SUBHEADER) onCreateSubheaderViewHolder(parent, viewType)
            else onCreateItemViewHolder(parent, viewType)

    @Suppress("UNCHECKED_CAST")
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val itemPosition = rows().itemPositions[position]
        if (isSubheader(position)) onBindSubheaderViewHolder(holder as H, itemPosition)
        else onBindItemViewHolder(holder as I, itemPosition)
    }

    private fun forgetRows() {
        rows = null
    }

    private fun rows(): Rows = rows ?: computeRows().also { rows = it }

    private fun computeRows(): Rows {
        val itemSize = getItemSize()
        val itemPositions = ArrayList<Int>(itemSize * 2)
        val isSubheader = ArrayList<Boolean>(itemSize * 2)
        for (itemPosition in 0 until itemSize) {
            if (itemPosition == 0 || onSubheaderShouldBeInserted(itemPosition)) {
                itemPositions.add(itemPosition)
                isSubheader.add(true)
            }
            itemPositions.add(itemPosition)
            isSubheader.add(false)
        }
        return Rows(itemPositions.toIntArray(), isSubheader.toBooleanArray())
    }

    private companion object {
        const val TYPE_ITEM = 0
        const val TYPE_SUBHEADER = 1
    }
}
