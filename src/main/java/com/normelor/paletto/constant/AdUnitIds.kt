/*
 * Holds the ad unit identifier strings for banner, interstitial and native ads.
 */
package com.normelor.paletto.constant

object AdUnitIds{
    val BANNER = "YOUR_BANNER_AD_UNIT_ID"
    val INTERSTITIAL = "YOUR_INTERSTITIAL_AD_UNIT_ID"
    private val NATIVE = "YOUR_NATIVE_AD_UNIT_ID"
}
