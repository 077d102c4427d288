package com.mivovan.eyester;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.View;

import com.mivovan.prefs.ListPreference;
import com.mivovan.prefs.PreferenceStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Starts Eyester the way the system would, under Robolectric on a phone held in landscape (its
 * accelerometer says so) with native graphics, lets it run past the splash, prints what it shows and writes a screenshot of the
 * window to target/eyester.png. Run: mvn -B test -Dtest=EyesterLauncher [-Deyester.camera=IMAGE]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EyesterLauncher {
    @Test
    public void launch() throws Exception {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        ActivityController<Eyester> controller = Robolectric.buildActivity(Eyester.class).setup();
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                .setValues(new float[] {9.7f, 0.5f, 0}).setTimestamp(1000000000L).build());
        View window = controller.get().getWindow().getDecorView();
        Bitmap screenshot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        // Four seconds of the display's frames, each 50 ms of looper time, with a little real
        // time between them for the app's own threads.
        for (int frame = 0; frame < 80; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(5);
            window.draw(new Canvas(screenshot));
        }

        PreferenceStore settings = controller.get().getRegistry();
        ListPreference filters = (ListPreference) settings.getPreference("filter_currentFilter");
        System.out.println("Display mode: " + settings.getPreference("display_mode").getValue());
        System.out.println("Filters: " + filters.getChoices());
        System.out.println("Current filter: " + filters.getValue());

        File file = new File("target/eyester.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            screenshot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());

        controller.pause().stop().destroy();
    }
}
