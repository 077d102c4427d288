/*
 * Checks swiping across the video to change filters. A press freezes the current frame and turns
 * on the filter transition. Slow drags then move past a dead zone to preview the next or the
 * previous filter. Letting go far enough keeps the new filter, while letting go short of that
 * returns to the one before.
 */
package com.mivovan.eyester;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.view.MotionEvent;

import com.mivovan.prefs.BooleanPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SwipeTest {
    /** Drags across the video by the given share of its height, slowly, from its centre. */
    private static void drag(App app, FilterSwipeView swipe, float share, boolean release) {
        Rect video = swipe.screenLayout.marginRect;
        float x = video.centerX(), y = video.centerY();
        // The distance scales with the video's shorter side: a share of -0.4 on 640x480 content is
        // -192 px, covered in ten moves of -19.2 px.
        float distance = share * Math.min(swipe.screenLayout.contentRect.width(), swipe.screenLayout.contentRect.height());
        // Each move is measured from the centre, so a later drag goes to its own distance from the
        // centre rather than adding to an earlier one.
        for (int i = 1; i <= 10; i++) {
            app.idle(100);
            app.touch(swipe, MotionEvent.ACTION_MOVE, x + distance * i / 10, y);
        }
        if (release) {
            app.idle(100);
            app.touch(swipe, MotionEvent.ACTION_UP, x + distance, y);
            // The long idle after release lets the view settle before a test reads the filter.
            app.idle(1000);
        }
    }

    @Test
    public void swipingCyclesFiltersAndAShortSwipeReturns() {
        App app = new App();
        app.pick("sepia");
        app.waitForLiveFrames();
        FilterSwipeView swipe = app.activity.swipeView;
        BooleanPreference transition = (BooleanPreference) app.pref("display_filterTransition");
        Rect video = swipe.screenLayout.marginRect;

        app.touch(swipe, MotionEvent.ACTION_DOWN, video.centerX(), video.centerY());
        // The press alone turns the transition on, before any move.
        assertTrue(transition.isChecked());
        app.waitFor("the frozen frame", () -> swipe.frameBitmap != null);
        // Past the dead zone to the left, the next filter is chosen, wrapping round to the first.
        drag(app, swipe, -0.04f, false);
        // A drag of 4 percent stays inside the dead zone, so the filter is unchanged.
        assertEquals("sepia", app.filter().getValue());
        drag(app, swipe, -0.4f, true);
        // Sepia is the last filter, so the next one wraps round to charcoal.
        assertEquals("charcoal", app.filter().getValue());
        assertFalse(transition.isChecked());

        // Rightwards selects the previous one, but let go short of half the width it returns.
        app.touch(swipe, MotionEvent.ACTION_DOWN, video.centerX(), video.centerY());
        drag(app, swipe, 0.15f, false);
        // Dragging right from charcoal previews sepia, the one before it.
        assertEquals("sepia", app.filter().getValue());
        drag(app, swipe, 0.15f, true);
        // The second drag ends at the same 15 percent, short of half the width, so the release
        // returns to charcoal.
        assertEquals("charcoal", app.filter().getValue());
        assertFalse(transition.isChecked());
        // The frozen frame is kept after the swipe ends.
        assertNotNull(swipe.frameBitmap);
        app.close();
    }
}
