/*
 * Binds the month grid on top of BaseGridDiaryAdapter: a header goes between two neighbouring
 * diaries whose year and month differ, each judged in its own saved time zone. Each thumbnail cell
 * opens the detail screen for its diary.
 */
package com.normelor.paletto.adapter

import android.content.Intent
import com.normelor.paletto.DetailActivity
import com.normelor.paletto.MainActivity
import com.normelor.paletto.core.DIARY_ID
import com.normelor.paletto.core.getDiaryImageFile
import com.normelor.paletto.model.Diary
import com.normelor.paletto.util.Pref
import io.realm.RealmResults
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * The diary grid: thumbnails, newest first, a header where the month changes (in the diary's own
 * time zone); a tap opens the detail pager on that diary.
 */
class GridDiaryAdapter(val main: MainActivity, private val diaries: RealmResults<Diary>) :
        BaseGridDiaryAdapter(diaries) {

    /**
     * Reads the diary before itemPosition, so itemPosition must be at least 1; neighbours in the
     * same month give false.
     */
    override fun onSubheaderShouldBeInserted(itemPosition: Int) =
            monthOf(diaries[itemPosition - 1]!!) != monthOf(diaries[itemPosition]!!)

    override fun onBindSubheaderViewHolder(holder: HeaderHolder, nextItemPosition: Int) {
        val diary = diaries[nextItemPosition]!!
        val lang = Pref.load(main, "pref_key_str_default_lang", Locale.getDefault().language) as String
        // Header text is month and year in the saved language, for example March 2024, computed in
        // that diary's zone.
        val format = SimpleDateFormat("MMMM yyyy", Locale(lang))
        format.timeZone = TimeZone.getTimeZone(diary.timeZoneId)
        holder.splitter.text = format.format(Date(diary.createdAt))
    }

    override fun onBindItemViewHolder(holder: DiaryHolder, itemPosition: Int) {
        val diary = diaries[itemPosition]!!
        // Passing false keeps the cell visible but empty when the thumbnail file is missing.
        showImageFile(holder.diaryImageView, getDiaryImageFile(main, diary, thumb = true), false)
        holder.itemView.setOnClickListener {
            val intent = Intent(main, DetailActivity::class.java)
            // The detail screen gets only the id; its result comes back to MainActivity under
            // REQ_CODE_DIARY_DETAIL.
            intent.putExtra(DIARY_ID, diary.id)
            main.startActivityForResult(intent, main.REQ_CODE_DIARY_DETAIL)
        }
    }

    companion object {
        /** year * 12 + month of the diary's date in its time zone. */
        fun monthOf(diary: Diary): Int {
            val calendar = Calendar.getInstance(TimeZone.getTimeZone(diary.timeZoneId))
            calendar.timeInMillis = diary.createdAt
            // MONTH counts from 0, so March 2024 gives 2024 * 12 + 2 = 24290; one number per month
            // lets two diaries be compared directly.
            return calendar.get(Calendar.YEAR) * 12 + calendar.get(Calendar.MONTH)
        }
    }
}
