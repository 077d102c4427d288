package com.mivovan.eyester;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;

import com.mivovan.prefs.Preference;

import java.util.ArrayList;

// A screen-wide strip of buttons
public class StripPicker extends BasePicker implements Animator.AnimatorListener {
	/**
	 * Index of the child drawn as selected; rebuildItems resets it from the preference value, and
	 * snapTo moves it while dragging.
	 */
	int selectedIndex = 0;
	final int itemSize; // In pixels
	
	// Scrolls the strip when the value is changed from elsewhere
	ValueAnimator scrollAnimator;
	
	public StripPicker(Eyester eyester, Preference preference) {
		super(eyester, preference);
		
		// Every child is a square this many pixels wide, so item i starts at i * itemSize from the
		// first item.
		itemSize = (int)(dpToPx(48) * eyester.getUiScale());
		
		// Animator to scroll the strip to a new value
		scrollAnimator = new ValueAnimator();
		scrollAnimator.setInterpolator(new DecelerateInterpolator());
		scrollAnimator.addUpdateListener(this);
		

		// updateLayout and rebuildItems are called here rather than in the base constructor
		// because they read itemSize and scrollAnimator, which are only set above.
		updateLayout();
		// When a settle ends, onAnimationEnd calls snapTo(0) so the final item is committed to the
		// preference.
		settleAnimator.addListener(this);
		rebuildItems();
		requestLayout();
	}
	
	protected int indexOfValue(String value) {
		for (int i = 0; i < getChildCount(); ++i) {
			if (((ChoiceButton)getChildAt(i)).getRepresentedValue().equals(value)) return i;
		}
		// An unknown value falls back to the first item instead of returning -1.
		return 0;
	}

	@Override
	@SuppressLint("ClickableViewAccessibility")
	protected void rebuildItems() {
		ArrayList<String> items = options.getChoices();
		String currentValue = options.getValue();
		
		removeAllViews();
		for (int i = 0; i < items.size(); ++i) {
			String value = items.get(i);
			// If no choice matches the current value, selectedIndex keeps its old value, which may
			// now be past the end of the new list.
			if (value.equals(currentValue)) selectedIndex = i;
			
			LayoutParams params = new LinearLayout.LayoutParams(itemSize, itemSize);
			params.setMargins(0,0,0,0);
			ChoiceButton child = new ChoiceButton(getContext(),options,value);
			child.setOnTouchListener(this);
			addView(child, params);
		}
		invalidate();
	}
	
	@Override
	public void onPreferenceChanged(Preference preference, int category) {
		// Bit 2 of category marks a value change; the base class also handles bit 4 for a change
		// of choices.
		if ((category & 2) != 0) { // Value animations
			int newIndex = indexOfValue(preference.getValue());
			if (newIndex != selectedIndex) {
				// A value set from elsewhere replaces an unfinished settle, so that settle is
				// cancelled before the scroll starts.
				if (settleAnimator.isRunning()) {
					// Your change has been overridden
					settleAnimator.cancel();
				}
				// Scroll in new direction
				scrollAnimator.setFloatValues(offset + (newIndex- selectedIndex)* itemSize, 0);
				// The scroll starts at the old item's on-screen position relative to the new one
				// and runs to 0. Example: going from item 2 to item 4 with itemSize 96 and offset
				// 0 starts at 192.
				scrollAnimator.setDuration(500);
				scrollAnimator.start();
				// The new index is stored before the animation runs, so each frame measures the
				// animated value against the new item.
				selectedIndex = newIndex;
			}
		}
		super.onPreferenceChanged(preference, category);
	}
	
	@Override
	protected void updateLayout() {
		// What's the center position of the view (what pixel we are filling with the center of a selected item)
		int center = viewWidth/2;
		// Adjust so offset = 0 centers the selected child
		int childCenter = 0;
		int selectedChild = 0;
		for (int i = 0; i < getChildCount(); ++i) {
			ChoiceButton child = ((ChoiceButton)getChildAt(i));
			
			if (i == selectedIndex) {
				// This is the card we are snapping to
				childCenter = itemSize * i + itemSize/2;
				selectedChild = i;
			}
			child.setSelected(i == selectedIndex);
		}
		// During a drag or a settle the ribbon follows the finger offset; otherwise it rests
		// centred on the selected item.
		if (dragging || settleAnimator.isRunning()) {
			// Throw the ribbon center in the right place
			childCenter -= offset; 
		}
		
		// itemOffset is the left edge of item 0. Example: viewWidth 400, itemSize 96, item 2
		// selected, at rest: 200 - 240 = -40.
		int itemOffset = center - (scrollAnimator.isRunning() ? (int)(childCenter-(Float)scrollAnimator.getAnimatedValue()) : childCenter);
		// Position of the first (leftmost) item in the ribbon
		
		// Push padding inward for first/last ribbon positions
		int padLeft = 0;
		int padRight = 0;
		if (itemOffset >= itemSize) padLeft = itemOffset;
		for (int i = 0; i < getChildCount(); ++i) {
			ChoiceButton child = (ChoiceButton)getChildAt(i);
			// Items that cross either edge of the view are hidden, and GONE removes them from the
			// LinearLayout flow.
			if (itemOffset < 0 || itemOffset + itemSize >= viewWidth) child.setVisibility(GONE);
			else {
				child.setVisibility(VISIBLE);
				if (itemOffset < itemSize) {
					// Items in the leftmost itemSize pixels fade toward transparent as they near
					// the edge.
					child.setAlpha(0.8f*itemOffset/itemSize);
					padLeft = itemOffset;
				}
				else if (itemOffset > viewWidth - 2*itemSize) {
					padRight = viewWidth - (itemOffset + itemSize);
					child.setAlpha(0.8f*(float)padRight/(float)itemSize);
				}
				else if (selectedChild == i) {
					child.setAlpha(1f);
				}
				else {
					child.setAlpha(0.8f);
				}
			}
			itemOffset += itemSize;
		}
		// Padding keeps the visible children at their computed x positions, since GONE children
		// take no space.
		setPadding(padLeft, 0, (itemOffset + itemSize >= viewWidth ? padRight : viewWidth-itemOffset), 0);
		invalidate();
	}
	@Override
	protected int getCurrentItem() {return selectedIndex;}
	@Override
	protected int getItemCount() {return getChildCount();}
	@Override
	protected float getItemSize() {return itemSize;}
	
	@Override
	public void onAnimationCancel(Animator animation) {}
	@Override
	public void onAnimationEnd(Animator animation) {snapTo(0);}
	@Override
	public void onAnimationRepeat(Animator animation) {}
	@Override
	public void onAnimationStart(Animator animation) {}
	
	@Override
	public void onAnimationUpdate(ValueAnimator anim) {
		if (anim == scrollAnimator) {
			updateLayout();
		}
		else {
			super.onAnimationUpdate(anim);
		}
	}
	
	@Override
	protected void setCurrentItem(int index) {
		ChoiceButton child = (ChoiceButton)getChildAt(index);
		
		selectedIndex = index;
		// The value is only written back once the settle has finished and the finger is up, so
		// intermediate items during a drag or fling don't change the preference.
		if (settleAnimator.getAnimatedFraction() == 1 && !dragging) {
			options.setValue(child.getRepresentedValue());
		}
	}
	
}
