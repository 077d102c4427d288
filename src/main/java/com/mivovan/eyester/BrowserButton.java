/*
 * A FilterButton built with the name "browser" whose click sets the display_mode preference to
 * display_browser.
 */
package com.mivovan.eyester;

import android.view.View;

public class BrowserButton extends FilterButton {
	public BrowserButton(Eyester activity, int size) {
		super(activity,"browser", size);
	}
	
	@Override
	public void onClick(View view) {
		activity.getRegistry().getPreference("display_mode").setValue("display_browser");
	}
}
