/*
 * Runs on the UI thread to add a captured bitmap to the controller's pending queue. For the first
 * shot of a batch it also shows the preview with the review buttons and locks the layout. Each run
 * restarts a 200 ms border fade.
 */
package com.mivovan.eyester;

import android.graphics.Bitmap;

class PreviewUpdater implements Runnable {

  final CaptureController owner;

  private final Bitmap   bitmap;
  private final CaptureController listener;

  PreviewUpdater(CaptureController owner, Bitmap bitmap, CaptureController listener) {
    this.owner = owner;
    this.bitmap   = bitmap;
    this.listener = listener;
  }

  @Override
  public void run() {
    owner.pendingBitmaps.add(bitmap);
    // Later shots are only queued, and the preview keeps showing the head of the queue.
    if (!owner.previewShown) {
      owner.previewView.setImage(bitmap);
      owner.viewStrip.setActiveView(owner.previewView, listener, 1, true);
      owner.viewStrip.setButtonStrip(owner.buttonBar);
      owner.viewStrip.setBorderTint(0xa0ffffff);
      owner.viewStrip.lockLayout();
      owner.previewShown  = true;
    }

    // Cancelling first lets a new shot restart the fade from 0.
    owner.borderAnimator.cancel();
    owner.borderAnimator.setFloatValues(0.0f, 1.0f);
    owner.borderAnimator.setDuration(200);
    owner.borderAnimator.start();
  }
}
