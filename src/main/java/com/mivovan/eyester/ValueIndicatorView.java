/*
 * Draws a sideways-scrolled scale of values as bars whose heights grow with the value. The current
 * value is filled white, and the view's centre is marked by a vertical line and two arrowheads.
 * Subclasses supply the minimum, maximum and current value, which onDraw reads on every redraw.
 * setAdditionalOffset adds a pixel shift to where the scale is placed.
 */
package com.mivovan.eyester;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.DisplayMetrics;
import android.view.View;

public abstract class ValueIndicatorView
	extends View
{
	float additionalOffset = 0;
	/**
	 * Half the base width of each arrowhead in pixels. bottomInset leaves room under the bars for
	 * the lower arrow plus a 4 dp gap.
	 */
	final int arrowHalfWidth = dpToPx(6);
	final int bottomInset = arrowHalfWidth + dpToPx(4);

	public ValueIndicatorView(Context context)
	{
		super(context);
		this.setBackgroundColor(Color.TRANSPARENT);
		this.setClickable(true);
	}

	public int dpToPx(int dp)
	{
		// Scales by densityDpi over the 160 dpi baseline using integer arithmetic, so 6 dp at 320
		// dpi gives 12 px and any fraction is truncated.
		return this.getResources().getDisplayMetrics().densityDpi * dp / DisplayMetrics.DENSITY_DEFAULT;
	}

	abstract float getMaxValue();

	abstract float getMinValue();

	abstract float getValue();

	@Override
	protected void onDraw(Canvas canvas)
	{
		float minValue = this.getMinValue();
		float maxValue = this.getMaxValue();
		float value = this.getValue();
		// One bar per integer step from min to max inclusive, e.g. 0..10 gives 11 bars.
		// widthPerValue divides by the span of 10, so the whole set runs one pitch wider than the
		// view.
		float valuesAllotted = maxValue - minValue + 1f;
		// E.g. min 0, max 10, value 5 and width 200 give 20 px per value and an xCentre of 0, so
		// bar 5 lands at x 100, the view's centre.
		float widthPerValue = (float)this.getWidth() / (maxValue - minValue);

		// Translate where we start based on the current value: the centre of that
		// value should end up around the actual centre of the scrolling view.
		float xCentre =
			(minValue + maxValue - (2f * value)) / 2f * widthPerValue + this.additionalOffset;
		// Heights are measured from zero, not from minValue, so maxValue reaches exactly the top
		// inset.
		float heightPerValue = ((float)(this.getHeight() - (2 * bottomInset))) / maxValue;

		Paint indicatorFill = new Paint();
		indicatorFill.setColor(Color.WHITE);
		indicatorFill.setStyle(Paint.Style.FILL);
		Paint fillerFill = new Paint();
		fillerFill.setColor(0xffd0d0d0);
		fillerFill.setStyle(Paint.Style.FILL);

		// Separate bars are drawn only when each gets more than 3 px. Narrower scales collapse
		// into one filled wedge.
		if(widthPerValue > 3f)
		{
			// 2 px less than the pitch leaves a gap between neighbouring bars.
			float barWidth = widthPerValue - 2f;

			for(int i = 0; i < valuesAllotted; i++)
			{
				float barCentre = xCentre + (i * widthPerValue);
				float indent = barWidth / 8f;
				// Exact float comparison, so only a bar whose value equals getValue() exactly gets
				// the white fill.
				Paint useFill = (i + minValue) == value ? indicatorFill : fillerFill;
				// Each bar rises from the bottom inset to its own value's height, with corners
				// rounded by an eighth of the bar width.
				canvas.drawRoundRect(new RectF(barCentre - barWidth / 2f,
						this.getHeight() - ((i + minValue) * heightPerValue)
							- bottomInset, barCentre + barWidth / 2f,
						this.getHeight() - bottomInset), indent, indent, useFill);
			}
		}
		else
		{
			// Wedge outline: up at the left to minValue's height, across to maxValue's height one
			// span later, then down to the baseline.
			Path filledPart = new Path();
			filledPart.moveTo(xCentre, (float)this.getHeight() - bottomInset);
			filledPart.lineTo(xCentre,
				(float)this.getHeight() - (minValue * heightPerValue) - bottomInset);
			filledPart.lineTo(xCentre + (valuesAllotted * widthPerValue),
				(float)this.getHeight() - (maxValue * heightPerValue) - bottomInset);
			filledPart.lineTo(xCentre + (valuesAllotted * widthPerValue),
				(float)this.getHeight() - bottomInset);
			filledPart.close();
			canvas.drawPath(filledPart, fillerFill);
		}

		// Both arrowheads point inward at the centre line, where xCentre places the current value.
		Path filledtriangle = new Path();
		filledtriangle.moveTo(((float)this.getWidth()) / 2f - arrowHalfWidth, this.getHeight());
		filledtriangle.lineTo(((float)this.getWidth()) / 2f + arrowHalfWidth, this.getHeight());
		filledtriangle.lineTo(((float)this.getWidth()) / 2f, this.getHeight() - arrowHalfWidth);
		filledtriangle.close();
		canvas.drawPath(filledtriangle, indicatorFill);

		Path toptriangle = new Path();
		toptriangle.moveTo(((float)this.getWidth()) / 2f - arrowHalfWidth, 0f);
		toptriangle.lineTo(((float)this.getWidth()) / 2f + arrowHalfWidth, 0f);
		toptriangle.lineTo(((float)this.getWidth()) / 2f, arrowHalfWidth);
		toptriangle.close();
		canvas.drawPath(toptriangle, indicatorFill);

		Paint linePaint = new Paint();
		linePaint.setColor(Color.WHITE);
		linePaint.setStrokeWidth(this.dpToPx(3));
		linePaint.setStyle(Paint.Style.STROKE);
		// Drawn last so the 3 dp centre line sits on top of the bars and the wedge.
		canvas.drawLine(((float)this.getWidth()) / 2f, 0f,
			((float)this.getWidth()) / 2f, this.getHeight(),
			linePaint);
	}

	public void setAdditionalOffset(float newOffset)
	{
		this.additionalOffset = newOffset;
	}
}
