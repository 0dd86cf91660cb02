package com.normelor.paletto

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import com.normelor.paletto.core.DIARY_ID
import com.normelor.paletto.core.askDeleteDiary
import com.normelor.paletto.core.getDiaryImageFile
import com.normelor.paletto.core.realm
import com.normelor.paletto.model.Diary
import com.normelor.paletto.model.Tag
import org.jetbrains.anko.intentFor

/**
 * The drawer's tag delete button (its tag is the Tag): deletes the tag; its diaries stay, without
 * it. A list filtered by that tag goes back to all diaries.
 */
fun tagDeleteClickListener(main: MainActivity) = View.OnClickListener { view ->
    val tag = view.tag as? Tag ?: return@OnClickListener
    // An adapter position sits two after the tag's index in realmResultTags. Both values are read
    // before the delete removes the tag from the results.
    val position = main.realmResultTags.indexOf(tag) + 2
    val selected = main.adapterTags.selectedItemPosition
    realm().executeTransaction { tag.deleteFromRealm() }
    // If the selected tag is deleted, the list goes back to all diaries. If a tag above the
    // selection is deleted, the selection moves up one so the same tag stays selected.
    if (selected == position) {
        main.loadDiaries(main.list!!, 0)
    } else if (selected > position) {
        main.adapterTags.selectedItemPosition = selected - 1
    }
    main.onDiaryOrTagChanged()
}

/**
 * Runs after the row's remove animation: deletes the diary shown at that list position, then puts
 * back the change listeners that deleteRealmObjectWithoutChangedListener took off.
 */
fun deleteRealmObjectRunnable(main: MainActivity, list: RecyclerView, position: Int) = Runnable {
    val adapter = main.adapterDiary
    // position is an adapter position, so itemIndex maps it to an index in items. The diary may be
    // gone by the time the animation ends; the listeners are put back in either case.
    val index = adapter.itemIndex(position)
    val diary = adapter.items?.getOrNull(index)
    if (diary != null && diary.isValid) {
        deleteDiaryWithTagsAndImages(main, diary)
    }
    main.realmResultDiaries.addChangeListener(main.diaryRealmChangeListener)
    main.realmResultTags.addChangeListener(main.tagRealmChangeListener)
    list.adapter.notifyDataSetChanged()
    main.onDiaryOrTagChanged()
}

/**
 * Deletes the diary with the tags only it uses and its image files, in one transaction.
 */
fun deleteDiaryWithTagsAndImages(context: Context, diary: Diary) {
    realm().executeTransaction {
        // Runs backwards because deleting a tag also removes it from diary.tags, which shifts the
        // later entries. A count of 1 means only this diary, not yet deleted, still uses the tag.
        for (index in diary.tags.size - 1 downTo 0) {
            val checkTag = diary.tags[index]!!
            if (1L == realm().where(Diary::class.java).equalTo("tags.name", checkTag.name).count()) {
                checkTag.deleteFromRealm()
            }
        }
        // A failed File.delete is ignored, for example when there is no image file.
        getDiaryImageFile(context, diary).delete()
        getDiaryImageFile(context, diary, true).delete()
        diary.deleteFromRealm()
    }
}

fun editDiary(activity: MainActivity, diary: Diary) {
    activity.startActivityForResult(activity.intentFor<WriteActivity>(DIARY_ID to diary.id),
            activity.REQ_CODE_EDIT_DIARY)
}

fun shareDiary(activity: MainActivity, diary: Diary) {
    com.normelor.paletto.core.shareDiary(activity, diary, activity.adapterDiary.signatureShown)
}

/**
 * Asks first; on OK the row animates out and the diary is deleted once the animation is over.
 */
fun deleteDiary(activity: MainActivity, itemView: View, diary: Diary, imgItem: ImageView) {
    askDeleteDiary(activity) {
        val list = activity.list ?: return@askDeleteDiary
        val position = list.getChildAdapterPosition(itemView)
        // While the dialog was open, the row may have been recycled or the diary may have left the
        // list.
        if (position == RecyclerView.NO_POSITION || activity.adapterDiary.items?.indexOf(diary) == -1) {
            return@askDeleteDiary
        }
        imgItem.setImageDrawable(null)
        activity.deleteRealmObjectWithoutChangedListener(list, position)
    }
}
