/*
 * Button built on FilterButton with the name "save". Each click goes to the CaptureController's
 * saveCurrent.
 */
package com.mivovan.eyester;

import android.view.View;

public class SaveButton extends FilterButton
{
	CaptureController handler;

	public SaveButton(Eyester activity, int size, CaptureController handler)
	{
		super(activity, "save", size);
		this.handler = handler;
	}

	@Override
	public void onClick(View v)
	{
	// Save the current capture.
		this.handler.saveCurrent();
	}
}
