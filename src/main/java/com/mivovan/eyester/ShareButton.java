/*
 * Button built on FilterButton with the name "share". Each click goes to the CaptureController's
 * share.
 */
package com.mivovan.eyester;

import android.view.View;

public class ShareButton extends FilterButton
{
	CaptureController handler;

	public ShareButton(Eyester activity, int size, CaptureController handler)
	{
		super(activity, "share", size);
		this.handler = handler;
	}

	@Override
	public void onClick(View v)
	{
	// Share the current capture.
		this.handler.share();
	}
}
