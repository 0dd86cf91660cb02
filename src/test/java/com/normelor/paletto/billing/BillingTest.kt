/*
 * Tests of what purchases change: ads in the main list, the signature in the list and detail
 * screens, and the dialogs shown when the store cannot be used. Purchases and store state go
 * through StoreBillingStandIn before any activity is built. A purchase broadcast covers a change
 * on a list that is already open.
 */
package com.normelor.paletto.billing

import android.content.Intent
import android.os.Looper
import android.widget.TextView
import com.android.vending.billing.StoreBillingStandIn
import com.normelor.paletto.DetailActivity
import com.normelor.paletto.MainActivity
import com.normelor.paletto.R
import com.normelor.paletto.SearchResultActivity
import com.normelor.paletto.constant.ProductIds
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class BillingTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun main() = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private fun detail() = Robolectric.buildActivity(DetailActivity::class.java).setup().get()
    /**
     * Title of the latest dialog, or null when none has been shown in this test.
     */
    private fun dialogTitle() = ShadowDialog.getLatestDialog()?.findViewById<TextView>(R.id.title)?.text?.toString()

    @Test
    fun unpaidShowsAdsAndNoSignature() {
        val main = main()
        assertNotNull(main.adapterDiary.adView)
        assertFalse(main.adapterDiary.signatureShown)

        assertFalse(detail().signatureVisible)
        // An unpaid detail screen opens no dialog, unlike the unavailable store below.
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun proKitHidesAdsAndShowsSignature() {
        StoreBillingStandIn.givePurchase(app, ProductIds.PALETTO_PRO_KIT)

        val main = main()
        assertNull(main.adapterDiary.adView)
        assertTrue(main.adapterDiary.signatureShown)
        assertTrue(detail().signatureVisible)
    }

    @Test
    fun removeAdBroadcastHidesAdsOnTheOpenList() {
        val main = main()
        // REMOVE_AD hides the ads but leaves the signature off, unlike PALETTO_PRO_KIT above.
        main.sendBroadcast(Intent(ProductIds.ACTION_PURCHASED).putExtra(ProductIds.EXTRA_PRODUCT_ID, ProductIds.REMOVE_AD))
        // The broadcast is delivered through the main looper, so it is idled before the check.
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(main.adapterDiary.adView)
        assertFalse(main.adapterDiary.signatureShown)
    }

    @Test
    fun unavailableStoreShowsTheFailureDialogs() {
        StoreBillingStandIn.setUnavailable(app)

        detail()
        assertEquals(app.getString(R.string.dialog_title_kits_loading_failed), dialogTitle())

        // The search screen is started with ACTION_SEARCH and a query extra; it shows the
        // payment-failure title rather than the detail screen's one.
        Robolectric.buildActivity(SearchResultActivity::class.java,
                Intent(Intent.ACTION_SEARCH).putExtra("query", "x")).setup()
        assertEquals(app.getString(R.string.failed_payment_title), dialogTitle())
    }
}
