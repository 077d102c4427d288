package com.mivovan.eyester;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.mivovan.prefs.ListPreference;
import com.mivovan.prefs.PreferenceStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts Eyester the way the system would (App: under Robolectric, on a phone held in landscape),
 * with native graphics and the billing stand-in as the store, draws the display's frames past the splash, prints what it shows and
 * writes a screenshot of the window to target/eyester.png. Run: mvn -B test -Dtest=EyesterLauncher [-Deyester.camera=IMAGE]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EyesterLauncher {
    @Test
    public void launch() throws Exception {
        App.installBilling("€0.99");
        // There is no idle here, so the frames below include the splash.
        App app = new App(0);
        View window = app.activity.getWindow().getDecorView();
        // One bitmap is reused. Each frame draws over the last, so the file holds the final frame.
        Bitmap screenshot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        // Four seconds of the display's frames, each 50 ms of looper time, with a little real
        // time between them for the app's own threads.
        for (int frame = 0; frame < 80; frame++) {
            app.idle(50);
            Thread.sleep(5);
            window.draw(new Canvas(screenshot));
        }

        PreferenceStore settings = app.activity.getRegistry();
        ListPreference filters = (ListPreference) settings.getPreference("filter_currentFilter");
        System.out.println("Display mode: " + settings.getPreference("display_mode").getValue());
        System.out.println("Filters: " + filters.getChoices());
        System.out.println("Current filter: " + filters.getValue());

        File file = new File("target/eyester.png");
        // The stream is closed even if compress fails.
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument has no effect.
            screenshot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());

        app.close();
    }
}
