/*
 * Supplies the main pager's two pages: position 0 is a list page whose RecyclerView is handed to
 * MainActivity to fill, and any other position is a grid page that queries all diaries itself. The
 * grid page keeps its Realm result live: a change listener tells the grid adapter to update, and
 * it is removed when the page's view goes away. Both pages cast their host activity to
 * MainActivity.
 */
package com.normelor.paletto.adapter

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.normelor.paletto.MainActivity
import com.normelor.paletto.R
import com.normelor.paletto.core.realm
import com.normelor.paletto.model.Diary
import io.realm.RealmChangeListener
import io.realm.RealmResults
import io.realm.Sort

/**
 * The main screen's two tabs: the diary list and the diary grid by month.
 */
class MainTabAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {

    override fun getCount() = 2

    /**
     * FragmentPagerAdapter calls this only for a page it has not created yet; existing pages are
     * taken back from the FragmentManager.
     */
    override fun getItem(position: Int): Fragment = if (position == 0) DiaryListFragment() else DiaryGridFragment()

    /** Holds the diary list; the main screen fills and drives it. */
    class DiaryListFragment : Fragment() {
        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
                inflater.inflate(R.layout.fragment_main_diary_list, container, false)

        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)
            (activity as MainActivity).hookDiaryList(view.findViewById(R.id.rv_main_diary))
        }
    }

    /** All diaries as thumbnails under month headers, kept up to date with the data. */
    class DiaryGridFragment : Fragment() {
        private var diaries: RealmResults<Diary>? = null

        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
                inflater.inflate(R.layout.fragment_main_diary_grid, container, false)

        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)
            // Newest first, so the month headers run from the latest month down.
            val results = realm().where(Diary::class.java).findAllSorted("createdAt", Sort.DESCENDING)
            val adapter = GridDiaryAdapter(activity as MainActivity, results)
            // Each change to the diaries makes the adapter recompute, so headers and cells follow
            // edits without a new query.
            results.addChangeListener(RealmChangeListener<RealmResults<Diary>> { adapter.notifyDataChanged() })
            // Kept so onDestroyView can detach the listener.
            diaries = results

            val grid = view.findViewById<RecyclerView>(R.id.rv_main_diary_grid)
            val layoutManager = GridLayoutManager(context, 3)
            layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                // Headers take all three columns, a full row of their own; each thumbnail takes
                // one column.
                override fun getSpanSize(position: Int) = if (adapter.isSubheader(position)) 3 else 1
            }
            grid.layoutManager = layoutManager
            grid.adapter = adapter
        }

        override fun onDestroyView() {
            super.onDestroyView()
            // Stops updates once the view is gone; onViewCreated adds a fresh listener if the view
            // is made again.
            diaries?.removeAllChangeListeners()
        }
    }
}
