package com.mivovan.eyester;

import android.content.Context;
import android.graphics.Canvas;
import android.widget.LinearLayout;

// Layout with a dark background that draws nothing itself.
public class DarkLayout extends LinearLayout {

	DarkLayout(Context context) {
		super(context);

    // Opaque dark grey, 0x20 per colour channel.
    setBackgroundColor(0xff202020);
	}

	/**
	 * Empty so the layout paints only its background.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
	}
}
