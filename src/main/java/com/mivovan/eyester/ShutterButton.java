package com.mivovan.eyester;

import android.view.MotionEvent;
import android.view.View;

import com.mivovan.prefs.BooleanPreference;
import com.mivovan.prefs.ListPreference;
import com.mivovan.prefs.Preference;
import com.mivovan.prefs.PreferenceListener;

/**
 * Takes a photo with a filter that may be used, and offers to buy a locked one. Holding it down
 * requests a focus lock.
 */
public class ShutterButton extends FilterButton implements PurchaseListener, PreferenceListener, View.OnTouchListener {
	ListPreference currentFilter;
	BooleanPreference focusLockRequest;
	PurchaseManager purchaseManager = null;

	public ShutterButton(Eyester activity, int size, ListPreference currentFilter) {
		super(activity, "shutter", size);
		this.currentFilter = currentFilter;
		// Registered so that a change of filter can swap between the shutter and purchase icons.
		currentFilter.addListener(this);
		focusLockRequest = (BooleanPreference)activity.getRegistry().getPreference("camera_focusLockRequest");
		setOnTouchListener(this);
	}

	public void setPurchaseManager(PurchaseManager purchaseManager) {
		this.purchaseManager = purchaseManager;
		if (purchaseManager != null)
			purchaseManager.addListener(this);
		// Without a manager the shutter icon is shown, because no purchase state can be read.
		refreshIcon();
	}

	/** Included (0) and purchased (2) filters may be used. */
	private boolean mayUse(String filter) {
		// Needs a manager, and both callers check for null first.
		int state = purchaseManager.getPurchaseState(filter);
		return state == 0 || state == 2;
	}

	private void refreshIcon() {
		if (purchaseManager == null || mayUse(currentFilter.getSelected()))
			setDrawable("shutter");
		else
			setDrawable("purchase");
	}

	@Override
	public void onPurchaseUpdate() {
		refreshIcon();
	}

	@Override
	public void onPreferenceChanged(Preference p, int flags) {
		if ((flags & 2) != 0)
			refreshIcon();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// The focus lock is held while the button is down; the click still follows.
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				focusLockRequest.setChecked(true);
				break;
			case MotionEvent.ACTION_UP:
			// A cancelled gesture releases the lock too.
			case MotionEvent.ACTION_CANCEL:
				focusLockRequest.setChecked(false);
				break;
		}
		// Returning false lets the touch go on to normal click handling.
		return false;
	}

	@Override
	public void onClick(View v) {
		// Without a manager, a click does nothing, not even a capture.
		if (purchaseManager == null)
			return;
		String filter = currentFilter.getSelected();
		if (mayUse(filter))
			activity.getCaptureController().capture();
		else
			purchaseManager.purchase(filter);
	}
}
