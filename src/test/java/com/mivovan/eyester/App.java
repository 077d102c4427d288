package com.mivovan.eyester;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.mivovan.prefs.ListPreference;
import com.mivovan.prefs.Preference;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubs.BillingStandIn;

/** Starts Eyester as the launcher does and drives it as a user would. */
class App {
    final ActivityController<Eyester> controller;
    final Eyester activity;
    final SensorManager sensors;
    final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    long sensorMillis = 1000;

    /** Starts the app on a phone held in landscape, with its top to the left, and waits past the splash. */
    App() {
        this(3100);
    }

    App(long idleMillis) {
        sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(accelerometer);
        // Setup takes the activity through create, start and resume until it is visible, so it is
        // showing before the sensor reading arrives.
        controller = Robolectric.buildActivity(Eyester.class).setup();
        activity = controller.get();
        // Gravity along x, with a little along y, is the landscape pose described above.
        gravity(9.7f, 0.5f, 0);
        idle(idleMillis);
    }

    /** Installs the billing stand-in, with the given price, where PurchaseManager looks for Play's billing service. */
    static BillingStandIn installBilling(String price) {
        // Tests call this before constructing App, so the binding exists when the activity starts.
        String bind = "com.android.vending.billing.InAppBillingService.BIND";
        BillingStandIn standIn = new BillingStandIn(RuntimeEnvironment.getApplication(), price);
        ComponentName play = new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addServiceIfNotPresent(play);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForService(play, new IntentFilter(bind));
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(bind).setPackage("com.android.vending"), play, standIn);
        return standIn;
    }

    /** The accelerometer reads this gravity the given time after its previous reading. */
    void gravity(float x, float y, long millisLater) {
        sensorMillis += millisLater;
        // Timestamps are in nanoseconds. The first reading, at 1000 ms, is stamped 1,000,000,000.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                .setValues(new float[] {x, y, 0}).setTimestamp(sensorMillis * 1000000L).build());
    }

    /** Lets the main looper run for the given time of looper time. */
    void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Idles the main looper until the camera and purchase threads have brought about the condition. */
    void waitFor(String what, BooleanSupplier condition) {
        // The 20 second deadline is wall-clock time. The threads run in real time, while the
        // looper clock only moves with idle.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            idle(20);
            try {
                // The real sleep gives the camera and purchase threads time to run between looper
                // steps.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // The condition is checked once more, so a success on the final pass is not reported as a
        // timeout.
        assertTrue("timed out waiting for " + what, condition.getAsBoolean());
    }

    Preference pref(String key) {
        return activity.getRegistry().getPreference(key);
    }

    ListPreference filter() {
        return (ListPreference) pref("filter_currentFilter");
    }

    /** Sends a touch event with the given screen coordinates to the view. */
    void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        // The event came from the pool, so it is recycled once dispatched.
        event.recycle();
    }

    /** Draws the view as the display would show it. */
    void render(View view) {
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    CarouselItem browserItem(String filter) {
        for (Object item : activity.browserOverlay.items) {
            if (((CarouselItem) item).getKey().equals(filter)) return (CarouselItem) item;
        }
        // Null when no item has the key, in which case pick fails on the null item.
        return null;
    }

    /** Taps the browser's item for the filter, which turns to live mode with that filter. */
    void pick(String filter) {
        // The overlay is drawn before the item positions are read.
        render(activity.browserOverlay);
        CarouselItem item = browserItem(filter);
        touch(activity.browserOverlay, MotionEvent.ACTION_DOWN, item.getPositionX(), item.getPositionY());
        touch(activity.browserOverlay, MotionEvent.ACTION_UP, item.getPositionX(), item.getPositionY());
        idle(100);
    }

    /** Waits until frames from the camera are drawn with the current filter. */
    void waitForLiveFrames() {
        waitFor("camera running", () -> activity.cameraManager != null && activity.cameraManager.currentState == CameraState.RUNNING);
        waitFor("a frame drawn with the current filter",
                () -> filter().getSelected().equals(pref("filter_renderedFilter").getValue()));
    }

    void close() {
        // The lifecycle is wound down in the order Android runs it.
        controller.pause().stop().destroy();
    }
}
