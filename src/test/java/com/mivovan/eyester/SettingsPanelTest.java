/*
 * Drives the settings panel and the camera settings. It clicks the panel open, touches choice
 * buttons found by their represented value, and sets camera preferences. The camera is then polled
 * until it is open, previewing and carrying the expected parameters. A last check confirms that a
 * changed preference outlives one App and reaches the next.
 */
package com.mivovan.eyester;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivovan.prefs.BooleanPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsPanelTest {
    /**
     * Searches depth first, testing each child before going into it, and returns the first
     * ChoiceButton that stands for the value, or null when the tree has none.
     */
    private static ChoiceButton choice(ViewGroup group, String value) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof ChoiceButton && ((ChoiceButton) child).getRepresentedValue().equals(value)) {
                return (ChoiceButton) child;
            }
            ChoiceButton found = child instanceof ViewGroup ? choice((ViewGroup) child, value) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void choosingTheFrontCameraReopensItAndAboutShowsItsText() {
        App app = new App();
        app.pick("sepia");
        app.waitForLiveFrames();
        // The input mode is not sure to offer both cameras right after start, so the test waits
        // before looking for the front choice.
        app.waitFor("both cameras listed", () -> app.pref("camera_inputMode").getChoices().size() == 2);
        SettingsPanel config = (SettingsPanel) app.activity.swipeView.buttonStrip.getChildAt(0);

        config.performClick();
        app.idle(100);
        // The settings panel is the first button on the strip, and clicking it makes its container
        // the active view.
        assertEquals(config.container, app.activity.swipeView.getActiveView());

        ChoiceButton back = choice(config.settings, "input_backCamera");
        assertTrue(back.isSelected());
        assertEquals("the selected choice is drawn opaque", 255, back.getImageAlpha());
        ChoiceButton front = choice(config.settings, "input_frontCamera");
        app.touch(front, MotionEvent.ACTION_DOWN, 100, 100);
        // A press and a release on the choice are needed to select it; the idle that follows lets
        // the preference change before it is read.
        app.touch(front, MotionEvent.ACTION_UP, 100, 100);
        app.idle(600);
        assertEquals("input_frontCamera", app.pref("camera_inputMode").getValue());
        app.waitFor("the front camera open", () -> ShadowCamera.getLastOpenedCameraId() == 1
                && app.activity.cameraManager.currentState == CameraState.RUNNING);

        RelativeLayout.LayoutParams label = (RelativeLayout.LayoutParams) app.activity.swipeView.statusIndicator.getLayoutParams();
        // The label's margins are taken before the about text opens, so they can be compared
        // afterwards.
        int labelLeft = label.leftMargin, labelTop = label.topMargin;
        config.aboutButton.performClick();
        FilterInfoView info = (FilterInfoView) app.activity.swipeView.getActiveView();
        assertEquals(app.activity.getString(R.string.aboutEyesterBody), info.bodyView.getText().toString());
        app.idle(100);
        label = (RelativeLayout.LayoutParams) app.activity.swipeView.statusIndicator.getLayoutParams();
        assertEquals("the filter label stays beside the centred text", labelLeft, label.leftMargin);
        assertEquals(labelTop, label.topMargin);

        config.performClick();
        app.close();
    }

    /**
     * Holds only while a camera is open, its flash mode matches and it is previewing. A null scene
     * or white balance is not checked: ("on", null, null) accepts any scene, while ("on", "night",
     * "daylight") needs all three.
     */
    private static boolean previewingWith(CameraManager camera, String flash, String scene, String whiteBalance) {
        Camera device = camera.currentCamera;
        Camera.Parameters p = device == null ? null : device.getParameters();
        return p != null && flash.equals(p.getFlashMode()) && (scene == null || scene.equals(p.getSceneMode()))
                && (whiteBalance == null || whiteBalance.equals(p.getWhiteBalance())) && shadowOf(device).isPreviewing();
    }

    @Test
    public void flashSceneAndWhiteBalanceReachTheCameraWhichKeepsItsBuffers() {
        App app = new App();
        app.pick("sepia");
        app.waitForLiveFrames();
        CameraManager camera = app.activity.cameraManager;
        // The flash reopens the camera; scene and white balance are then applied to the open one.
        app.pref("camera_flashMode").setValue("flash_on");
        app.waitFor("the flash on the previewing camera", () -> previewingWith(camera, "on", null, null));
        app.pref("camera_sceneMode").setValue("scene_night");
        app.pref("camera_whiteBalance").setValue("whiteBalance_daylight");
        app.waitFor("the settings on the previewing camera", () -> previewingWith(camera, "on", "night", "daylight"));
        // The camera shares its parameters, so they show before the preview has restarted with them.
        long frames = camera.frameCount;
        // More than ten new frames show that the restarted preview is running and feeding frames
        // again.
        app.waitFor("frames from the restarted preview", () -> camera.frameCount > frames + 10);
        // After the restart the camera still holds exactly BUFFER_COUNT buffers.
        assertEquals(camera.BUFFER_COUNT, camera.fb_set.size());
        app.close();
    }

    @Test
    public void aChangedSettingIsSavedOnPauseAndLoadedOnTheNextStart() {
        App first = new App();
        ((BooleanPreference) first.pref("camera_enableSounds")).setChecked(false);
        first.close();

        App second = new App();
        // The boolean is kept as text, and false reads back as "off".
        assertEquals("off", second.pref("camera_enableSounds").getValue());
        second.close();
    }
}
