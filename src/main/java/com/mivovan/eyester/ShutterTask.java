/*
 * Handles the camera shutter event on the UI thread. It plays or counts the shutter sound, marks
 * the shutter button selected and schedules SelectionResetTask to clear it.
 */
package com.mivovan.eyester;

import android.os.Handler;

class ShutterTask implements Runnable {

  final CaptureController owner;

  ShutterTask(CaptureController owner) {
    this.owner = owner;
  }

  @Override
  public void run() {

    if (owner.shutterPlayer != null && owner.shutterPlayer.isPlaying()) {
      // A shot taken while the sound is still playing is counted, so the completion handler can
      // replay it.
      owner.pendingShots++;
    } else if (owner.soundsEnabled.isChecked() && (owner.shutterPlayer != null)) {
      owner.shutterPlayer.start();
    }

    ((ShutterButton) owner.shutterButtonRef.get()).setSelected(true);
    Handler deselectHandler = new Handler();
    deselectHandler.postDelayed(new SelectionResetTask(this), 300);
  }
}
