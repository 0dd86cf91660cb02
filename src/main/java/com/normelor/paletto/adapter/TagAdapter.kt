/*
 * Binds the drawer's tag list: two fixed rows first, then one row per Tag from the Realm result,
 * with the selected row highlighted. A row view's tag is its position, so the click listener reads
 * 0, 1, or a tag index plus 2, while the delete button carries the Tag itself.
 */
package com.normelor.paletto.adapter

import android.graphics.Color
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.normelor.paletto.MainActivity
import com.normelor.paletto.R
import com.normelor.paletto.model.Tag
import io.realm.RealmResults

/**
 * The drawer's tag rows: 0 all diaries, 1 untagged diaries, 2+ one row per tag. In edit mode the
 * tag rows show their delete button.
 */
class TagAdapter(val main: MainActivity) : RecyclerView.Adapter<TagAdapter.TagHolder>() {
    private var tags: RealmResults<Tag>? = null

    var selectedItemPosition = 0
        set(value) {
            field = value
            // Redraws all rows so the old row loses its highlight and the new one gets it.
            notifyDataSetChanged()
        }

    var isEditMode = false

    private var itemClickListener: View.OnClickListener? = null
    private var tagDeleteClickListener: View.OnClickListener? = null

    fun setItems(items: RealmResults<Tag>) {
        tags = items
        notifyDataSetChanged()
    }

    fun setItemClickListener(listener: View.OnClickListener) {
        itemClickListener = listener
    }

    fun setTagDeleteClickListener(listener: View.OnClickListener) {
        tagDeleteClickListener = listener
    }

    /**
     * The two fixed rows count even with no results: 3 tags give 5 rows.
     */
    override fun getItemCount() = 2 + (tags?.size ?: 0)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TagHolder {
        return TagHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_main_tag, parent, false))
    }

    override fun onBindViewHolder(holder: TagHolder, position: Int) {
        // Tag rows are offset by two, so position 4 shows tags[2]; the fixed rows get no Tag.
        val tag = if (position >= 2) tags?.get(position - 2) else null
        holder.itemView.tag = position
        holder.name.text = when (position) {
            0 -> main.getString(R.string.all_diaries)
            1 -> main.getString(R.string.untagged_diaries)
            else -> tag?.name
        }
        holder.itemView.isSelected = position == selectedItemPosition
        // The selected row gets a tinted background and the others transparent, since a recycled
        // view keeps the last colour set on it.
        holder.itemView.setBackgroundColor(if (position == selectedItemPosition) 0x22000000 else Color.TRANSPARENT)
        holder.btnDelete.tag = tag
        // Rows 0 and 1 have no Tag, so they never show the delete button.
        holder.btnDelete.visibility = if (isEditMode && tag != null) View.VISIBLE else View.GONE
    }

    inner class TagHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val name = itemView.findViewById<TextView>(R.id.tag_name)
        val btnDelete = itemView.findViewById<View>(R.id.btn_delete_tag)

        init {
            // Forwards to the current listener fields at click time, so listeners set after the
            // holder is created take effect.
            itemView.setOnClickListener { itemClickListener?.onClick(it) }
            btnDelete.setOnClickListener { tagDeleteClickListener?.onClick(it) }
        }
    }
}
