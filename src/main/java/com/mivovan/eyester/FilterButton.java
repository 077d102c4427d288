/*
 * Image button whose look comes from drawable resources found by name. It shows a "_selected" icon
 * when selected and enabled, the plain icon when enabled, and the plain icon at half opacity in
 * any other state. A missing resource becomes a transparent drawable. The activity and minimum dp
 * size are only stored, and clicks do nothing here.
 */
package com.mivovan.eyester;

import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.StateSet;
import android.view.View;
import android.widget.ImageButton;

import java.util.Locale;

public class FilterButton extends ImageButton implements View.OnClickListener {
	
	Eyester activity;
	int dpSize;

  public FilterButton(Eyester activity, String name, int minDPSize) {
    super(activity);
    
    setScaleType(ScaleType.FIT_XY);
    setBackgroundColor(0x00000000);
    this.dpSize = minDPSize;
    this.activity = activity;
    setDrawable(name);
    setOnClickListener(this);
  }
  
  private Drawable loadIcon(String name) {
    Drawable drawable;
    
    try {
    	// An unknown name gives identifier 0, and getDrawable then throws NotFoundException, which
    	// is caught below.
    	drawable = getResources().getDrawable(getResources().getIdentifier(name, "drawable", getContext().getPackageName()));
    } catch (Resources.NotFoundException e) {
    	drawable = new ColorDrawable(0x00000000);
    }
  
	  return drawable;
  }
  
  public int getDPSize() {
  	return dpSize;
  }  
  
  @Override
  public void onClick(View v) {
  }
  
  protected void setDrawable(String name) {
    StateListDrawable stateDrawable = new StateListDrawable();

    stateDrawable.addState(new int [] {android.R.attr.state_selected, android.R.attr.state_enabled}, loadIcon("ic_button_" + name.toLowerCase(Locale.ENGLISH) + "_selected"));
    stateDrawable.addState(new int [] {android.R.attr.state_enabled}, loadIcon("ic_button_" + name.toLowerCase(Locale.ENGLISH)));

    // mutate() keeps the alpha change from reaching the enabled icon loaded from the same
    // resource.
    Drawable disableDrawable = loadIcon("ic_button_" + name.toLowerCase(Locale.ENGLISH)).mutate();
    disableDrawable.setAlpha(0x80);
    
    stateDrawable.addState(StateSet.WILD_CARD, disableDrawable);
    setImageDrawable(stateDrawable);
  }
}
