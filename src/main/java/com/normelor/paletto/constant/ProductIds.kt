/*
 * Fixed product id strings for the kits, each customization feature and ad removal, plus two more
 * strings named for an extra key and a purchase action.
 */
package com.normelor.paletto.constant

object ProductIds{
    val PALETTO_BASIC_KIT = "paletto_basic_kit"
    val PALETTO_PRO_KIT = "paletto_pro_kit"
    val CHANGE_BACKGROUND_BRIGHTNESS = "change_background_brightness"
    val CHANGE_MY_SIGNATURE = "change_my_signature"
    val CHANGE_DATE_FORMAT = "change_date_format"
    val CHANGE_FONT_SIZE = "change_font_size"
    val REMOVE_AD = "remove_ad"

    val EXTRA_PRODUCT_ID = "paletto_item_product_id"
    val ACTION_PURCHASED = "paletto_item_purchased"

    private val CUSTOMIZE_FEATURES = arrayOf(
            CHANGE_BACKGROUND_BRIGHTNESS,
            CHANGE_MY_SIGNATURE,
            CHANGE_DATE_FORMAT,
            CHANGE_FONT_SIZE)

    /**
     * Built anew on each read, so callers can change the returned list freely; it holds seven ids,
     * pro kit first, then basic kit, the four customize features and remove_ad, and leaves out the
     * extra and action strings.
     */
    val all: ArrayList<String>
        get(){
            val list = arrayListOf<String>()
            list.add(PALETTO_PRO_KIT)
            list.add(PALETTO_BASIC_KIT)
            list.add(CHANGE_BACKGROUND_BRIGHTNESS)
            list.add(CHANGE_MY_SIGNATURE)
            list.add(CHANGE_DATE_FORMAT)
            list.add(CHANGE_FONT_SIZE)
            list.add(REMOVE_AD)
            return list
        }
}
