package com.mivovan.eyester;

import android.content.Context;

import com.mivovan.prefs.FloatPreference;

/**
 * Value indicator whose range and current value come from a float preference.
 */
public class RangeFilterSlider extends ValueIndicatorView {
    FloatPreference rangeFilter;

    public RangeFilterSlider(Context context, FloatPreference rf) {
        super(context);
        rangeFilter = rf;
    }

    @Override
    float getMinValue() {
        return rangeFilter.getMin();
    }

    @Override
    float getMaxValue() {
        return rangeFilter.getMax();
    }

    @Override
    float getValue() {
        return rangeFilter.getCurrent();
    }
}
