/*
 * Reacts to billing setup finishing: success starts an async inventory query through
 * InventoryListener, and failure shows the payment-failed dialog at once.
 */
package com.normelor.paletto

import com.normelor.paletto.util.IabHelper
import com.normelor.paletto.util.IabResult

class SearchResultActivityOnCreateListener(val activity: SearchResultActivity) : IabHelper.OnIabSetupFinishedListener {

    override fun onIabSetupFinished(result: IabResult) {
        // Built before branching so the same task also goes to InventoryListener.
        val task = ShowFailedDialog(this)

        if (result.isSuccess) {
            activity.iabHelper
                    .queryInventoryAsync(InventoryListener(this, task))
        } else {
            task()
        }
    }
}
