package com.mivovan.eyester;

import android.graphics.Rect;

public class LayoutRects
{
	Rect baseRect = new Rect();
	Rect contentRect = new Rect();
	Rect marginRect = new Rect();
	Rect clipRect = new Rect();
	Rect bounds = new Rect();
	int flags = 0;

	int getBottomDelta()
	{
		return this.baseRect.bottom - this.contentRect.bottom;
	}

	int getRightDelta()
	{
		return this.baseRect.right - this.contentRect.right;
	}

	int getTopDelta()
	{
		return this.contentRect.top - this.baseRect.top;
	}

	int getLeftDelta()
	{
		return this.contentRect.left - this.baseRect.left;
	}

	boolean sameAs(LayoutRects right)
	{
		return this.baseRect.equals(right.baseRect) &&
			this.contentRect.equals(right.contentRect) &&
			this.marginRect.equals(right.marginRect) &&
			this.clipRect.equals(right.clipRect) &&
			this.bounds.equals(right.bounds) &&
			this.flags == right.flags;
	}
}
