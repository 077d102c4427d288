package com.mivovan.eyester;

import android.view.View;
import android.widget.RelativeLayout;

import java.util.ArrayList;

public class ButtonRing extends RelativeLayout {
	float scaleFactor; // To be multiplied with buttons to make them fully visible
	float spacingFactor;
	float rotationDegrees;
	ArrayList buttons;
	Eyester eyester;

	public ButtonRing(Eyester eyester) {
		super(eyester);
		this.eyester = eyester;
		buttons = new ArrayList();
	}
	
	/** Set up scale factors for the buttons */
	protected void computeScale(int heightMeasureSpec) {
		int rootHeight = View.MeasureSpec.getSize(heightMeasureSpec);
		int buttonHeight = 0;
		
		for (Object obj : buttons) {
			FilterButton button = (FilterButton)obj;
			buttonHeight += eyester.dpToPixels(button.getDPSize());
		}
		
		int freeSpace = rootHeight - buttonHeight; // Free space to be allocated between buttons
		if (freeSpace >= 0) {
			if (freeSpace > (float)buttonHeight * 0.5f) {
				// Enough free space that we can grow the buttons to fill it
				scaleFactor = 1 + ((freeSpace - (float)buttonHeight * 0.5f) * 0.5f)/(float)buttonHeight;
				if (scaleFactor > 2) scaleFactor = 2;
				
				// Now what is left, split apart
				spacingFactor = (rootHeight - buttonHeight * scaleFactor)/(float)buttonHeight;
			}
			else {
				// Spread the free space between the buttons and don't change the button size
				scaleFactor = 1;
				spacingFactor = (float)freeSpace/(float)buttonHeight;
			}
		}
		else {
			// No free space: scale by the ratio of root height to button height and drop the spacing
			scaleFactor = (float)rootHeight/(float)buttonHeight;
			spacingFactor = 0;
		}
	}
	
	public void addButton(FilterButton button) {
    	LayoutParams lp = new RelativeLayout.LayoutParams(10,10);
    	lp.addRule(RelativeLayout.CENTER_HORIZONTAL, TRUE);
    	if (buttons.size() > 0) {
			// Below the previously added button
			lp.addRule(RelativeLayout.BELOW, buttons.size()+10);
    	}
    	else {
    		lp.addRule(RelativeLayout.ALIGN_PARENT_TOP, TRUE);
    	}
    	
    	button.setLayoutParams(lp);
    	button.setPadding(0, 0, 0, 0);
    	button.setRotation(rotationDegrees);
    	// Ids start at 11 so a button's id is always one more than the id the next button places
    	// itself below.
    	button.setId(buttons.size()+11);
    	
    	buttons.add(button);
    	addView(button);
	}
	
	public int getBiggestWidth() {
		int biggest = 0;
		for (Object b : buttons) {
			FilterButton button = (FilterButton)b;
			if (eyester.dpToPixels(button.getDPSize()) > biggest) {
				biggest = eyester.dpToPixels(button.getDPSize());
			}
		}
		return Math.round((float)biggest*scaleFactor);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		computeScale(heightMeasureSpec);
		
		// Scale each item using scale factors
		for (int i = 0; i < buttons.size(); ++i) {
			FilterButton button = (FilterButton)buttons.get(i);
			int size = eyester.dpToPixels(button.getDPSize());
			LayoutParams lp = (LayoutParams)button.getLayoutParams();
			lp.width = Math.round((float)size * scaleFactor);
			lp.height = Math.round((float)size * scaleFactor);
			// Spacing is given out in proportion to each button's own size, half above and half
			// below it.
			lp.setMargins(0, Math.round((float)size*spacingFactor*0.5f), 0, Math.round((float)size*spacingFactor*0.5f));
			updateViewLayout(button, lp);
			button.setBackgroundColor(0);
		}
		
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
	@Override
	public void setRotation(float rotation) {
		rotationDegrees = rotation;
		
		for (Object obj : buttons) {
			FilterButton button = (FilterButton)obj;
			button.setRotation(rotation);
			button.invalidate();
		}
	}
}
