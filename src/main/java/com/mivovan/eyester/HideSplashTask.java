package com.mivovan.eyester;

import android.graphics.drawable.ColorDrawable;
import android.view.View;

/**
 * Runnable that hides the splash layout and drops its logo image.
 */
class HideSplashTask implements Runnable {
    /**
     * The views are read when the task runs, not when it is created.
     */
    final Eyester owner;

    HideSplashTask(Eyester owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        // Hide the splash layout and clear its logo image.
        owner.splashLayout.setVisibility(View.INVISIBLE);
        // A fully transparent drawable replaces the logo, so the previous image is no longer held
        // by the view.
        owner.logoView.setImageDrawable(new ColorDrawable(0));
    }
}
