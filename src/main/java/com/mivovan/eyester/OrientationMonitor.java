/*
 * Turns tilt readings into one of four screen rotations and a smoothed azimuth, both stored in
 * preferences. It reads the rotation-vector sensor, or the accelerometer if there is none, and
 * reduces each event to a 2D vector in the screen plane. The rotation whose axis dominates that
 * vector becomes a candidate. It is locked in only once it has built up enough dwell time, and
 * time counts for less the flatter the device lies. start() and stop() bracket the sensor events,
 * and any change to displayRotation re-derives deviceRotation.
 */
package com.mivovan.eyester;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;
import com.mivovan.prefs.FloatPreference;
import com.mivovan.prefs.IntPreference;
import com.mivovan.prefs.Preference;
import com.mivovan.prefs.PreferenceListener;

public class OrientationMonitor implements SensorEventListener, PreferenceListener {
    private SensorManager sensorManager;
    private Sensor sensor;
    IntPreference displayRotation, deviceRotation;
    FloatPreference azimuth;
    float[] rotationVector, rotationMatrix, remappedMatrix, planeVector;
    boolean primed;
    final float lowPassFactor = 0.1f; // weight of past data in the low pass filter
    private int candidateRotation, lockedRotation;
    private float switchThreshold, dwellTime;
    private long lastTimestamp;

    OrientationMonitor(Activity activity, IntPreference displayRotation, IntPreference deviceRotation, FloatPreference azimuth) {
        // get preference handles
        this.displayRotation = displayRotation;
        this.deviceRotation = deviceRotation;
        this.azimuth = azimuth;

        this.displayRotation.addListener(this);

        // allocate housekeeping variables
        rotationVector = new float[3]; // 3D rotation vector (copied from the sensor)
        rotationMatrix = new float[9]; // rotation matrix
        remappedMatrix = new float[9]; // display-oriented rotation matrix
        planeVector = new float[2]; // vector indicating plane orientation relative to flat screen
        primed = false;

        // initialize rotation locking
        candidateRotation = 0;
        // Chosen so that applyRotation() gives back the stored device rotation, e.g. display 1 and
        // device 2 give 3, and (3 - 1 + 4) % 4 = 2.
        lockedRotation = displayRotation.getCurrent() + (deviceRotation.getCurrent() + 4) % 4;
        switchThreshold = 0.3f;
        dwellTime = 0.5f;
        lastTimestamp = 0;

        // setup sensor manager
        sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        if (sensorManager != null) {
            sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
            if (sensor == null) {
                sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            }
        }
        else {
            sensor = null;
        }

        applyRotation();
    }

    private void applyRotation() {
        // deviceRotation is the locked rotation minus the display rotation, kept in 0..3 by adding
        // 4 before the modulo.
        deviceRotation.setCurrent((lockedRotation - displayRotation.getCurrent() + 4) % 4);
        Log.i("OrientationMonitor", "***** Rotation Changed to "+deviceRotation.getCurrent()+"*****");
    }

    public void start() {
        if (sensor != null) {
            // The sampling period is in microseconds, so 1000000 / 30 asks for about 30 events per
            // second.
            sensorManager.registerListener(this, sensor, 1000000 / 30);
        }
    }

    @Override
    public void onPreferenceChanged(Preference preference, int category) {
        applyRotation();
    }

    public void stop() {
        if (sensor != null) {
            sensorManager.unregisterListener(this);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) { }

    @Override
    public void onSensorChanged(SensorEvent event) {
        long timestamp = event.timestamp / 1000000L;
        // Milliseconds between events, clamped to 0..1000 and turned into seconds. On the first
        // event lastTimestamp is 0, so the gap is clamped to a full second.
        float timespan = (float) Math.max(Math.min(timestamp - lastTimestamp, 1000L), 0L)/1000.0f;
        lastTimestamp = timestamp;

        if (event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
            // compute direction of screen normal
            for (int i = 0; i < 3; i++) {
                rotationVector[i] = event.values[i];
            }
            SensorManager.getRotationMatrixFromVector(rotationMatrix, rotationVector);
            // Transposes the matrix, so entries 2 and 5 below come from rotationMatrix[6] and [7]:
            // the world vertical in device x and y. Its length shrinks as the screen lies flat.
            for (int i = 0; i < 9; i++) { // swap rows and columns
                remappedMatrix[i] = rotationMatrix[(i % 3) * 3 + (i / 3)];
            }
            planeVector[0] = remappedMatrix[2];
            planeVector[1] = remappedMatrix[5];
        }
        else {
            planeVector[0] = event.values[0];
            planeVector[1] = event.values[1];

            // normalize the gravity vector
            float norm = (float) Math.sqrt(planeVector[0] * planeVector[0] + planeVector[1] * planeVector[1]);
            // Fallback gravity is scaled to unit length, so it carries no flatness information the
            // way the rotation-vector data does.
            planeVector[0] /= norm;
            planeVector[1] /= norm;
        }

        float maxCoordinate;
        int rotation;

        // The dominant axis and its sign pick the rotation: +x is 1, -x is 3, +y is 0 and -y is 2.
        // Ties go to the y axis.
        if (Math.abs(planeVector[0]) > Math.abs(planeVector[1])) {
            if (planeVector[0] > 0) {
                maxCoordinate = planeVector[0];
                rotation = 1;
            }
            else {
                maxCoordinate = -planeVector[0];
                rotation = 3;
            }
        }
        else {
            if (planeVector[1] > 0) {
                maxCoordinate = planeVector[1];
                rotation = 0;
            }
            else {
                maxCoordinate = -planeVector[1];
                rotation = 2;
            }
        }

        // compute divergence of orientation
        float pitch = (float) Math.acos(maxCoordinate) * 2 / (float) Math.PI;

        // set the candidate orientation; the first event always takes the current one
        if (rotation != this.lockedRotation || !primed) {
            // Switching to a new candidate restarts its dwell time from zero.
            if (rotation != candidateRotation) {
                candidateRotation = rotation;
                dwellTime = 0;
            }
            // Pitch maps the dominant component from 1..0 onto 0..1. At a diagonal tilt (0.707)
            // pitch is 0.5, so 33 ms events add about 0.017 each. That means about 18 events
            // before the 0.3 threshold is passed.
            dwellTime += timespan * (1 - pitch);
        }
        else {
            dwellTime = 0;
        }

        // if candidate has matured, adopt it
        if ((Math.abs(planeVector[0]) > 0) && (Math.abs(planeVector[1]) > 0) && (dwellTime > switchThreshold || !primed)) {
            // Adopted when the threshold is crossed, or at once on the first event. Both
            // components must be nonzero.
            lockedRotation = candidateRotation;
            applyRotation();
            dwellTime = 0;
        }

        // apply low-pass to azimuth
        if (Math.sqrt(planeVector[0] * planeVector[0] + planeVector[1] * planeVector[1]) > 0.2) {
            // Weight kept from the old azimuth: 0.1 after a full second, about 0.93 after 33 ms.
            float lowPass = (float) Math.pow(lowPassFactor, timespan);
            float newAzimuth = (float) Math.PI / 2 - (float) Math.atan2(planeVector[1], planeVector[0]) - displayRotation.getCurrent() * (float) Math.PI / 2;
            float oldAzimuth = azimuth.getCurrent();
            // Shifts the old angle by a full turn so it lies within π of the new one. Old 3.0 and
            // new -3.0 then blend near -3, not through 0.
            if (oldAzimuth - newAzimuth > Math.PI) {
                oldAzimuth -= 2 * Math.PI;
            } else if (oldAzimuth - newAzimuth < -Math.PI) {
                oldAzimuth += 2 * Math.PI;
            }
            newAzimuth = oldAzimuth * lowPass + newAzimuth * (1 - lowPass);
            azimuth.setCurrent(newAzimuth);
        }

        // Cleared only by construction, so only the first event forces adoption.
        primed = true;
    }
}
