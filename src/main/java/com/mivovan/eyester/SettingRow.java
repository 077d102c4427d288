/*
 * Shows a single row: a bold centered label with a 2 dp line on each side in the selector text
 * color. The label shows either a preference's key and value, each optionally resolved as a string
 * resource, or a fixed text. The preference and text constructors both build the views through the
 * shared constructor, then set their source and call refreshText. The preference form also
 * registers the row as a listener, so value changes redraw the label.
 */
package com.mivovan.eyester;

import android.content.res.Resources;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivovan.prefs.Preference;
import com.mivovan.prefs.PreferenceListener;

public class SettingRow extends RelativeLayout implements PreferenceListener {
	TextView label;
	Preference option;
	View leftDivider;
	View rightDivider;
	
	// If this is set, the passed text is shown as is instead of a preference's key-value pair.
	String literalText;

	// If true, a preference's key and value are localized.
	boolean localized;
	
	public SettingRow(Eyester eyester, Preference option, boolean localized) {
		this(eyester,localized);
		this.option = option;
		option.addListener(this);
		refreshText();
	}
	
	public SettingRow(Eyester context,String text, boolean localized) {
		this(context,localized);
		literalText = text;
		refreshText();
	}
	
	public SettingRow(Eyester eyester, boolean localized) {
		super(eyester);
		float uiScale = eyester.getUiScale();

		this.localized = localized;

		label = new TextView(eyester);
		leftDivider = new View(eyester);
		rightDivider = new View(eyester);
		
		label.setTextColor(getResources().getColor(R.color.selectorText));
		label.setTypeface(Typeface.DEFAULT_BOLD);
		label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14*uiScale);
		label.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);
		label.setPadding(0,0,0, eyester.dpToPixels(4));
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
		params.setMargins(0,0,0,0);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		label.setLayoutParams(params);
		// The dividers position themselves with LEFT_OF and RIGHT_OF against this id.
		label.setId(7);

		leftDivider.setBackgroundColor(getResources().getColor(R.color.selectorText));
		params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, eyester.dpToPixels(2));
		// The MATCH_PARENT width, bounded by LEFT_OF, stretches the line from the row's left edge
		// up to the label.
		params.addRule(RelativeLayout.LEFT_OF, label.getId());
		params.addRule(CENTER_VERTICAL);
		params.setMargins(eyester.dpToPixels(4),0,eyester.dpToPixels(2),0);
		leftDivider.setLayoutParams(params);
		leftDivider.setPadding(0, eyester.dpToPixels(4), 0, 0);
		leftDivider.setId(8);

		rightDivider.setBackgroundColor(getResources().getColor(R.color.selectorText));
		params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, eyester.dpToPixels(2));
		params.addRule(RelativeLayout.RIGHT_OF, label.getId());
		params.addRule(CENTER_VERTICAL);
		params.setMargins(eyester.dpToPixels(4),0,eyester.dpToPixels(2),0);
		rightDivider.setLayoutParams(params);
		rightDivider.setPadding(0, eyester.dpToPixels(4), 0, 0);
		rightDivider.setId(8);
		
		addView(label);
		addView(leftDivider);
		addView(rightDivider);
	}
	
	public String localize(String key) {
		if (localized) {
			try {
				// getIdentifier returns 0 for an unknown name, so getString throws
				// NotFoundException and the key is shown wrapped, e.g. "foo" becomes "**foo**".
				int id = getResources().getIdentifier(key, "string",  getContext().getPackageName());
				key = getResources().getString(id);
			}
			catch (Resources.NotFoundException e) {
				key = "**" + key + "**";
			}
		}
		return key;
	}
	/** Updates label text for this option entry using key-value pair */
	public void refreshText() {
		if (option != null) {
			// E.g. key "a" with value "b" and localization off shows "a: b".
			label.setText(localize(option.getKey()) + ": " + localize(option.getValue()));
		}
		else {
			label.setText(literalText);
		}
	}
	@Override
	public void onPreferenceChanged(Preference option, int category) {
		// Other category bits are ignored, so a change in choices alone does not redraw the label.
		if ((category & 2) != 0) { // Value changed
			refreshText();
		}
	}
}
