package com.normelor.paletto.util;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The reminder dialog's picker: the framework's NumberPicker under the app's package.
 */
public class NumberPicker extends android.widget.NumberPicker {
    public NumberPicker(Context context) {
        // For creating the picker in code; the two-argument constructor is the one used when it is
        // inflated from a layout.
        super(context);
    }

    public NumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The framework's listener, named through this class: Kotlin does not reach a supertype's nested
     * interface through a subclass (ReminderActivity writes NumberPicker.OnValueChangeListener { ... }).
     */
    public interface OnValueChangeListener extends android.widget.NumberPicker.OnValueChangeListener {
    }
}
