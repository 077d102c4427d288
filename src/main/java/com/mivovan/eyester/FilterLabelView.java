/*
 * Shows the current filter's localized name above a thin divider, with its purchase status below,
 * and fades the labels out after a filter change. It listens to the current-filter and
 * filter-transition preferences. A filter change refreshes the text and, unless transitions are
 * on, starts a two-second fade from opaque to transparent. Each animator update sets the alpha of
 * all three children and hides the whole view once the value reaches zero.
 */
package com.mivovan.eyester;

import android.animation.ValueAnimator;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivovan.prefs.BooleanPreference;
import com.mivovan.prefs.Preference;
import com.mivovan.prefs.PreferenceListener;

public class FilterLabelView extends RelativeLayout implements ValueAnimator.AnimatorUpdateListener, PreferenceListener {
    Eyester owner;
    Preference currentFilter;
    View divider;
    TextView titleView;
    TextView priceView;
    BooleanPreference filterTransition;
    ValueAnimator animator;
    /**
     * Set when the filter changes and cleared only when a fade starts. A change made while
     * transitions are on therefore leaves a fade pending for the next handled notification that
     * arrives with transitions off.
     */
    boolean fading;

    public FilterLabelView(Eyester owner) {
        super(owner);

        float scale = owner.getUiScale();
        this.owner = owner;
        currentFilter = owner.getRegistry().getPreference("filter_currentFilter");
        currentFilter.addListener(this);
        filterTransition = (BooleanPreference)owner.getRegistry().getPreference("display_filterTransition");
        filterTransition.addListener(this);

        titleView = new TextView(owner);
        priceView = new TextView(owner);

        titleView.setTextColor(0xFFFFFFFF);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 32 * scale);
        titleView.setGravity(Gravity.TOP);
        titleView.setPadding(owner.dpToPixels(8), owner.dpToPixels(8), owner.dpToPixels(8), 0);
        titleView.setShadowLayer(16.0f, 0.0f, 0.0f, 0xA0000000);
        titleView.setId(5);

        priceView.setTextColor(0xFFFFFFFF);
        priceView.setTypeface(Typeface.DEFAULT_BOLD);
        priceView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16 * scale);
        priceView.setGravity(Gravity.TOP);
        priceView.setPadding(owner.dpToPixels(8), 0, owner.dpToPixels(8), owner.dpToPixels(8));
        priceView.setShadowLayer(16.0f, 0.0f, 0.0f, 0xA0000000);
        priceView.setId(6);

        divider = new View(owner);
        divider.setBackgroundColor(getResources().getColor(R.color.selectorText));
        divider.setId(8);

        animator = new ValueAnimator();
        animator.setInterpolator(new AccelerateInterpolator());
        animator.addUpdateListener(this);

        // Fills in the labels before layout; the children start at full alpha and stay shown until
        // the first fade.
        refreshLabels();

        fading = false;
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 0, 0, 0);
        params.addRule(CENTER_HORIZONTAL);
        params.addRule(ABOVE, divider.getId());
        titleView.setLayoutParams(params);

        // The divider is 2 dp, multiplied by the UI scale and rounded: if dpToPixels(2) returns 4
        // and the scale is 1.5, it is 6 px tall. The ALIGN_LEFT and ALIGN_RIGHT rules override
        // MATCH_PARENT, so the divider spans exactly the title's width.
        params = new LayoutParams(LayoutParams.MATCH_PARENT, Math.round(scale * owner.dpToPixels(2)));
        params.addRule(CENTER_VERTICAL);
        params.addRule(ALIGN_LEFT, titleView.getId());
        params.addRule(ALIGN_RIGHT, titleView.getId());
        params.setMargins(0, 0, 0, 0);
        divider.setLayoutParams(params);

        params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 0, 0, 0);
        params.addRule(CENTER_HORIZONTAL);
        params.addRule(BELOW, divider.getId());
        priceView.setLayoutParams(params);

        addView(titleView);
        addView(divider);
        addView(priceView);
    }

    /**
     * getIdentifier yields 0 for an unknown name and getString then throws NotFoundException. In
     * that case the name comes back wrapped in asterisks, e.g. "**foo**".
     */
    public String getLocalizedString(String s) {
        String r;
        try {
            r = getResources().getString(getResources().getIdentifier(s, "string", getContext().getPackageName()));
        } catch (Resources.NotFoundException e) {
            r = "**" + s + "**";
        }
        return r;
    }

    public void refreshLabels() {
        titleView.setText(getLocalizedString(currentFilter.getValue()));
        // Without a purchase manager only the title changes. The price text also keeps its old
        // value for a purchase state outside 0 to 3.
        if (owner.getPurchaseManager() != null) {
            switch (owner.getPurchaseManager().getPurchaseState(currentFilter.getValue())) {
                case 0:
                    priceView.setText(getLocalizedString("purchase_inclusive"));
                    break;

                case 1:
                    priceView.setText(owner.getPurchaseManager().getSkuDetails(currentFilter.getValue()));
                    break;

                case 2:
                    priceView.setText(getLocalizedString("purchase_purchased"));
                    break;

                case 3:
                    priceView.setText(getLocalizedString("purchase_unavailable"));
                    break;
            }
        }
    }

    @Override
    public void onPreferenceChanged(Preference p, int reason) {
        // Only notifications whose reason has the bit of value 2 set are handled.
        if ((reason & 2) != 0) {
            if (p == currentFilter) {
                fading = true;
                refreshLabels();
            }
            // Any running fade is stopped first, so the new fade or the immediate hide starts from
            // a known state.
            animator.cancel();
            // With transitions on, the labels go transparent at once instead of fading, while the
            // view itself stays visible.
            if (filterTransition.isChecked()) {
                titleView.setAlpha(0f);
                divider.setAlpha(0f);
                priceView.setAlpha(0f);
            } else if (fading) {
                animator.setFloatValues(1f, 0f);
                animator.setDuration(2000);
                animator.start();
                fading = false;
            }
        }
    }

    @Override
    public void onAnimationUpdate(ValueAnimator a) {
        // Reads the field animator, the only animator this listener is registered on. A value of 0
        // makes the whole view invisible, and any positive value shows it again.
        float v = (Float)animator.getAnimatedValue();
        titleView.setAlpha(v);
        divider.setAlpha(v);
        priceView.setAlpha(v);

        if (v > 0.0f)
            setVisibility(View.VISIBLE);
        else
            setVisibility(View.INVISIBLE);
    }
}
