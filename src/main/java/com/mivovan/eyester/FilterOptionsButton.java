/*
 * Toggle button that opens a panel of controls for the current filter's options, which the
 * registry holds as preferences named "filterOption_<filter>_...". Selecting the button builds the
 * panel and hands it to the swipe view as its active view; deselecting removes it. While
 * transitions are on the panel stays closed, and turning them off reopens it if the button is
 * still selected. When the current filter has no options, the button disables and dims itself.
 */
package com.mivovan.eyester;

import android.graphics.PorterDuff;
import android.view.View;
import android.widget.RelativeLayout;

import com.mivovan.prefs.BooleanPreference;
import com.mivovan.prefs.FloatPreference;
import com.mivovan.prefs.IntPreference;
import com.mivovan.prefs.ListPreference;
import com.mivovan.prefs.Preference;
import com.mivovan.prefs.PreferenceListener;

import java.util.Vector;

public class FilterOptionsButton extends FilterButton implements PreferenceListener, ActiveViewCallback {
    BooleanPreference filterTransition;
    ListPreference currentFilter;
    SettingsScrollView panel;
    FilterSwipeView container;

    public FilterOptionsButton(Eyester eyester, int size, FilterSwipeView container) {
        super(eyester, "options", size);
        this.container = container;
        currentFilter = (ListPreference)eyester.getRegistry().getPreference("filter_currentFilter");
        currentFilter.addListener(this);
        filterTransition = (BooleanPreference)eyester.getRegistry().getPreference("display_filterTransition");
        filterTransition.addListener(this);
    }

    /**
     * With no matching options this returns without touching panel. List and boolean options get
     * no control, int options get an IntSlider and float options a FloatWheel.
     */
    private void loadOptions() {
        Vector<Preference> prefs = activity.getRegistry().findByPrefix("filterOption_" + currentFilter.getSelected() + "_");
        if (prefs.size() > 0) {
            panel = new SettingsScrollView(activity, false);
            for (Preference pref: prefs) {
                if (pref instanceof ListPreference || pref instanceof BooleanPreference) {
                } else if (pref instanceof IntPreference) {
                    panel.addChild(new IntSlider(activity, (IntPreference) pref));
                } else if (pref instanceof FloatPreference) {
                    panel.addChild(new FloatWheel(activity, (FloatPreference) pref));
                }
            }

            // This local container shadows the field. The panel is wrapped in it, 480 dp wide and
            // centred at the bottom, and the wrapper is passed to the field's setActiveView.
            RelativeLayout container = new RelativeLayout(activity);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(activity.dpToPixels(480), RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            params.addRule(RelativeLayout.CENTER_HORIZONTAL);
            params.setMargins(0, 0, 0, 0);
            container.addView(panel, params);

            this.container.setActiveView(container, this, 1, false);
        }
    }

    private void clearOptions() {
        container.removeActiveView(false);
        panel = null;
    }

    @Override
    public void onPreferenceChanged(Preference p, int reason) {
        if (p == filterTransition && (reason & 2) != 0) {
            if (filterTransition.isChecked()) {
                clearOptions();
            } else if (isSelected()) {
                loadOptions();
            }
        } else if (p == currentFilter && (reason & 2) != 0) {
            Vector<Preference> prefs = activity.getRegistry().findByPrefix("filterOption_" + currentFilter.getSelected() + "_");
            // With no options the button is disabled and dimmed by multiplying its colours with
            // half-alpha white.
            setEnabled(prefs.size() > 0);
            if (prefs.size() > 0)
                clearColorFilter();
            else
                setColorFilter(0x80FFFFFF, PorterDuff.Mode.MULTIPLY);
            // An open panel is rebuilt for the new filter, or closed if it has no options.
            if (isSelected() && !filterTransition.isChecked()) {
                clearOptions();
                loadOptions();
            }
        }
    }

    @Override
    public boolean onBackPressed() {
        // Removes the active view and always reports the key handled.
        container.removeActiveView(true);
        return true;
    }

    @Override
    public void release() {
        setSelected(false);
    }

    @Override
    public void onClick(View v) {
        // While transitions are on, the button becomes selected without opening the panel; turning
        // transitions off later opens it through onPreferenceChanged.
        if (!isSelected()) {
            // Show the filter options.
            if (!filterTransition.isChecked())
                loadOptions();
            setSelected(true);
        } else {
            // Hide the filter options.
            clearOptions();
            setSelected(false);
        }
    }
}
