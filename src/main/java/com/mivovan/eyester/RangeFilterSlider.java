package com.mivovan.eyester;

import android.content.Context;

import com.mivovan.prefs.FloatPreference;

/**
 * Adapts a float preference to the value indicator view, passing its minimum, maximum and current
 * value straight through. Nothing is cached, so each call reads the preference.
 */
public class RangeFilterSlider extends ValueIndicatorView {
    FloatPreference preference;

    public RangeFilterSlider(Context context, FloatPreference preference) {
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
