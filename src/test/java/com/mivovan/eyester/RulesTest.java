/*
 * Checks the rules the screens are built on: how preferences report and keep their values, how a
 * store saves them, where the layout puts the video and the buttons, and which camera preview size
 * is chosen. Listeners collect change codes, and LayoutRects are read from a live App. Some checks
 * run under @Config screen qualifiers that give narrow, wide, tall or low screens.
 */
package com.mivovan.eyester;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.mivovan.prefs.BooleanPreference;
import com.mivovan.prefs.IntPreference;
import com.mivovan.prefs.ListPreference;
import com.mivovan.prefs.Preference;
import com.mivovan.prefs.PreferenceStore;
import com.mivovan.prefs.StringPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;

/** The rules that the jobs rest on: preferences, the screen layout and the camera's size choice. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RulesTest {
    /**
     * Collects every change code the preference reports to its listener, in order, so a test can
     * compare the whole sequence at once.
     */
    private static ArrayList<Integer> changes(Preference preference) {
        ArrayList<Integer> changes = new ArrayList<>();
        preference.addListener((p, change) -> changes.add(change));
        return changes;
    }

    @Test
    public void preferencesReportWhetherTheirValueChanged() {
        IntPreference delay = new IntPreference("delay", 1, 30, 10, true);
        ArrayList<Integer> delayChanges = changes(delay);
        delay.setCurrent(10);
        delay.setValue("12");
        delay.setValue("12.5");
        // Three calls leave only two reports, and the value stays 12, so "12.5" is not taken.
        // Together with the cases below, 1 fits a set that left the value as it was and 3 one that
        // changed it.
        assertEquals(Arrays.asList(1, 3), delayChanges);
        assertEquals(12, delay.getCurrent());

        BooleanPreference sounds = new BooleanPreference("sounds", false, true);
        ArrayList<Integer> soundChanges = changes(sounds);
        sounds.setValue("YES");
        sounds.setValue("on");
        // With a default of false, "YES" turns the value on and reports 3; "on" then finds it
        // already on and reports 1.
        assertEquals(Arrays.asList(3, 1), soundChanges);

        ListPreference mode = new ListPreference("mode", new String[] {"a", "b"}, "b", true);
        ArrayList<Integer> modeChanges = changes(mode);
        mode.select("c");
        mode.select("a");
        assertEquals("a", mode.getSelected());
        // "c" is not among the choices, so selecting it leaves "b" and is not reported; only the
        // move to "a" reports 3.
        assertEquals(Arrays.asList(3), modeChanges);
    }

    @Test
    public void newChoicesKeepTheSelectionOrResetIt() {
        ListPreference mode = new ListPreference("mode", new String[] {"a", "b", "c"}, "b", true);
        ArrayList<Integer> changes = changes(mode);
        mode.select("c");
        mode.setChoices(new ArrayList<>(Arrays.asList("a", "b", "c")));
        mode.setChoices(new ArrayList<>(Arrays.asList("c", "d")));
        assertEquals("c", mode.getSelected());
        mode.setChoices(new ArrayList<>(Arrays.asList("b", "e")));
        assertEquals("b", mode.getSelected());
        mode.setChoices(new ArrayList<>(Arrays.asList("x", "y")));
        assertEquals("x", mode.getSelected());
        // After "c" is selected, four new choice lists leave only three more reports. The
        // selection stays "c" while "c" is offered. It falls back to the default "b" when "b" is
        // offered and "c" is not, and to the first choice when neither is.
        assertEquals(Arrays.asList(3, 4, 6, 6), changes);
        mode.setChoices(new ArrayList<>());
        mode.setChoices(new ArrayList<>(Arrays.asList("p", "q")));
        // An empty list in between does not block the next one, which again selects its first
        // entry.
        assertEquals("p", mode.getSelected());
    }

    @Test
    public void theStoreSavesEnabledPreferencesAndLoadsThemBack() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PreferenceStore store = new PreferenceStore("test", activity);
        store.addPreference(new StringPreference("kept", "default", true));
        store.addPreference(new StringPreference("session", "default", false));
        store.getPreference("kept").setValue("changed");
        store.getPreference("session").setValue("changed");
        store.save(activity);

        // A fresh store under the same name reads back what the first one saved.
        PreferenceStore next = new PreferenceStore("test", activity);
        next.addPreference(new StringPreference("kept", "default", true));
        next.addPreference(new StringPreference("session", "default", false));
        next.load(activity);
        assertEquals("changed", next.getPreference("kept").getValue());
        // "session" was made with false as its last argument and was not saved, so here it keeps
        // its default.
        assertEquals("default", next.getPreference("session").getValue());
        // Only "kept" begins with "ke".
        assertEquals(1, next.findByPrefix("ke").size());
    }

    /** The swipe view's layout once a 4:3 camera frame has been drawn. */
    private static LayoutRects liveLayout(App app) {
        app.pick("sepia");
        app.waitForLiveFrames();
        app.idle(100);
        // The 4/3 factor in the layout checks below depends on this 640x480 frame.
        assertEquals("640x480", app.pref("camera_photoResolution").getValue());
        return app.activity.swipeView.screenLayout;
    }

    @Test
    public void onANarrowScreenTheButtonsOverlapTheVideoOutsideTheMargin() {
        App app = new App();
        LayoutRects layout = liveLayout(app);
        assertEquals(layout.baseRect.height(), layout.contentRect.height());
        // The video fills the screen's height and runs wider in proportion: a base 300 px high
        // gives a content width of round(400.0) = 400.
        assertEquals(Math.round(layout.baseRect.height() * 4 / 3f), layout.contentRect.width());
        assertTrue(layout.clipRect.isEmpty());
        // With no clip area, the buttons sit inside the video's right edge, beyond the margin
        // rectangle.
        assertTrue(layout.marginRect.right < layout.bounds.left);
        assertTrue(layout.bounds.right <= layout.contentRect.right);
        app.close();
    }

    @Test
    @Config(qualifiers = "w800dp-h320dp-land")
    public void onAWideScreenTheButtonsGoBesideTheCentredVideo() {
        App app = new App();
        LayoutRects layout = liveLayout(app);
        assertEquals(Math.round(layout.baseRect.height() * 4 / 3f), layout.contentRect.width());
        assertEquals(layout.contentRect.right, layout.clipRect.left);
        assertEquals(layout.clipRect, layout.bounds);
        // The gap left of the video equals the gap right of the buttons, give or take a pixel, so
        // video and buttons are centred together.
        assertEquals(layout.contentRect.left, layout.baseRect.right - layout.clipRect.right, 1);
        app.close();
    }

    @Test
    @Config(qualifiers = "w470dp-h420dp-land")
    public void onATallScreenTheVideoIsTrimmedEquallyAtTopAndBottom() {
        App app = new App();
        LayoutRects layout = liveLayout(app);
        assertEquals(layout.baseRect.width(), layout.contentRect.width());
        // The video fills the width and overflows the height. A video 40 px taller than the screen
        // has a top of -20 and a bottom 20 below the screen, and the check allows a pixel of
        // rounding.
        assertEquals(-layout.contentRect.top, layout.contentRect.bottom - layout.baseRect.bottom, 1);
        app.close();
    }

    @Test
    @Config(qualifiers = "w480dp-h200dp-land")
    public void onAScreenLowerThanTheButtonsTheyShrinkToFit() {
        App app = new App();
        ButtonRing strip = app.activity.swipeView.buttonStrip;
        int buttons = 0;
        for (int i = 0; i < strip.getChildCount(); i++) {
            buttons += strip.getChildAt(i).getLayoutParams().height;
        }
        // They fill the strip's height, give or take a pixel each for rounding.
        assertEquals(strip.getHeight(), buttons, strip.getChildCount());
        app.close();
    }

    @Test
    public void theCameraTakesThePreviewSizeNearest640x480UnlessOneWasChosen() {
        App first = new App();
        first.pick("sepia");
        first.waitForLiveFrames();
        ListPreference resolution = (ListPreference) first.pref("camera_photoResolution");
        // Both preview sizes offered by the camera are listed, and 640x480 is the one nearest the
        // target.
        assertEquals(Arrays.asList("320x240", "640x480"), resolution.getChoices());
        assertEquals("640x480", resolution.getSelected());
        resolution.select("320x240");
        // The test waits until the camera runs again at the new size, so that the second App below
        // starts after the choice has taken effect.
        first.waitFor("the camera reopened at 320x240", () -> first.activity.cameraManager.previewSize.width == 320
                && first.activity.cameraManager.currentState == CameraState.RUNNING);
        first.close();

        // A second App in the same test finds the saved choice, so its camera opens at 320x240
        // rather than at the size nearest 640x480.
        App second = new App();
        second.pick("sepia");
        second.waitForLiveFrames();
        assertEquals("320x240", second.pref("camera_photoResolution").getValue());
        assertEquals(320, second.activity.cameraManager.previewSize.width);
        second.close();
    }
}
