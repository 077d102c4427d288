package com.mivovan.eyester;

import android.view.View;

/**
 * Listens for system UI visibility changes and re-arms the owner's pending task whenever the
 * reported flags drift from the expected ones.
 */
class SystemUiVisibilityListener implements View.OnSystemUiVisibilityChangeListener {
    final Eyester owner;

    SystemUiVisibilityListener(Eyester owner) {
        this.owner = owner;
    }

    @Override
    public void onSystemUiVisibilityChange(int visibility) {
        // Schedule the pending task again if the visibility no longer matches the expected flags.
        owner.flagsHandler.removeCallbacks(owner.pendingTask);
        // Any earlier post is removed first, so repeated callbacks leave at most one post pending,
        // one second after the latest mismatch.
        if (visibility != owner.flags)
            owner.flagsHandler.postDelayed(owner.pendingTask, 1000);
    }
}
