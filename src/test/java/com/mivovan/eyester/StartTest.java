/*
 * Covers the start of the app. The splash screen shows first and then hands over to the filter
 * browser over a strip of five buttons in a fixed order. Picking a filter then switches to live
 * display and renders the camera through that filter.
 */
package com.mivovan.eyester;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {
    @Test
    public void splashGivesWayToTheBrowserOverTheButtonStrip() {
        App app = new App(0);
        assertEquals(View.VISIBLE, app.activity.splashLayout.getVisibility());
        assertTrue(app.activity.logoView.getDrawable() instanceof android.graphics.drawable.BitmapDrawable);
        // After 3000 of idle time the splash screen has gone and the browser is on display.
        app.idle(3000);
        assertEquals(View.INVISIBLE, app.activity.splashLayout.getVisibility());
        assertEquals("display_browser", app.pref("display_mode").getValue());
        assertEquals(View.VISIBLE, app.activity.browserOverlay.getVisibility());
        assertTrue(app.activity.browserOverlay.isShown());
        ButtonRing strip = app.activity.swipeView.buttonStrip;
        // Other tests reach buttons by these positions: the settings panel at index 0 and the
        // shutter at index 2.
        Class<?>[] buttons = {SettingsPanel.class, GalleryOpener.class, ShutterButton.class, FilterOptionsButton.class, BrowserButton.class};
        assertEquals(buttons.length, strip.getChildCount());
        for (int i = 0; i < buttons.length; i++) {
            assertEquals(buttons[i], strip.getChildAt(i).getClass());
        }
        app.close();
    }

    @Test
    public void pickingAFilterRunsTheCameraIntoTheRenderer() {
        App app = new App();
        app.pick("sepia");
        // The display mode switches to live as soon as the filter is picked, while the rendered
        // filter is checked only once frames have arrived.
        assertEquals("display_live", app.pref("display_mode").getValue());
        app.waitForLiveFrames();
        assertEquals("sepia", app.pref("filter_renderedFilter").getValue());
        app.close();
    }
}
