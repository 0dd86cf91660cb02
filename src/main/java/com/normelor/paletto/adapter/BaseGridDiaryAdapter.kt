/*
 * An abstract base for a sectioned grid of diaries backed by Realm query results. It inflates the
 * grid item and section header layouts into their holders and counts items from the results.
 * Binding and section grouping are left to subclasses.
 */
package com.normelor.paletto.adapter

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.normelor.paletto.R
import com.normelor.paletto.model.Diary
import com.zhukic.sectionedrecyclerview.SectionedRecyclerViewAdapter
import io.realm.RealmResults

abstract class BaseGridDiaryAdapter(private var items: RealmResults<Diary>) :
        SectionedRecyclerViewAdapter<BaseGridDiaryAdapter.HeaderHolder,
                BaseGridDiaryAdapter.DiaryHolder>() {

    override fun onCreateItemViewHolder(viewGroup: ViewGroup, itemType: Int): DiaryHolder {
        val view = LayoutInflater.from(viewGroup.context).inflate(R.layout.item_grid_diary, viewGroup, false)
        return DiaryHolder(view)
    }

    override fun onCreateSubheaderViewHolder(viewGroup: ViewGroup, headerType: Int): HeaderHolder {
        val view = LayoutInflater.from(viewGroup.context).inflate(R.layout.item_grid_diary_header, viewGroup, false)
        return HeaderHolder(view)
    }

    /**
     * RealmResults is a live collection, so the count follows the query as it changes.
     */
    override fun getItemSize() = items.size


    class HeaderHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * The header's text view, which is assigned only when the holder is built.
         */
        var splitter: TextView = itemView.findViewById<TextView>(R.id.text_splitter)
            private set
    }

    class DiaryHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * The image view for one diary cell, which is assigned only when the holder is built.
         */
        var diaryImageView: ImageView = itemView.findViewById<ImageView>(R.id.image_item_diary_grid)
            private set
    }
}
