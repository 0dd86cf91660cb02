package com.normelor.paletto

import com.normelor.paletto.constant.ProductIds
import com.normelor.paletto.util.IabHelper
import com.normelor.paletto.util.IabResult
import com.normelor.paletto.util.Inventory
import com.normelor.paletto.util.Pref

/**
 * Inventory query of the search screen: a failure runs task (the failed-payment dialog); success shows
 * the list's signature for the same products DetailActivity checks.
 */
class InventoryListener(private val listener: SearchResultActivityOnCreateListener,
                        private val task: () -> Unit) : IabHelper.QueryInventoryFinishedListener {

    override fun onQueryInventoryFinished(result: IabResult, inventory: Inventory?) {
        if (!result.isSuccess) {
            task()
            return
        }

        val activity = listener.activity
        if (Pref.checkPalettoKitUsableWhenSawAd(activity)
                || null != inventory?.getPurchase(ProductIds.PALETTO_PRO_KIT)
                || null != inventory?.getPurchase(ProductIds.PALETTO_BASIC_KIT)
                || null != inventory?.getPurchase(ProductIds.CHANGE_MY_SIGNATURE)) {
            activity.adapter.signatureVisible = true
            activity.adapter.notifyDataSetChanged()
        }
    }
}
