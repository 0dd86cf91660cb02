package com.normelor.paletto

import com.normelor.paletto.util.IabHelper
import com.normelor.paletto.util.IabResult
import com.normelor.paletto.util.Inventory

/**
 * Inventory query of the search screen: a failure runs task (the failed-payment dialog); success shows
 * the list's signature for the same products DetailActivity checks.
 */
class InventoryListener(private val listener: SearchResultActivityOnCreateListener,
                        private val task: () -> Unit) : IabHelper.QueryInventoryFinishedListener {

    override fun onQueryInventoryFinished(result: IabResult, inventory: Inventory?) {
        // A failure runs task and leaves the signature as it was.
        if (!result.isSuccess) {
            task()
            return
        }

        val activity = listener.activity
        // A successful query may still bring no inventory. signatureUnlocked then decides on the
        // ad flag alone.
        if (signatureUnlocked(activity, inventory)) {
            activity.adapter.signatureVisible = true
            activity.adapter.notifyDataSetChanged()
        }
    }
}
