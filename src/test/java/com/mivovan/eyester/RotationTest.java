/*
 * Checks that the interface turns only after the phone has stayed upright for a while. Gravity
 * samples go in through App.gravity, and the outcome is read from the display_uiRotation
 * preference and from the rotation of the views.
 */
package com.mivovan.eyester;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RotationTest {
    @Test
    public void turningThePhoneUprightTurnsTheUiAfterTheDwellTime() {
        App app = new App();
        assertEquals("0", app.pref("display_uiRotation").getValue());

        // Upright for a moment, then back to landscape: no turn.
        for (int i = 0; i < 2; i++) app.gravity(0.5f, 9.7f, 100);
        // A single landscape sample ends the upright run, so the two upright samples after it are
        // still too few to turn anything.
        app.gravity(9.7f, 0.5f, 100);
        for (int i = 0; i < 2; i++) app.gravity(0.5f, 9.7f, 100);
        assertEquals("0", app.pref("display_uiRotation").getValue());

        // Upright for longer than the dwell time: the UI turns against the display's rotation.
        for (int i = 0; i < 3; i++) app.gravity(0.5f, 9.7f, 100);
        // These three make five upright samples in a row, which is past the dwell time; the value
        // 3 goes with the views turned by -90 degrees below.
        assertEquals("3", app.pref("display_uiRotation").getValue());
        app.idle(600);
        assertEquals(-90f, app.activity.swipeView.buttonStrip.getChildAt(2).getRotation(), 0.01f);
        assertEquals(-90f, app.activity.swipeView.statusIndicator.getRotation(), 0.01f);
        // The logo's 270 is the same quarter turn as the -90 of the buttons, counted the other way
        // round.
        assertEquals(270f, app.activity.logoView.getRotation(), 0.01f);
        app.close();
    }
}
