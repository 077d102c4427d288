/*
 * Filter-style button named "delete"; each click asks the given capture controller to discard.
 */
package com.mivovan.eyester;

import android.view.View;

public class DeleteButton extends FilterButton {
	CaptureController listener;

	public DeleteButton(Eyester parentActivity, int buttonWidth, CaptureController listener) {
		super(parentActivity, "delete", buttonWidth);
		this.listener = listener;
	}

	@Override
	public void onClick(View v) {
		listener.discard();
	}
}
