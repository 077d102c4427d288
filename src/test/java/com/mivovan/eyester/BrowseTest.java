package com.mivovan.eyester;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BrowseTest {
    @Test
    public void theBrowserShowsEachFilterAndAPickGoesLiveUntilBack() {
        App app = new App();
        PreviewView browser = app.activity.browserOverlay;
        assertEquals(app.filter().getChoices().size(), browser.items.size());
        app.render(browser);
        for (Object o : browser.items) {
            CarouselItem item = (CarouselItem) o;
            assertEquals(app.activity.getStringByName(item.getKey()), item.getLabel());
            if (item.getPositionX() > 0 && item.getPositionX() < browser.getWidth()) {
                app.waitFor("the thumbnail of " + item.getKey(), () -> item.getBitmap() != null);
            }
        }

        app.pick("sepia");
        assertEquals("sepia", app.filter().getValue());
        assertEquals("display_live", app.pref("display_mode").getValue());
        assertEquals(View.INVISIBLE, browser.getVisibility());
        app.waitForLiveFrames();
        FilterLabelView label = app.activity.swipeView.statusIndicator;
        assertEquals("Sepia", label.titleView.getText().toString());
        assertEquals("Included", label.priceView.getText().toString());

        app.activity.onBackPressed();
        app.idle(100);
        assertEquals("display_browser", app.pref("display_mode").getValue());
        assertEquals(View.VISIBLE, app.activity.browserOverlay.getVisibility());

        app.pick("neon");
        assertEquals("display_live", app.pref("display_mode").getValue());
        app.activity.swipeView.buttonStrip.getChildAt(4).performClick();
        app.idle(100);
        assertEquals("display_browser", app.pref("display_mode").getValue());
        assertNotNull(app.activity.browserOverlay);
        assertEquals(View.VISIBLE, app.activity.browserOverlay.getVisibility());
        app.close();
    }
}
