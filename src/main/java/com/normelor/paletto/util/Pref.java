/*
 * Reads and writes settings in the default shared preferences, choosing the typed getter or setter
 * from the key's prefix and treating any other key as a string. Every write is committed at once.
 */
package com.normelor.paletto.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * App settings in the default shared preferences. The key names its type:
 * pref_key_str_*, pref_key_bool_*, pref_key_int_*, pref_key_long_*.
 */
public class Pref {

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    public static Object load(Context context, String key, Object defaultValue) {
        SharedPreferences prefs = prefs(context);
        // The default is returned only for a missing key; a stored value of another type makes the
        // typed getter throw ClassCastException.
        if (!prefs.contains(key)) {
            return defaultValue;
        }
        if (key.startsWith("pref_key_bool_")) {
            return prefs.getBoolean(key, false);
        } else if (key.startsWith("pref_key_int_")) {
            return prefs.getInt(key, 0);
        } else if (key.startsWith("pref_key_long_")) {
            return prefs.getLong(key, 0L);
        }
        return prefs.getString(key, null);
    }

    public static void save(Context context, String key, Object value) {
        SharedPreferences.Editor editor = prefs(context).edit();
        if (key.startsWith("pref_key_bool_")) {
            editor.putBoolean(key, (Boolean) value);
        } else if (key.startsWith("pref_key_int_")) {
            // Any Number is accepted: a Long saved under an int key is cut down by intValue.
            editor.putInt(key, ((Number) value).intValue());
        } else if (key.startsWith("pref_key_long_")) {
            editor.putLong(key, ((Number) value).longValue());
        } else {
            // Other values are stored as their toString; a null string removes the key, as
            // SharedPreferences treats it.
            editor.putString(key, value == null ? null : value.toString());
        }
        // commit writes synchronously, and its success result is ignored.
        editor.commit();
    }

    public static void remove(Context context, String key) {
        prefs(context).edit().remove(key).commit();
    }

    /**
     * Whether the kits were unlocked by watching an ad; the flag is kept under its own key.
     */
    public static boolean checkPalettoKitUsableWhenSawAd(Context context) {
        // The Boolean cast holds because the bool prefix makes load return getBoolean, or the
        // false default when the key is unset.
        return (Boolean) load(context, "pref_key_bool_paletto_kit_usable_when_saw_ad", false);
    }
}
