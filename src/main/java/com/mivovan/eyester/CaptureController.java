package com.mivovan.eyester;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.text.format.DateFormat;
import android.util.Log;

import com.mivovan.prefs.BooleanPreference;
import com.mivovan.prefs.PreferenceStore;
import com.mivovan.prefs.StringPreference;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.LinkedList;

/**
 * Receives capture callbacks, queues captured bitmaps for review, and drives the preview, border
 * fade and shutter sound. Queue and flag state is touched from Runnables posted with
 * runOnUiThread, so it is only read and written on the UI thread.
 */
public class CaptureController
  implements ValueAnimator.AnimatorUpdateListener,
             Camera.ShutterCallback,
             MediaPlayer.OnCompletionListener,
             ActiveViewCallback {

  boolean          previewShown;  // Whether we are currently showing the preview view or not

  StringPreference savedFileSetting;

  SaveButton       saveButton;
  ButtonRing	     buttonBar;

  ShareButton	     shareButton;
  DeleteButton     deleteButton;

  ValueAnimator	   borderAnimator;

  Activity         activity;
  FilterDisplay    filterDisplay;
  CapturePreviewView	   previewView;
  FilterSwipeView  viewStrip;

  /**
   * FIFO of captured bitmaps awaiting save, share or discard; the head is the one shown in the
   * preview.
   */
  LinkedList  pendingBitmaps;
  BooleanPreference soundsEnabled;
  AudioManager audioManager;
  MediaPlayer shutterPlayer;
  /**
   * Number of shutter sounds still to replay, counted while the player was already busy.
   */
  int         pendingShots;

  // Weak reference to the shutter button
  WeakReference shutterButtonRef;

  /**
   * Blends each ARGB channel on its own, masking after the float multiply so one channel cannot
   * spill into the next. Weight 1 gives startColor and weight 0 gives endColor.
   */
  private int blendColor(int startColor, int endColor, float weight) {
    int result = 0;
    int channel = 0;
    // The alpha channel is masked as a long, so an alpha of 0x80 or more stays positive; the blend
    // can exceed int range before the cast, and the mask keeps only the alpha byte of the result.
    channel = (int)(long)((startColor & 0xff000000L) * weight + (endColor & 0xff000000L) * (1.0f - weight)) & 0xff000000;
    result += channel;
    channel = (int)((startColor & 0x00ff0000) * weight + (endColor & 0x00ff0000) * (1.0f - weight)) & 0x00ff0000;
    result += channel;
    channel = (int)((startColor & 0x0000ff00) * weight + (endColor & 0x0000ff00) * (1.0f - weight)) & 0x0000ff00;
    result += channel;
    channel = (int)((startColor & 0x000000ff) * weight + (endColor & 0x000000ff) * (1.0f - weight)) & 0x000000ff;
    result += channel;

    return result;
  }

  /**
   * Drops the head of the queue and then either shows the next bitmap or tears the preview down.
   * It throws if the queue is already empty.
   */
  private void advanceQueue() {
    pendingBitmaps.remove();

    if (pendingBitmaps.isEmpty()) {
      resetBorder();
    } else {
      previewView.setImage((Bitmap)pendingBitmaps.element());
    }
  }

  private void resetBorder() {
    // Return the button strip to its original state, and hide the preview
    // border
    viewStrip.removeActiveView(false);
    viewStrip.restoreButtonStrip();
    // Same resting tint that onAnimationUpdate fades towards, alpha 0x20 over transparent black.
    viewStrip.setBorderTint(Color.TRANSPARENT + 0x20000000);
    // Unlock only if PreviewUpdater locked it, so that lock and unlock calls stay paired.
    if (previewShown) {
      viewStrip.unlockLayout();
      previewShown = false;
    }
    borderAnimator.cancel();
  }

  public CaptureController(Eyester activity,
                          PreferenceStore preferences,
                          FilterDisplay filterDisplay,
                          ShutterButton shutterButton,
                          FilterSwipeView viewStrip) {

    this.activity     = activity;
    this.filterDisplay = filterDisplay;
    // Held weakly so this controller does not keep the shutter button alive; ShutterTask and
    // SelectionResetTask dereference it without a null check.
    shutterButtonRef = new WeakReference(shutterButton);
    this.viewStrip    = viewStrip;

    buttonBar   = new ButtonRing(activity);
    pendingBitmaps = new LinkedList();

    saveButton      = new SaveButton(activity, 48, this);
    deleteButton    = new DeleteButton(activity, 48, this);
    shareButton     = new ShareButton(activity, 48, this);

    buttonBar.addButton(deleteButton);
    // Empty FilterButtons act as spacers between the three action buttons in the ring.
    buttonBar.addButton(new FilterButton(activity, "", 48));
    buttonBar.addButton(shareButton);
    buttonBar.addButton(new FilterButton(activity, "", 48));
    buttonBar.addButton(saveButton);

    soundsEnabled = (BooleanPreference) preferences.getPreference("camera_enableSounds");

    savedFileSetting = (StringPreference) preferences.getPreference("camera_lastSavedFile");

    audioManager = (AudioManager)activity.getSystemService(Context.AUDIO_SERVICE);
    // create returns null when the sound cannot be loaded, so every later use checks for null.
    shutterPlayer  = MediaPlayer.create(activity, R.raw.shutter);
    if (shutterPlayer != null) {
      shutterPlayer.setOnCompletionListener(this);
    }
    pendingShots = 0;

    previewView   = new CapturePreviewView(activity, this);

    borderAnimator = new ValueAnimator();
    borderAnimator.addUpdateListener(this);
  }

  // This method both generates a file name and saves the file.  If it cannot
  // open the file, it returns null to indicate that saving has failed.
  public File saveImage(Bitmap bitmap, byte[] jpegData, byte[] rawData) {

    String dateFormat = "yyyy-MM-dd-hh-mm-ss";

    File filenameRoot = null;
    FileOutputStream outStream = null;
    File file = null;
    int version = -1;

    try {      
      String now = DateFormat.format(dateFormat, new java.util.Date()).toString();

      filenameRoot = new File(Environment.getExternalStoragePublicDirectory(
          Environment.DIRECTORY_PICTURES), "Eyester/");

      // mkdirs also returns false when the folder already exists, so this logs but carries on.
      if (!filenameRoot.mkdirs()) {
        Log.e("CaptureController", "Failed to create save folder");
      }

      // Tries name, then name-0, name-1, … until an unused one turns up, so shots within the same
      // second do not overwrite each other.
      while (true) {
        if (version == -1) {
          file = new File(filenameRoot, "eyester-" + now + ".jpg");  
        } else {
          file = new File(filenameRoot, "eyester-" + now + "-" + version + ".jpg");
        }
        version++;
        if (!file.exists()) {
          break;
        }
      }

      outStream = new FileOutputStream(file);
    } catch (Exception e) {	
      Log.e("CaptureController", "Failed to open image file for writing");
      e.printStackTrace();
      return null;
    }	

    if (outStream != null) {
      // Write to SD card
      if ( bitmap != null) {
        // Quality 90 on the 0–100 JPEG scale.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, outStream);
      } else if (rawData != null) {

        try {
          outStream.write(rawData);
        } catch (IOException e) {
          Log.e("CaptureController", "Failed to write image data to file");
          e.printStackTrace();
        }
      }

      try {
        outStream.flush();
        outStream.close();
      } catch (Exception e) {
        Log.e("CaptureController", "Failed to close image file");
        e.printStackTrace();
      }
    }

    // Registers the file so it appears in the gallery, and remembers it as the last saved file.
    // Both happen even if the write above failed.
    MediaScannerConnection.scanFile(activity, new String[] { file.getAbsolutePath() }, null, null);
    savedFileSetting.setValue(file.getAbsolutePath());

    return file;
  }

  @Override
  public void onAnimationUpdate(ValueAnimator animation) {
    // Fraction 0 gives the bright 0xa0ffffff tint set when a shot arrives, and fraction 1 gives
    // the faint resting tint, so the border fades out over the animation.
    int color = blendColor(Color.TRANSPARENT + 0x20000000, 0xa0ffffff, animation.getAnimatedFraction());

    // Fade the border tint of the view strip.
    viewStrip.setBorderTint(color);
  }

  // Replays the shutter sound for shots taken while it was still playing.
  @Override
  public void onCompletion(MediaPlayer mediaPlayer) {
    // Each completion replays once per shot taken while the sound was playing, decrementing until
    // none are left.
    if (pendingShots > 0) {
      shutterPlayer.start();
      pendingShots--;
    }
  }

  @Override
  public void onShutter() {
    // The camera may call this off the main thread; view and player state must only change on the
    // UI thread.
    activity.runOnUiThread(new ShutterTask(this)); // Forces execution on the main UI thread
  }

  // Add the bitmap to the save queue and show it in the preview.
  public void onCaptured(Bitmap bitmap) {
    activity.runOnUiThread(new PreviewUpdater(this, bitmap, this)); // Forces execution on the main UI thread
  }

  public void saveCurrent() {
    // Throws NoSuchElementException if no bitmap is queued.
    saveImage((Bitmap)pendingBitmaps.element(), null, null);
    advanceQueue();
  }

  public void saveRaw(byte[] data, byte[] thumbData) {
    // The JPEG bytes end up in the rawData parameter, which is what saveImage writes; thumbData
    // lands in jpegData, which saveImage does not use.
    saveImage(null, data, thumbData);
  }

  public void discard() {
    // Drop the current bitmap without saving it
    advanceQueue();
  }

  public void share() {

    File file = saveImage((Bitmap)pendingBitmaps.element(), null, null);

    if (file != null) {
      Intent intent = new Intent();
      intent.setAction(Intent.ACTION_SEND);
      intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
      intent.setType("image/jpeg");
      activity.startActivity(Intent.createChooser(intent, activity.getResources().getText(R.string.sendTo)));

      // Advances only when saving succeeded, so a failed share leaves the image on review.
      advanceQueue();
    }
  }

  public void capture() {
    filterDisplay.queueShutter(this);
	}

  @Override
  public void release() {}

  @Override
  public boolean onBackPressed() {
    // Save the current image
    saveCurrent();
    return true;
  }
}
