/*
 * Checks that the current-filter list holds the renderer's seven filters, sorted by their display
 * names. It also checks that each filter's options become typed preferences under
 * filterOption_<filter>_<name> keys, with their ranges, defaults and choices.
 */
package com.mivovan.eyester;

import static org.junit.Assert.assertEquals;

import com.mivovan.prefs.FloatPreference;
import com.mivovan.prefs.IntPreference;
import com.mivovan.prefs.ListPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FilterListTest {
    @Test
    public void theRenderersFiltersBecomeTheChoicesSortedByDisplayNameWithTheirOptions() {
        App app = new App();
        ArrayList<String> expected = new ArrayList<>(Arrays.asList(
                "sepia", "pencil", "charcoal", "neon", "oilpainting", "pointillism", "graphicnovel"));
        // Sorting by getStringByName makes the expected order follow the localized names, not the
        // keys.
        expected.sort(Comparator.comparing(app.activity::getStringByName));
        assertEquals(expected, app.filter().getChoices());

        // Float, int and list options map to FloatPreference, IntPreference and ListPreference;
        // each cast fails if a key has another kind.
        FloatPreference strength = (FloatPreference) app.pref("filterOption_sepia_strength");
        assertEquals(0f, strength.getMin(), 0);
        assertEquals(1f, strength.getMax(), 0);
        assertEquals(0.5f, strength.getCurrent(), 0);
        IntPreference detail = (IntPreference) app.pref("filterOption_pencil_detail");
        assertEquals(1, detail.getMin());
        assertEquals(5, detail.getMax());
        assertEquals(3, detail.getCurrent());
        ListPreference paper = (ListPreference) app.pref("filterOption_pencil_paper");
        assertEquals(Arrays.asList("smooth", "rough"), paper.getChoices());
        assertEquals("rough", paper.getSelected());
        app.close();
    }
}
