/*
 * Switches the activity between the browser overlay and the camera view. One branch pauses the
 * camera and the filter display and then shows the browser overlay. The other hides the overlay
 * and resumes the filter display and camera. Any component that is still null is skipped.
 */
package com.mivovan.eyester;

import android.view.View;

class DisplayModeSwitcher implements Runnable {
    final Eyester owner;

    DisplayModeSwitcher(Eyester owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        if (owner.displayMode.getSelected() == "display_browser") {
            if (owner.cameraManager != null)
                owner.cameraManager.pause();
            if (owner.filterDisplay != null)
                owner.filterDisplay.onPause();
            if (owner.browserOverlay != null)
                owner.browserOverlay.setVisibility(View.VISIBLE);
        } else {
            // Resuming runs in the reverse order of pausing: the overlay is hidden first and the
            // camera is resumed last.
            if (owner.browserOverlay != null)
                owner.browserOverlay.setVisibility(View.INVISIBLE);
            if (owner.filterDisplay != null)
                owner.filterDisplay.onResume();
            if (owner.cameraManager != null)
                owner.cameraManager.start();
        }
    }
}
