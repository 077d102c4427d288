package com.mivovan.eyester;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.mivovan.prefs.ListPreference;
import com.mivovan.prefs.Preference;

/**
 * A vertical, scrolling list of settings rows, pickers and other views.
 */
public class SettingsScrollView extends ScrollView {
	Eyester eyester;
	/**
	 * A ScrollView takes a single direct child, so every row goes into this vertical list.
	 */
	LinearLayout list;
	// Handed to the rows, so that preference keys and values are shown localized.
	boolean localized;

	public SettingsScrollView(Eyester eyester, boolean localized) {
		super(eyester);
		this.eyester = eyester;
		this.localized = localized;

		list = new LinearLayout(eyester);
		list.setOrientation(LinearLayout.VERTICAL);
		addView(list, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	public void addChild(View child) {
		list.addView(child);
	}

	/** Adds a heading with the given literal text. */
	public void addChild(String text) {
		list.addView(new SettingRow(eyester, text, localized));
	}

	/** Adds a row showing the preference's key and value, and a picker for its choices. */
	public void addSetting(Preference preference) {
		addSetting(preference, localized);
	}

	public void addResolutionSetting(ListPreference preference) {
		// Resolutions such as 640x480 cannot be string resource names.
		addSetting(preference, false);
	}

	/**
	 * Shown like any other setting. Only resolutions skip localization.
	 */
	public void addRangeSetting(ListPreference preference) {
		addSetting(preference, localized);
	}

	/**
	 * Each setting takes two views, the row and then its picker, in that order.
	 */
	private void addSetting(Preference preference, boolean localizedRow) {
		list.addView(new SettingRow(eyester, preference, localizedRow));
		list.addView(new StripPicker(eyester, preference));
	}
}
