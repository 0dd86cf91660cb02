/*
 * Reads the search word from the intent and runs an async Realm query over diary content and tag
 * names. The query's change listener drives both the empty-state text and the ResultAdapter
 * refreshes. Billing setup starts last in onCreate, and its listener can later switch on the
 * adapter's signatureVisible. Each row opens DetailActivity with the same word and the diary's id.
 */
package com.normelor.paletto

import android.app.SearchManager
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.normelor.paletto.core.DIARY_ID
import com.normelor.paletto.core.SEARCH_QUERY
import com.normelor.paletto.core.realm
import com.normelor.paletto.model.Diary
import com.normelor.paletto.util.IabHelper
import io.realm.RealmChangeListener
import io.realm.RealmResults
import io.realm.Sort
import java.text.DateFormat
import java.util.Date

/**
 * Diaries whose content or tag names contain the searched word, newest first (the query
 * DetailActivity.loadDiaries makes); a tap opens the detail limited to the same word.
 */
class SearchResultActivity : AppCompatActivity() {

    lateinit var iabHelper: IabHelper
    val adapter = ResultAdapter()
    private lateinit var query: String
    private lateinit var results: RealmResults<Diary>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search_result)

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        query = intent.getStringExtra(SearchManager.QUERY) ?: ""
        supportActionBar?.title = query
        FL.searchKeyword(query)

        val list = findViewById<RecyclerView>(R.id.rv_search_result)
        list.layoutManager = LinearLayoutManager(this)
        list.adapter = adapter

        val empty = findViewById<TextView>(R.id.search_empty)
        empty.text = getString(R.string.search_no_result, query)

        // findAllSortedAsync returns at once with results that are not loaded yet, so the list
        // stays empty until the listener below first fires.
        results = realm().where(Diary::class.java)
                .contains("content", query)
                .or()
                .contains("tags.name", query)
                .findAllSortedAsync("createdAt", Sort.DESCENDING)
        // Fires on the first load and again on each later change to the results, so the empty text
        // and the rows stay in step with the data.
        results.addChangeListener(RealmChangeListener<RealmResults<Diary>> {
            empty.visibility = if (it.isEmpty()) View.VISIBLE else View.GONE
            adapter.notifyDataSetChanged()
        })

        iabHelper = IabHelper(this)
        iabHelper.startSetup(SearchResultActivityOnCreateListener(this))
    }

    override fun onDestroy() {
        super.onDestroy()
        // Removing the listener stops the results from calling back into this destroyed screen's
        // views.
        results.removeAllChangeListeners()
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if (item?.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    inner class ResultAdapter : RecyclerView.Adapter<ResultAdapter.Holder>() {
        /**
         * Set by InventoryListener when billing reports an unlocked product. Rows bound after that
         * show the signature.
         */
        var signatureVisible = false

        inner class Holder(view: View) : RecyclerView.ViewHolder(view) {
            val date = view.findViewById<TextView>(R.id.search_item_date)
            val content = view.findViewById<TextView>(R.id.search_item_content)
            val signature = view.findViewById<TextView>(R.id.search_item_signature)
        }

        /**
         * results is assigned after the adapter is attached to the list, so this check keeps an
         * early layout pass from reading the uninitialised property.
         */
        override fun getItemCount(): Int = if (::results.isInitialized) results.size else 0

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
                Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_search_result, parent, false))

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val diary = results[position]!!
            holder.date.text = DateFormat.getDateInstance(DateFormat.MEDIUM).format(Date(diary.createdAt))
            holder.content.text = diary.content
            // A diary without a signature shows the app name instead.
            holder.signature.text = diary.signature ?: getString(R.string.app_name)
            holder.signature.visibility = if (signatureVisible) View.VISIBLE else View.GONE
            // Each bind installs a new listener for the row's current diary, so a recycled view
            // never opens the diary it showed before.
            holder.itemView.setOnClickListener {
                val intent = Intent(this@SearchResultActivity, DetailActivity::class.java)
                intent.putExtra(SEARCH_QUERY, query)
                intent.putExtra(DIARY_ID, diary.id)
                startActivity(intent)
            }
        }
    }
}
