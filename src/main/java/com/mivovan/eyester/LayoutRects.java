/*
 * Groups the rectangles and border tint describing one laid-out element. The delta getters give
 * how far contentRect sits inside baseRect on each side, and sameAs compares every field.
 */
package com.mivovan.eyester;

import android.graphics.Rect;

public class LayoutRects
{
	Rect baseRect = new Rect();
	Rect contentRect = new Rect();
	Rect marginRect = new Rect();
	Rect clipRect = new Rect();
	Rect bounds = new Rect();
	int borderTint = 0;

	int getBottomDelta()
	{
		// Positive when the content ends above the base edge, e.g. a base bottom of 100 and a
		// content bottom of 90 give 10.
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

	boolean sameAs(LayoutRects other)
	{
		return this.baseRect.equals(other.baseRect) &&
			this.contentRect.equals(other.contentRect) &&
			this.marginRect.equals(other.marginRect) &&
			this.clipRect.equals(other.clipRect) &&
			this.bounds.equals(other.bounds) &&
			this.borderTint == other.borderTint;
	}
}
