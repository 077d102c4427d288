/*
 * Builds a full-width information panel in white text, with a bold centred title at the top and a
 * wrapping, scrollable body under it. While the panel is attached to a window it keeps the owner's
 * control panel locked. Attaching calls lockLayout and detaching calls unlockLayout, so each lock
 * is paired with an unlock when the panel is removed.
 */
package com.mivovan.eyester;

import android.graphics.Typeface;
import android.text.method.ScrollingMovementMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class FilterInfoView extends RelativeLayout implements View.OnAttachStateChangeListener {
    TextView titleView;
    TextView bodyView;
    Eyester owner;

    public FilterInfoView(Eyester owner, String title, String body) {
        super(owner);
        this.owner = owner;

        titleView = new TextView(this.owner);
        titleView.setText(title);
        titleView.setTextColor(0xFFFFFFFF);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 32);
        titleView.setGravity(Gravity.CENTER_HORIZONTAL);
        titleView.setPadding(0, 0, 0, this.owner.dpToPixels(16));
        // The id serves only as the anchor for the body's BELOW rule; the body's id 11 is not
        // referenced here.
        titleView.setId(10);

        bodyView = new TextView(this.owner);
        bodyView.setText(body);
        bodyView.setPadding(this.owner.dpToPixels(8), this.owner.dpToPixels(8), this.owner.dpToPixels(8), this.owner.dpToPixels(8));
        // With horizontal scrolling off, long body lines wrap, and the scrolling movement method
        // lets the wrapped text scroll vertically.
        bodyView.setHorizontallyScrolling(false);
        bodyView.setVerticalScrollBarEnabled(true);
        bodyView.setMovementMethod(new ScrollingMovementMethod());
        bodyView.setTextColor(0xFFFFFFFF);
        bodyView.setId(11);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        addView(titleView, params);

        params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.BELOW, titleView.getId());
        addView(bodyView, params);

        addOnAttachStateChangeListener(this);
    }

    @Override
    public void onViewAttachedToWindow(View v) {
        FilterSwipeView swipeView = owner.getControlPanel();
        // The control panel may be absent, in which case attaching or detaching changes nothing.
        if (swipeView != null)
            swipeView.lockLayout();
    }

    @Override
    public void onViewDetachedFromWindow(View v) {
        FilterSwipeView swipeView = owner.getControlPanel();
        if (swipeView != null)
            swipeView.unlockLayout();
    }
}
