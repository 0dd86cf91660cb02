/*
 * Shows the rows of a MediaStore image cursor as square cells loaded through Picasso, and keeps an
 * ordered selection capped by maxSelectionCount. Each bind builds a new Photo from the row's DATA
 * path; since Photo compares by path, that instance matches the one stored in selectedItems.
 * Setting a cursor closes the previous one and clears the selection.
 */
package com.normelor.paletto.adapter

import android.app.Activity
import android.database.Cursor
import android.provider.MediaStore
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Toast
import com.normelor.paletto.R
import com.normelor.paletto.util.Toasts
import com.squareup.picasso.Picasso
import java.io.File

/**
 * Grid of the images in a MediaStore cursor (one cell per row, read from its DATA column). A tap
 * selects or unselects a cell; selecting past the maximum is refused with a message.
 */
class PhotoAdapter(private val activity: Activity) : RecyclerView.Adapter<PhotoAdapter.PhotoHolder>() {

    /**
     * A data class, so equals and hashCode come from path; contains and remove on selectedItems
     * rely on that.
     */
    data class Photo(val path: String)

    private var cursor: Cursor? = null
    private var maxSelectionCount = 1

    /** the selected photos in the order they were picked */
    val selectedItems = mutableListOf<Photo>()

    fun setMaxSelectionCount(count: Int) {
        maxSelectionCount = count
    }

    fun setCursor(cursor: Cursor?) {
        // The adapter owns the cursor: a different one closes the previous, while passing the same
        // one again keeps it open.
        if (this.cursor !== cursor) this.cursor?.close()
        this.cursor = cursor
        // Every call starts with nothing selected, even when the same cursor is passed again.
        selectedItems.clear()
    }

    override fun getItemCount() = cursor?.count ?: 0

    private fun getItem(position: Int): Photo? {
        val c = cursor ?: return null
        // An out-of-range position makes moveToPosition return false, and the row is skipped.
        if (!c.moveToPosition(position)) return null
        // getColumnIndexOrThrow throws if the cursor has no DATA column.
        return Photo(c.getString(c.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA)))
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PhotoHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_photo, parent, false)
        // square cells: the list's width split by its columns
        val spanCount = ((parent as? RecyclerView)?.layoutManager as? GridLayoutManager)?.spanCount ?: 1
        // Before layout the parent may be 0 wide, so the screen width is used instead: 1080 pixels
        // over 3 columns makes 360-pixel-high cells.
        val width = if (parent.width > 0) parent.width else parent.resources.displayMetrics.widthPixels
        view.layoutParams.height = width / spanCount
        return PhotoHolder(view)
    }

    override fun onBindViewHolder(holder: PhotoHolder, position: Int) {
        val photo = getItem(position) ?: return
        val size = holder.itemView.layoutParams.height
        // Decodes at the cell's size and crops to the square.
        Picasso.with(activity).load(File(photo.path)).resize(size, size).centerCrop().into(holder.image)
        holder.itemView.isSelected = selectedItems.contains(photo)
        holder.selectedMark.visibility = if (holder.itemView.isSelected) View.VISIBLE else View.GONE
        // adapterPosition is read when tapped, so the refresh hits the row's current position.
        holder.itemView.setOnClickListener { toggle(photo, holder.adapterPosition) }
    }

    private fun toggle(photo: Photo, position: Int) {
        if (selectedItems.contains(photo)) {
            selectedItems.remove(photo)
        } else if (selectedItems.size >= maxSelectionCount) {
            Toasts.makeText(activity, activity.getString(R.string.photo_max_selection, maxSelectionCount), Toast.LENGTH_SHORT).show()
            return
        } else {
            selectedItems.add(photo)
        }
        notifyItemChanged(position)
    }

    class PhotoHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val image = itemView.findViewById<ImageView>(R.id.image_photo)
        val selectedMark = itemView.findViewById<View>(R.id.view_photo_selected)
    }
}
