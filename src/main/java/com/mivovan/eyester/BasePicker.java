/*
 * Base for a horizontal picker whose items are dragged, flung and settled under a finger, with
 * subclasses supplying the items, the current index and the layout. Touch positions are projected
 * onto the strip's axis using the UI rotation preference. A drag sets offset relative to dragBase,
 * and snapTo turns any offset beyond half an item into a change of current item. On release, a
 * drag that stayed under tapSlop also calls performClick, and settleAnimator eases offset toward a
 * whole-item position picked from the fling velocity. While attached to a window it listens to its
 * preference, rebuilding items when the choices change and relaying out when the value changes.
 */
package com.mivovan.eyester;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;

import com.mivovan.prefs.IntPreference;
import com.mivovan.prefs.Preference;
import com.mivovan.prefs.PreferenceListener;

public abstract class BasePicker extends LinearLayout implements ValueAnimator.AnimatorUpdateListener,View.OnTouchListener, PreferenceListener {
	protected Preference options;

	// Values for use between touch events
	protected float touchStart;
	/**
	 * Speed in px per second measured between the last two move events; reset to zero on
	 * ACTION_DOWN.
	 */
	protected float velocity;
	protected float maxDrag; // Largest scroll displacement from start of drag
	long lastTouchTime;
	float lastTouch;
	
	/**
	 * Pixel displacement from the current item's rest position; during a drag it equals x -
	 * dragBase.
	 */
	protected float offset = 0;
	/**
	 * Settle animator value seen at the previous update, so each update adds only the change since
	 * then.
	 */
	float lastAnimValue;
	
	protected IntPreference rotation;
	protected boolean dragging = false;
	protected Eyester eyester;
	protected int viewWidth = 0;

	protected final float tapSlop = 10; // Distance (in px) before we consider this a drag that will not trigger a menu item;
	final float settleFactor = 0.5f;
	final float flingFactor = 0.15f; // Fraction of velocity (in px/sec) that will determine the intercept of the return animation
	
	ValueAnimator settleAnimator;
	
	abstract void rebuildItems();
	

	@SuppressLint("ClickableViewAccessibility")
	public BasePicker(Eyester eyester, Preference preference) {
		super(eyester);

		this.eyester = eyester;
		options = preference;

		// Animator to settle the dial back to the nearest item after a fling;
		settleAnimator = new ValueAnimator();
		settleAnimator.setInterpolator(new DecelerateInterpolator());
		settleAnimator.addUpdateListener(this);
		
		rotation = (IntPreference)eyester.getRegistry().getPreference("display_uiRotation");
		setOrientation(LinearLayout.HORIZONTAL);
		setOnTouchListener(this);
	}
	
	/**
	 * Integer arithmetic on the screen density, e.g. 48 dp at 480 dpi gives 480*48/160 = 144 px.
	 */
	public int dpToPx(int dp) {
		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		int px = displayMetrics.densityDpi * dp / DisplayMetrics.DENSITY_DEFAULT;
		return px;
	}
	
	abstract void updateLayout();
	
	/**
	 * Example with itemSize 100, item 2 of 5 and offset -160: the first loop moves to item 3 with
	 * offset -60, then to item 4 with offset 40. dragBase shifts by the same amounts, so x -
	 * dragBase still equals offset. At the first or last item an overshoot is dropped by resetting
	 * dragBase to position and offset to 0.
	 */
	protected void snapTo(float position) {
		int item = getCurrentItem();
		float itemSize = getItemSize();
		int count = getItemCount();
		
		if (Math.abs(offset) > maxDrag) maxDrag = Math.abs(offset);
		// Move to new item if past halfway snap point
		if (Math.abs(offset) > itemSize/2) {
			while (offset < -itemSize/2 && item < count - 1) {
				offset += itemSize;
				dragBase -= itemSize;
				++item;
			}
			while (offset > itemSize/2 && item > 0) {
				offset -= itemSize;
				dragBase += itemSize;
				--item;
			}
		}
		setCurrentItem(item);
		if ((item == 0 && offset > 0) || (item == count-1 && offset < 0)) {
			dragBase = position;
			offset = 0;
		}
		updateLayout();
	}
	
	@Override
	public void onPreferenceChanged(Preference options, int category) {
		if ((category & 4) != 0) { // Choices changed
			rebuildItems();
		}
		else if ((category & 2) != 0) { // Value changed
			updateLayout();
		}
	}
	
	public void attach() {
		options.addListener(this);
		rebuildItems();
	}
	
	public void detach() {
		options.removeListener(this);
	}
	
	abstract int getCurrentItem();
	abstract int getItemCount();
	abstract float getItemSize();
	
	@Override
	public void onAnimationUpdate(ValueAnimator anim) {
		// Only the change since the last frame is added, because snapTo may have shifted offset by
		// whole items in between.
		float value = (Float)anim.getAnimatedValue();
		offset += value - lastAnimValue;
		lastAnimValue = value;
		snapTo(0);
	}
	
	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		attach();
		updateLayout();
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		detach();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The width is stored before updateLayout so the layout uses the newly measured width.
		viewWidth = MeasureSpec.getSize(widthMeasureSpec);
		updateLayout();
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
	@Override
	protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
		super.onSizeChanged(width, height, oldWidth, oldHeight);
		updateLayout();
	}

	float dragBase; // Just before drag started
	
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		boolean didTouch = false;
		int currentItem = getCurrentItem();
		// Projects the raw touch onto the strip axis for the rotation in quarter turns: 0 uses
		// rawX, 1 rawY, 2 -rawX and 3 -rawY.
		float x = event.getRawX() * (float)Math.cos(rotation.getCurrent() * Math.PI/2) + event.getRawY() * (float)Math.sin(rotation.getCurrent() * Math.PI / 2);
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			dragging = true;
			if (settleAnimator.isRunning()) {
				// Grab a settling ring
				settleAnimator.cancel();
			}
			else {
				// Have clean offset start
				offset = 0;
			}
			// Record start of drag; a kept offset stays part of it
			touchStart = x;
			dragBase = x - offset;
			lastTouch = touchStart;
			lastTouchTime = event.getEventTime();
			maxDrag = 0;
			
			velocity = 0;
			// Stops parent views from taking over the gesture.
			requestDisallowInterceptTouchEvent(true);
			didTouch = true;
			break;
		case MotionEvent.ACTION_UP:
			dragging = false;
			// Should we open a menu option?
			if (maxDrag < tapSlop) {
				view.performClick();
			}

			updateLayout();

			// Calculate fling point and animate there

			float destination = -(currentItem - Math.round((velocity*flingFactor + offset)/getItemSize()) - currentItem) * getItemSize() - offset;
			lastAnimValue = 0;
			settleAnimator.setFloatValues(0, destination);
			settleAnimator.setDuration(500);
			settleAnimator.start();
			didTouch = true;
			break;
		case MotionEvent.ACTION_MOVE:
			offset = x - dragBase;

			// Update velocity measurement
			if (event.getEventTime() != lastTouchTime) {
				velocity = (x - lastTouch) *1000 / (event.getEventTime() - lastTouchTime);
			}
			else {
				velocity = 0;
			}
			lastTouch = x;
			lastTouchTime = event.getEventTime();
			
			snapTo(x);
			didTouch = true;
			break;
		// A cancelled gesture starts no settle animation and leaves offset as it was.
		case MotionEvent.ACTION_CANCEL:
			dragging = false;
			didTouch = true;
			break;
		}
		return didTouch;
	}
	
	abstract void setCurrentItem(int hint);
}
