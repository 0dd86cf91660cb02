/*
 * Packages showing the payment-failed dialog on the listener's activity as a no-argument function,
 * so callers can keep it and run it later.
 */
package com.normelor.paletto

import com.normelor.paletto.util.DiaryDialog

class ShowFailedDialog(private val listener: SearchResultActivityOnCreateListener) : () -> Unit {

    override fun invoke() {
        DiaryDialog.Builder(listener.activity)
                .setTitle(R.string.failed_payment_title)
                .setMessage(R.string.failed_payment_message)
                .setPositiveButton(android.R.string.ok, null)
                .create().show()
    }
}
