package com.mivovan.eyester;

import android.content.Context;

import com.mivovan.prefs.IntPreference;

/**
 * Value indicator whose range and current value come from an int preference, read as floats.
 */
public class FilterSlider extends ValueIndicatorView {
    IntPreference filter;

    public FilterSlider(Context context, IntPreference filter) {
        super(context);
        this.filter = filter;
    }

    @Override
    float getMinValue() {
        return filter.getMin();
    }

    @Override
    float getMaxValue() {
        return filter.getMax();
    }

    @Override
    float getValue() {
        return filter.getCurrent();
    }
}
