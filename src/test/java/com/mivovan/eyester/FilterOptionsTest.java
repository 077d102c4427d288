/*
 * Opens the options panel from button 3 of the strip and drags its first picker leftwards. The
 * option must change and wait in the display's configValues until the next frame takes it, and a
 * second click must close the panel. With neon selected the button is disabled, and a FloatWheel
 * counts its items from the preference's minimum.
 */
package com.mivovan.eyester;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import com.mivovan.prefs.FloatPreference;
import com.mivovan.prefs.Preference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FilterOptionsTest {
    /** Opens the options panel, drags its slider leftwards and returns the option's new value. */
    private static String dragOption(App app, String key) {
        FilterOptionsButton options = (FilterOptionsButton) app.activity.swipeView.buttonStrip.getChildAt(3);
        assertTrue(options.isEnabled());
        options.performClick();
        app.idle(100);
        BasePicker slider = (BasePicker) options.panel.list.getChildAt(0);
        Preference option = app.pref(key);
        String before = option.getValue();

        int y = 10;
        // Dragging 1.2 item widths left, in two moves, shifts the picker by one item; pencil
        // detail goes from 3 to 4, so dragging left raises the value.
        float step = slider.getItemSize() * 1.2f;
        app.touch(slider, MotionEvent.ACTION_DOWN, 200, y);
        app.touch(slider, MotionEvent.ACTION_MOVE, 200 - step / 2, y);
        app.touch(slider, MotionEvent.ACTION_MOVE, 200 - step, y);
        app.touch(slider, MotionEvent.ACTION_UP, 200 - step, y);
        assertNotEquals(before, option.getValue());
        assertEquals(option.getValue(), app.activity.filterDisplay.configValues.get(key));

        // The value stays in configValues only until a frame is drawn, and 600 ms of looper time
        // must include one.
        app.idle(600);
        assertNull("handed to the renderer at the next frame", app.activity.filterDisplay.configValues.get(key));
        options.performClick();
        assertNull(app.activity.swipeView.getActiveView());
        return option.getValue();
    }

    @Test
    public void slidersChangeIntAndFloatOptionsAndTheRendererGetsThem() {
        App app = new App();
        app.pick("pencil");
        app.waitForLiveFrames();
        assertEquals("4", dragOption(app, "filterOption_pencil_detail"));

        app.filter().select("sepia");
        app.waitForLiveFrames();
        assertTrue(Float.parseFloat(dragOption(app, "filterOption_sepia_strength")) > 0.5f);

        app.filter().select("neon");
        assertFalse(app.activity.swipeView.buttonStrip.getChildAt(3).isEnabled());
        app.close();
    }

    @Test
    public void aFloatWheelCountsItsStepsFromTheMinimum() {
        App app = new App();
        FloatPreference level = new FloatPreference("level", "None", 1, 3, 2, false);
        FloatWheel wheel = new FloatWheel(app.activity, level);
        // With range 1 to 3 and current 2, the current item is the middle one, and item 0 stands
        // for the minimum, 1.
        assertEquals(wheel.getItemCount() / 2, wheel.getCurrentItem());
        wheel.setCurrentItem(0);
        assertEquals(1f, level.getCurrent(), 0);
        app.close();
    }
}
