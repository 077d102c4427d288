/*
 * Exercises the shutter button in three cases: a free filter, a paid filter with no billing
 * service, and a held press. Each test picks a filter, waits for live frames and then works the
 * button. It checks the icon shown, what reaches the capture controller's pending bitmaps, the
 * dialog and the focus-lock preferences.
 */
package com.mivovan.eyester;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;

import com.mivovan.prefs.BooleanPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShutterTest {
    @Test
    public void clickOnAFreeFilterCapturesOneShotForReview() {
        App app = new App();
        app.pick("sepia");
        app.waitForLiveFrames();
        CaptureController capture = app.activity.getCaptureController();
        // With a free filter, the shutter button shows the shutter icon.
        assertEquals(R.drawable.ic_button_shutter,
                shadowOf(app.activity.shutterButton.getDrawable().getCurrent()).getCreatedFromResId());

        app.activity.shutterButton.performClick();
        app.waitFor("the shot on review", () -> capture.pendingBitmaps.size() == 1);
        app.idle(300);

        // The count is still 1 after a further idle, so a single click captured exactly one shot.
        assertEquals(1, capture.pendingBitmaps.size());
        assertEquals(capture.previewView, app.activity.swipeView.getActiveView());
        // During review, the capture's button bar takes the first place in the strip holder.
        assertEquals(capture.buttonBar, app.activity.swipeView.buttonStripHolder.getChildAt(0));
        app.close();
    }

    @Test
    public void clickOnAPaidFilterWithoutBillingCapturesNothingAndSaysSo() {
        App app = new App();
        app.pick("pencil");
        app.waitForLiveFrames();
        PurchaseManager purchases = app.activity.getPurchaseManager();
        // The test waits until the purchase manager has found that no billing service is
        // available; before that the button and the click may behave otherwise.
        app.waitFor("no billing service found", () -> purchases.serviceState == PurchaseManager.SERVICESTATE_UNSUPPORTED);

        // With a paid filter, the button shows the purchase icon instead of the shutter.
        assertEquals(R.drawable.ic_button_purchase,
                shadowOf(app.activity.shutterButton.getDrawable().getCurrent()).getCreatedFromResId());
        app.activity.shutterButton.performClick();
        app.idle(500);

        assertEquals(0, app.activity.getCaptureController().pendingBitmaps.size());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.activity.getStringByName("purchaseServiceUnavailable"),
                shadowOf(dialog).getMessage().toString());
        app.close();
    }

    @Test
    public void holdingTheShutterLocksFocusUntilReleased() {
        App app = new App();
        app.pick("sepia");
        app.waitForLiveFrames();
        BooleanPreference locked = (BooleanPreference) app.pref("camera_focusLocked");
        View indicator = app.activity.swipeView.focusIndicator;

        app.touch(app.activity.shutterButton, MotionEvent.ACTION_DOWN, 1, 1);
        assertEquals(View.VISIBLE, indicator.getVisibility());
        // Pressing shows the focus indicator at once, while the lock itself only follows once the
        // camera has focused.
        app.waitFor("the camera focused", locked::isChecked);

        app.touch(app.activity.shutterButton, MotionEvent.ACTION_UP, 1, 1);
        // Releasing clears the lock request and hides the indicator right away, but the lock is
        // let go only later.
        assertFalse(((BooleanPreference) app.pref("camera_focusLockRequest")).isChecked());
        assertEquals(View.INVISIBLE, indicator.getVisibility());
        app.waitFor("the focus lock released", () -> !locked.isChecked());
        app.close();
    }
}
