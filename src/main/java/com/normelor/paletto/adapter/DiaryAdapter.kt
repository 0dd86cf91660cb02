/*
 * Feeds the main diary list from a Realm result, mixing one ad view into every fifth row while the
 * ad is kept, and binds each diary row with its text, a full date in the diary's time zone and its
 * image. Whether adView is null decides the item count, the view type and the position-to-diary
 * mapping all at once, so hideAd has to redraw the whole set. Click listeners live in the adapter,
 * and holders forward to them at click time. The file-level image helper decodes a downsampled
 * bitmap and is also used by GridDiaryAdapter.
 */
package com.normelor.paletto.adapter

import android.graphics.BitmapFactory
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.NativeExpressAdView
import com.normelor.paletto.MainActivity
import com.normelor.paletto.R
import com.normelor.paletto.core.getDiaryImageFile
import com.normelor.paletto.model.Diary
import com.normelor.paletto.util.Pref
import io.realm.RealmResults
import java.io.File
import java.text.DateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * The diary list: one row per diary, newest first, and while ads show an ad row at every fifth
 * position (4, 9, 14...), so position p holds diary p - p / 5.
 */
class DiaryAdapter(val main: MainActivity) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * View types from getItemViewType; onCreateViewHolder builds an AdHolder for TYPE_AD and a
     * DiaryHolder otherwise.
     */
    private val TYPE_DIARY = 0
    private val TYPE_AD = 1

    private var diaries: RealmResults<Diary>? = null
    val items: RealmResults<Diary>?
        get() = diaries

    /** The ad shown in the ad rows; null once ads are hidden. */
    var adView: NativeExpressAdView? = LayoutInflater.from(main)
            .inflate(R.layout.item_main_diary_ad, FrameLayout(main), false) as NativeExpressAdView
        private set

    var signatureShown = false
        private set

    private var itemClickListener: View.OnClickListener? = null
    var itemMoreClickListener: View.OnClickListener? = null

    init {
        // Loading starts once, at construction, and this same ad view is reused by every ad row
        // bound later.
        adView?.loadAd(AdRequest.Builder().build())
    }

    fun setItems(items: RealmResults<Diary>) {
        diaries = items
        notifyDataSetChanged()
    }

    fun hideAd() {
        // Nulling adView turns isAdPosition, itemIndex and getItemCount back to plain diary rows,
        // so every position moves and the whole list must be redrawn.
        adView = null
        notifyDataSetChanged()
    }

    fun setSignatureVisible(visible: Boolean) {
        signatureShown = visible
    }

    fun setItemClickListener(listener: View.OnClickListener) {
        itemClickListener = listener
    }

    fun isAdPosition(position: Int) = adView != null && position % 5 == 4

    /**
     * Subtracts the ad rows before position: position 10 has ads at 4 and 9 before it, so it shows
     * diary 10 - 2 = 8.
     */
    fun itemIndex(position: Int) = if (adView != null) position - position / 5 else position

    override fun getItemCount(): Int {
        val size = diaries?.size ?: 0
        // One ad after each full group of four diaries: 9 diaries give 9 + 2 = 11 rows with ads at
        // 4 and 9, while 3 diaries give no ad row.
        return if (adView != null) size + size / 4 else size
    }

    override fun getItemViewType(position: Int) = if (isAdPosition(position)) TYPE_AD else TYPE_DIARY

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == TYPE_AD) {
            // Ad rows get an empty container; the shared ad view is put into it on bind.
            return AdHolder(FrameLayout(parent.context))
        }
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_main_diary, parent, false)
        return DiaryHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is AdHolder) {
            val ad = adView ?: return
            (ad.parent as? ViewGroup)?.removeView(ad)
            holder.container.addView(ad)
            return
        }
        // With no results set yet, the row is left unbound.
        val diary = diaries?.get(itemIndex(position)) ?: return
        (holder as DiaryHolder).bind(diary)
    }

    inner class DiaryHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val img = itemView.findViewById<ImageView>(R.id.img)
        val text = itemView.findViewById<TextView>(R.id.diary_text)
        val date = itemView.findViewById<TextView>(R.id.diary_date)
        val btnControl = itemView.findViewById<ImageView>(R.id.btn_control)

        init {
            // The holder forwards to the adapter's current listener fields when clicked, so
            // listeners set after the rows exist still apply.
            itemView.findViewById<View>(R.id.diary_content).setOnClickListener { itemClickListener?.onClick(it) }
            btnControl.setOnClickListener { itemMoreClickListener?.onClick(it) }
        }

        fun bind(diary: Diary) {
            itemView.tag = diary
            // The more button carries the diary as its tag, which is how itemMoreClickListener
            // learns which diary was clicked.
            btnControl.tag = diary
            text.text = diary.content
            // The language comes from the stored setting, defaulting to the device language; the
            // zone is the one saved with the diary, and an id TimeZone does not know gives GMT.
            val lang = Pref.load(main, "pref_key_str_default_lang", Locale.getDefault().language) as String
            val format = DateFormat.getDateInstance(DateFormat.FULL, Locale(lang))
            format.timeZone = TimeZone.getTimeZone(diary.timeZoneId)
            date.text = format.format(Date(diary.createdAt))
            val thumb = getDiaryImageFile(main, diary, thumb = true)
            // Prefers the thumbnail; otherwise the full image, and showImageFile hides the view
            // when that is missing too.
            showImageFile(img, if (thumb.exists()) thumb else getDiaryImageFile(main, diary))
        }
    }

    class AdHolder(val container: FrameLayout) : RecyclerView.ViewHolder(container)
}

/**
 * Shows the image file scaled down to about 512 pixels; without one the view is emptied, and hidden
 * if asked.
 */
internal fun showImageFile(view: ImageView, file: File, hideWhenMissing: Boolean = true) {
    if (!file.exists()) {
        view.setImageDrawable(null)
        if (hideWhenMissing) view.visibility = View.GONE
        return
    }
    val bounds = BitmapFactory.Options()
    // This first pass only reads the image size and decodes no pixels.
    bounds.inJustDecodeBounds = true
    BitmapFactory.decodeFile(file.path, bounds)
    val options = BitmapFactory.Options()
    // Doubles the sample size while halving once more still leaves at least 512 pixels: a
    // 3000-wide image goes to 2, then 4, and stops because 3000 / 8 = 375, so it decodes 750 wide.
    // A fresh Options has inSampleSize 0, hence coerceAtLeast(1); an image under 1024 wide keeps 0
    // and decodes at full size.
    while (bounds.outWidth / (options.inSampleSize.coerceAtLeast(1) * 2) >= 512) {
        options.inSampleSize = options.inSampleSize.coerceAtLeast(1) * 2
    }
    view.setImageBitmap(BitmapFactory.decodeFile(file.path, options))
    // Made visible again because a recycled view may have been hidden for an earlier missing file.
    view.visibility = View.VISIBLE
}
