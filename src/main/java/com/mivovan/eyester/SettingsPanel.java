/*
 * A button that toggles a settings panel in and out of the swipe view's active slot. The
 * constructor builds a scroll view with a title, four preference rows, an app info heading and a
 * row with two buttons. One onClick serves the panel button and both info buttons, telling them
 * apart by view identity. The info buttons replace the panel with an info view through showInfo,
 * and back returns from there to the panel. The strip calls release and onBackPressed because each
 * active view is set with this as its callback.
 */
package com.mivovan.eyester;

import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivovan.prefs.ListPreference;

public class SettingsPanel extends FilterButton implements ActiveViewCallback {
	SettingsScrollView settings;
	RelativeLayout container;
	FilterSwipeView strip;
  Button aboutButton;
  Button licenseButton;
	TextView titleView;

	public SettingsPanel(Eyester activity, int size, FilterSwipeView strip) {
		super(activity, "config", size);

		// The scale multiplies the text sizes, the title padding and the panel width below.
		float scale = activity.getUiScale();

    this.strip = strip;

    settings = new SettingsScrollView(activity, true);

    titleView = new TextView(activity);
    titleView.setText(activity.getStringByName("configuration"));
    titleView.setTextColor(0xffffffff);
    titleView.setTypeface(Typeface.DEFAULT_BOLD);

    titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 32 * scale);
    titleView.setGravity(Gravity.CENTER_HORIZONTAL);
    // The bottom gap is converted to pixels first, then scaled and rounded, so 16 dp at a scale of
    // 1.5 gives 24 dp worth of pixels.
    titleView.setPadding(0, 0, 0, Math.round(activity.dpToPixels(16) * scale));

    RelativeLayout.LayoutParams titleViewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    titleViewParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
    titleView.setLayoutParams(titleViewParams);

    settings.addChild(titleView);

		settings.addSetting(activity.getRegistry().getPreference("camera_inputMode"));
		// These two preferences must be ListPreference instances, or the cast throws
		// ClassCastException.
		settings.addResolutionSetting((ListPreference)activity.getRegistry().getPreference("camera_photoResolution"));
		settings.addRangeSetting((ListPreference)activity.getRegistry().getPreference("camera_focusMode"));

		settings.addSetting(activity.getRegistry().getPreference("camera_enableSounds"));

    settings.addChild(activity.getStringByName("appInfo"));

    aboutButton = new Button(activity);
    aboutButton.setText(activity.getStringByName("aboutEyester"));
    aboutButton.setPadding(0,0,0,0);
    aboutButton.setTextColor(0xffffffff);
    aboutButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16 * scale);
    aboutButton.setBackgroundColor(Color.TRANSPARENT);
    aboutButton.setGravity(Gravity.CENTER);
    // The panel handles its own clicks, so onClick receives presses on these buttons too.
    aboutButton.setOnClickListener(this);

    licenseButton = new Button(activity);
    licenseButton.setText(activity.getStringByName("licenseInfo"));
    licenseButton.setPadding(0,0,0,0);
    licenseButton.setTextColor(0xffffffff);
    licenseButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16 * scale);
    licenseButton.setBackgroundColor(Color.TRANSPARENT);
    licenseButton.setGravity(Gravity.CENTER);
    licenseButton.setOnClickListener(this);

    LinearLayout titleViewButtonEntry = new LinearLayout(activity);
    titleViewButtonEntry.setOrientation(LinearLayout.HORIZONTAL);
    // Both buttons have the same weight, so each takes half of the row.
    titleViewButtonEntry.addView(aboutButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 2.0f));
    titleViewButtonEntry.addView(licenseButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 2.0f));
    settings.addChild(titleViewButtonEntry);

		container = new RelativeLayout(activity);
    // The width is in dp before conversion: at scale 1.0 it is 360 + 240 = 600 dp, and at 0.5 it
    // is 180 + 240 = 420 dp.
    container.addView(settings, new RelativeLayout.LayoutParams(activity.dpToPixels(Math.round(scale * 360) + 240), RelativeLayout.LayoutParams.MATCH_PARENT));

    container.setGravity(Gravity.CENTER);
	}

  /**
   * Builds a new info view on each call, and keeps this button selected while the info view is
   * shown.
   */
  private void showInfo(String title, String text) {
    FilterInfoView infoView = new FilterInfoView(activity, title, text);
    strip.setActiveView(infoView, this, 0, true);

    setSelected(true); 
  }

	@Override
	public boolean onBackPressed() {
    // Back from the panel closes it, and back from an info view returns to the panel; returning
    // true consumes the press.
    if (strip.getActiveView() == container) {
      strip.removeActiveView(true);
    } else {
      strip.setActiveView(container, this, 1, true);
      setSelected(true);
    }
		
		return true;
	}

	@Override
	public void release() {
    // The strip calls this when it lets go of the view, so the button no longer shows as selected.
    setSelected(false);
	}

  @Override
  public void onClick(View v) {
    if (v == this) {
      // The selected state doubles as the record of whether the panel is open.
      if (!isSelected()) {
        strip.setActiveView(container, this, 1, true);
        setSelected(true); 
      } else {
        strip.removeActiveView(true);
        setSelected(false);
      }
    } else if (v == aboutButton) {
      showInfo(activity.getStringByName("aboutEyester"),
               activity.getStringByName("aboutEyesterBody"));
    } else if (v == licenseButton) {
      showInfo(activity.getStringByName("licenseInfo"),
               activity.getStringByName("licenseInfoBody"));
    }
  }
}
