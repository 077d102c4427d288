/*
 * Maps a float preference onto a picker with a fixed count of evenly spaced items. The base
 * picker's integer item positions become values between the preference's minimum and maximum, and
 * a range slider is redrawn with the current scroll offset.
 */
package com.mivovan.eyester;

import android.widget.LinearLayout;

import com.mivovan.prefs.FloatPreference;

public class FloatWheel extends BasePicker {
	RangeFilterSlider indicator;
	FloatPreference preference;
	float stepSize;
	
	final int fixedItemCount = 0x20000;
	
	public FloatWheel(Eyester parentActivity, FloatPreference preference) {
		super(parentActivity, preference);
		
		this.preference = preference;
		
        indicator = new RangeFilterSlider(parentActivity, preference);
        indicator.setOnTouchListener(this);
        
        // Example: with minimum 0 and maximum 1, each step is 1/131072, so item 65536 sets 0.5,
        // and getCurrentItem rounds it back to 65536.
        stepSize = (preference.getMax() - preference.getMin()) / (float)fixedItemCount;
        
        addView(indicator, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(80)));
	}

	@Override
	void updateLayout() {
    	indicator.setAdditionalOffset(offset);
    	indicator.invalidate();
	}
	
	@Override
	int getItemCount() {
		return fixedItemCount;
	}
	
	/**
	 * All items share the view width, so the whole range spans exactly one view width.
	 */
	@Override
	float getItemSize() {
		return (float)viewWidth / (float)fixedItemCount;
	}
	
	@Override
	int getCurrentItem() {
		// Item indexes are counted from the minimum.
		return Math.round((preference.getCurrent() - preference.getMin()) / stepSize);
	}
	
	@Override
	void setCurrentItem(int item) {
		preference.setCurrent(preference.getMin() + item * stepSize);
	}

	@Override
	void rebuildItems() {
	}
}
