package com.mivovan.eyester;

import android.widget.LinearLayout;

import com.mivovan.prefs.FloatPreference;

public class FloatWheel extends BasePicker {
	RangeFilterSlider wheel;
	FloatPreference slider;
	float stepSize;
	
	/**
	 * The wheel is split into this fixed number of steps, 131072, across the preference's range.
	 */
	final int fixedItemCount = 0x20000;
	
	public FloatWheel(Eyester parentActivity, FloatPreference slider) {
		super(parentActivity, slider);
		
		this.slider = slider;
		
        wheel = new RangeFilterSlider(parentActivity, slider);
        wheel.setOnTouchListener(this);
        
        // For example a range of 0 to 2 gives a step of 2 / 131072.
        stepSize = (slider.getMax() - slider.getMin()) / (float)fixedItemCount;
        
        addView(wheel, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(80)));
	}

	@Override
	void updateLayout() {
    	wheel.setAdditionalOffset(offset);
    	wheel.invalidate();
	}
	
	@Override
	int getItemCount() {
		return fixedItemCount;
	}
	
	@Override
	float getItemSize() {
		return (float)viewWidth / (float)fixedItemCount;
	}
	
	@Override
	int getCurrentItem() {
		// Item indexes are counted from the minimum.
		return Math.round((slider.getCurrent() - slider.getMin()) / stepSize);
	}
	
	@Override
	void setCurrentItem(int item) {
		slider.setCurrent(slider.getMin() + item * stepSize);
	}

	@Override
	void rebuildItems() {
	}
}
