/*
 * Wraps FlurryAgent logging behind named methods, each sending a fixed event name with optional
 * string parameters.
 */
package com.normelor.paletto

import com.flurry.android.FlurryAgent

object FL {

    fun view(name: String) {
        FlurryAgent.logEvent("View_$name")
        FlurryAgent.onPageView()
    }

    fun reminderCount(count: String) {
        FlurryAgent.logEvent("ReminderCount", mapOf("Count" to count))
    }

    /**
     * days holds one flag per weekday, with index 0 for Sunday, and must have at most seven
     * entries to fit dayNames. Only flags equal to 1 are sent. For example, [0,1,0,1,0,0,0] with
     * "07" and "30" sends MON=ON, WED=ON, hour24=07 and minute=30.
     */
    fun reminderCreated(days: ByteArray, hour24: String, minute: String) {
        val params = hashMapOf<String, String>()
        val dayNames = arrayOf("SUN", "MON", "TUE", "WED", "THU", "FRI", "SAT")
        var index = 0

        days.forEach {
            if (it.toInt() == 1) {
                params[dayNames[index]] = "ON"
            }
            index++
        }
        params["hour24"] = hour24
        params["minute"] = minute

        FlurryAgent.logEvent("ReminderCreated", params)
    }

    fun searchKeyword(keyword: String) {
        FlurryAgent.logEvent("Search", mapOf("Keyword" to keyword))
    }

    enum class AppSharedOption { Facebook, Email, SMS }
    fun appShared(option: AppSharedOption) {
        // The event name comes from the enum constant, so Email logs Share_App_Email.
        FlurryAgent.logEvent("Share_App_${option.name}")
    }

    fun tagged(tag: String) {
        FlurryAgent.logEvent("Tag", mapOf("Name" to tag))
    }

    fun diaryShared() {
        FlurryAgent.logEvent("Share_Diary")
    }
}
