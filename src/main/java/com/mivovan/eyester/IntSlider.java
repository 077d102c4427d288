/*
 * Maps an IntPreference's whole range onto BasePicker's zero-based item indices, where item i
 * stands for the value min + i, and shows it through a FilterSlider. The slider takes the picker's
 * touch events and, on each updateLayout, the picker's current drag offset.
 */
package com.mivovan.eyester;

import android.widget.LinearLayout;

import com.mivovan.prefs.IntPreference;

/**
 * Picker over the whole values of an int preference, drawn by a FilterSlider.
 */
public class IntSlider extends BasePicker {
	FilterSlider indicator;
	IntPreference preference;

	public IntSlider(Eyester parentActivity, IntPreference preference) {
		super(parentActivity, preference);

		this.preference = preference;

		indicator = new FilterSlider(parentActivity, preference);
		indicator.setOnTouchListener(this);

		addView(indicator, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(80)));
	}

	@Override
	void updateLayout() {
		indicator.setAdditionalOffset(offset);
		indicator.invalidate();
	}

	@Override
	int getItemCount() {
		// Both ends count: min 1 and max 5 give 5 items, indices 0 to 4.
		return preference.getMax() - preference.getMin() + 1;
	}

	@Override
	float getItemSize() {
		// FilterSlider draws one value every width / (max - min) pixels.
		return (float)viewWidth / (float)(preference.getMax() - preference.getMin());
	}

	@Override
	int getCurrentItem() {
		return preference.getCurrent() - preference.getMin();
	}

	@Override
	void setCurrentItem(int item) {
		// Inverse of getCurrentItem: with min 1, item 3 stores the value 4.
		preference.setCurrent(item + preference.getMin());
	}

	@Override
	void rebuildItems() {
	}
}
