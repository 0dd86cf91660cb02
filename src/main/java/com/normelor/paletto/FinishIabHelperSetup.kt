package com.normelor.paletto

import android.content.Context
import com.normelor.paletto.constant.ProductIds
import com.normelor.paletto.util.IabHelper
import com.normelor.paletto.util.IabResult
import com.normelor.paletto.util.Inventory
import com.normelor.paletto.util.Pref

/**
 * After billing setup, reads the owned products: the ad-free products hide the list's ads, the kits and
 * the signature product (or the kits unlocked by an ad) show the signature, as MainActivity's receiver
 * does for a purchase broadcast.
 */
fun finishIabHelperSetup(main: MainActivity, iabHelper: IabHelper) {
    iabHelper.queryInventoryAsync(object : IabHelper.QueryInventoryFinishedListener {
        override fun onQueryInventoryFinished(result: IabResult, inventory: Inventory?) {
            // The answer comes back asynchronously. A failed query, a missing inventory or an
            // activity that is already closing leaves the ads and the signature as they are.
            if (!result.isSuccess || inventory == null || main.isFinishing) {
                return
            }

            val proKit = inventory.getPurchase(ProductIds.PALETTO_PRO_KIT) != null
            // Both the pro kit and the remove-ad product hide the ads. The basic kit or the
            // signature product alone do not.
            if (proKit || inventory.getPurchase(ProductIds.REMOVE_AD) != null) {
                main.adapterDiary.hideAd()
            }

            // This only ever turns the signature on. Nothing here hides it again.
            if (signatureUnlocked(main, inventory)) {
                main.adapterDiary.setSignatureVisible(true)
            }
        }
    })
}

/**
 * The kits, the signature product or the kits unlocked by an ad show the diary's signature (the
 * products DetailActivity checks).
 */
fun signatureUnlocked(context: Context, inventory: Inventory?): Boolean =
        Pref.checkPalettoKitUsableWhenSawAd(context)
                || null != inventory?.getPurchase(ProductIds.PALETTO_PRO_KIT)
                || null != inventory?.getPurchase(ProductIds.PALETTO_BASIC_KIT)
                || null != inventory?.getPurchase(ProductIds.CHANGE_MY_SIGNATURE)
