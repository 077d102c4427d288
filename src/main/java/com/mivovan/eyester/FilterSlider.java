/*
 * Adapts an integer preference to the value indicator view, reading its minimum, maximum and
 * current value afresh on every call and widening each to float.
 */
package com.mivovan.eyester;

import android.content.Context;

import com.mivovan.prefs.IntPreference;

public class FilterSlider extends ValueIndicatorView {
    IntPreference preference;

    public FilterSlider(Context context, IntPreference preference) {
        super(context);
        this.preference = preference;
    }

    @Override
    float getMinValue() {
        return preference.getMin();
    }

    @Override
    float getMaxValue() {
        return preference.getMax();
    }

    @Override
    float getValue() {
        return preference.getCurrent();
    }
}
