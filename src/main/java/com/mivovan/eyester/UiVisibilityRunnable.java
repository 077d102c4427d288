/*
 * Applies the activity's stored system UI visibility flags to its window's decor view.
 */
package com.mivovan.eyester;

class UiVisibilityRunnable implements Runnable {
	final Eyester activity;

	UiVisibilityRunnable(Eyester activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.getWindow().getDecorView().setSystemUiVisibility(activity.flags);
	}
}
