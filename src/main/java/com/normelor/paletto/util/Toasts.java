package com.normelor.paletto.util;

import android.content.Context;
import android.widget.Toast;

/**
 * Toasts shown one at a time: a new one cancels the one still on screen.
 */
public class Toasts {
    private static Toast current;

    public static Toast makeText(Context context, int resId, int duration) {
        return makeText(context, context.getString(resId), duration);
    }

    public static Toast makeText(Context context, CharSequence text, int duration) {
        // Only the last toast made is tracked, so only that one can be cancelled.
        if (current != null) {
            current.cancel();
        }
        // The application context keeps the static field from holding an activity.
        current = Toast.makeText(context.getApplicationContext(), text, duration);
        return current;
    }
}
