/*
 * Drives the filter browser, a PreviewView of CarouselItems. It checks one item per filter choice,
 * labels taken from string resources, and thumbnails for items on screen. It also checks that a
 * pick goes to live mode and that the back key or a strip button returns to the browser. The
 * second test sets the layout and item positions directly to check centring, wrap-around and the
 * push between neighbours, then runs a ThumbnailLoader on its own thread.
 */
package com.mivovan.eyester;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.RectF;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;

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
            // Only items laid out within the browser's width are required to have a bitmap.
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
        // Button 4 of the strip leads back to the browser, as the back key did.
        app.activity.swipeView.buttonStrip.getChildAt(4).performClick();
        app.idle(100);
        assertEquals("display_browser", app.pref("display_mode").getValue());
        assertNotNull(app.activity.browserOverlay);
        assertEquals(View.VISIBLE, app.activity.browserOverlay.getVisibility());
        app.close();
    }

    /** How hard the first item is pushed away from the second at the given distance, in summed scales. */
    private static float push(PreviewView browser, RectF area, float distance) {
        // Every item from the third on is parked far to the right, 100000 px apart, so only the
        // second lies near the first. Both get scale 50, and the second sits distance × 100 px to
        // the right, 105 px for 1.05. The push is the negated x force after one update.
        CarouselItem item = (CarouselItem) browser.items.get(0), other = (CarouselItem) browser.items.get(1);
        for (int i = 2; i < browser.items.size(); i++) {
            ((CarouselItem) browser.items.get(i)).setPosition(100000 * i, 200);
        }
        item.setPosition(1500, 200);
        other.setPosition(1500 + distance * 100, 200);
        item.scale = other.scale = 50;
        item.update(browser.items.size(), area, 0, false);
        return -item.force.x;
    }

    @Test
    public void theCarouselCentresTheSelectionWrapsRoundAndPushesCloserItemsHarder() throws InterruptedException {
        App app = new App();
        PreviewView browser = app.activity.browserOverlay;
        RectF wide = new RectF(0, 0, 3000, 400);
        browser.layoutItems(wide);
        CarouselItem selected = app.browserItem(app.filter().getSelected());
        // layoutItems centres the selected filter's item in the 3000 px strip, at x = 1500.
        assertEquals(1500, selected.getPositionX(), 0.01f);
        // Drifted past the strip's left end, an item comes back in at its right end.
        selected.setPosition(1500 - browser.itemSpacing / 2 - 150, 200);
        selected.update(browser.items.size(), wide, 0, false);
        // Set 150 px beyond half a spacing left of centre, the item gets its anchor 150 px short
        // of half a spacing right of centre, one full spacing further right.
        assertEquals(1500 + browser.itemSpacing / 2 - 150, selected.getAnchor().x, 0.01f);

        // Items 105 px apart must push harder than items 115 px apart.
        assertTrue(push(browser, wide, 1.05f) > push(browser, wide, 1.15f));

        // A loader woken with no items keeps running until it is stopped.
        ThumbnailLoader loader = new ThumbnailLoader(browser, new ArrayList<>(), browser);
        // The loader is woken before its thread starts and has an empty item list; any exception
        // it throws is collected instead of being lost.
        Thread thread = new Thread(loader);
        ArrayList<Throwable> failures = new ArrayList<>();
        thread.setUncaughtExceptionHandler((t, e) -> failures.add(e));
        loader.wake();
        thread.start();
        // Spins until the thread parks in WAITING or has already ended, so that requestStop
        // reaches a waiting loader.
        while (thread.isAlive() && thread.getState() != Thread.State.WAITING) {
            Thread.sleep(5);
        }
        loader.requestStop();
        thread.join();
        // An empty failure list shows the loader's run ended without throwing.
        assertEquals(new ArrayList<Throwable>(), failures);
        app.close();
    }
}
