/*
 * Takes shots in live mode with sepia and checks what the capture controller does with the pending
 * bitmaps. Saving writes a 640x480 JPEG into an Eyester folder and records its path. Sharing saves
 * first and offers the file through a chooser. Deleting shows the next shot until none are left,
 * and then the button strip comes back.
 */
package com.mivovan.eyester;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReviewTest {
    /**
     * Sepia is an included filter, so each click captures; the clicks return before the captures
     * finish, so the test waits for the pending list to reach the count.
     */
    private App liveWithShots(int shots) {
        App app = new App();
        app.pick("sepia");
        app.waitForLiveFrames();
        for (int i = 0; i < shots; i++) {
            app.activity.shutterButton.performClick();
        }
        app.waitFor("the shots on review", () -> app.activity.getCaptureController().pendingBitmaps.size() == shots);
        return app;
    }

    @Test
    public void saveWritesTheCameraFrameAsJpeg() {
        App app = liveWithShots(1);
        CaptureController capture = app.activity.getCaptureController();
        // The framed shot fits the size it is measured at.
        app.idle(100);
        // Measuring at half the view's size checks the image's fit: one side equals its bound and
        // the other stays within its own.
        int width = capture.previewView.getWidth() / 2, height = capture.previewView.getHeight() / 2;
        capture.previewView.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        ViewGroup.LayoutParams image = capture.previewView.imageView.getLayoutParams();
        assertTrue(image.width == width && image.height <= height || image.height == height && image.width <= width);

        capture.saveButton.performClick();

        // Saving records the written path in camera_lastSavedFile, and the checks read it back
        // from there.
        File saved = new File(app.pref("camera_lastSavedFile").getValue());
        assertEquals("Eyester", saved.getParentFile().getName());
        // The name must be eyester- followed by six dash-separated numeric fields, the first of
        // four digits.
        assertTrue(saved.getName(), saved.getName().matches("eyester-\\d{4}-\\d\\d-\\d\\d-\\d\\d-\\d\\d-\\d\\d\\.jpg"));
        Bitmap photo = BitmapFactory.decodeFile(saved.getPath());
        // The file keeps the camera frame's full size, not the measured on-screen size.
        assertEquals(640, photo.getWidth());
        assertEquals(480, photo.getHeight());
        // The camera's gradient runs from dark at the top left to bright at the bottom right.
        assertTrue(Color.red(photo.getPixel(2, 2)) < 60);
        assertTrue(Color.red(photo.getPixel(637, 477)) > 190);
        assertEquals(capture.buttonBar.getParent(), null);
        app.close();
    }

    @Test
    public void shareSavesAndOffersTheFile() {
        App app = liveWithShots(1);
        app.activity.getCaptureController().shareButton.performClick();

        Intent chooser = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.fromFile(new File(app.pref("camera_lastSavedFile").getValue())),
                send.getParcelableExtra(Intent.EXTRA_STREAM));
        // Sharing goes through a save, so the pending shot is used up as well.
        assertEquals(0, app.activity.getCaptureController().pendingBitmaps.size());
        app.close();
    }

    @Test
    public void twoShotsAreReviewedInTurnThenTheStripReturns() {
        App app = liveWithShots(2);
        CaptureController capture = app.activity.getCaptureController();
        // The second shot is kept so the test can see that deleting the first one shows it.
        Bitmap second = (Bitmap) capture.pendingBitmaps.get(1);

        capture.deleteButton.performClick();
        assertEquals(second, ((android.graphics.drawable.BitmapDrawable) capture.previewView.imageView.getDrawable()).getBitmap());
        // While a shot is still pending, the holder shows something other than the button strip.
        assertNotEquals(app.activity.swipeView.buttonStrip, app.activity.swipeView.buttonStripHolder.getChildAt(0));

        capture.deleteButton.performClick();
        assertEquals(0, capture.pendingBitmaps.size());
        assertEquals(app.activity.swipeView.buttonStrip, app.activity.swipeView.buttonStripHolder.getChildAt(0));
        // Deleting every shot saves nothing, so the last saved file stays empty.
        assertEquals("", app.pref("camera_lastSavedFile").getValue());
        app.close();
    }
}
