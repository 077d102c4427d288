package com.mivovan.eyester;

import android.widget.LinearLayout;

import com.mivovan.prefs.IntPreference;

/**
 * Picker over the whole values of an int preference, drawn by a FilterSlider.
 */
public class IntSlider extends BasePicker {
	FilterSlider wheel;
	IntPreference slider;

	public IntSlider(Eyester parentActivity, IntPreference slider) {
		super(parentActivity, slider);

		this.slider = slider;

		wheel = new FilterSlider(parentActivity, slider);
		wheel.setOnTouchListener(this);

		addView(wheel, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(80)));
	}

	@Override
	void updateLayout() {
		wheel.setAdditionalOffset(offset);
		wheel.invalidate();
	}

	@Override
	int getItemCount() {
		return slider.getMax() - slider.getMin() + 1;
	}

	@Override
	float getItemSize() {
		// FilterSlider draws one value every width / (max - min) pixels.
		return (float)viewWidth / (float)(slider.getMax() - slider.getMin());
	}

	@Override
	int getCurrentItem() {
		return slider.getCurrent() - slider.getMin();
	}

	@Override
	void setCurrentItem(int item) {
		slider.setCurrent(item + slider.getMin());
	}

	@Override
	void rebuildItems() {
	}
}
