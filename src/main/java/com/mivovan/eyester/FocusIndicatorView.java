/*
 * Draws an animated focus ring of two counter-rotating sets of short spokes while the focus-lock
 * request preference is checked. The preference listener records when the request and the lock
 * happened and triggers redraws. onDraw derives the rotation from those times: the ring turns at
 * 72 degrees per second until the lock. It then freezes, snaps to the spoke grid and merges both
 * rings over 0.2 s.
 */
package com.mivovan.eyester;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import com.mivovan.prefs.BooleanPreference;
import com.mivovan.prefs.Preference;
import com.mivovan.prefs.PreferenceListener;

public class FocusIndicatorView extends View implements PreferenceListener {
    BooleanPreference focusLockRequest;
    BooleanPreference focusLocked;

    long requestTime;
    long lockTime;

    Paint outerPaint;
    Paint innerPaint;

    public FocusIndicatorView(Eyester eyester) {
        super(eyester);

        focusLockRequest = (BooleanPreference)eyester.getRegistry().getPreference("camera_focusLockRequest");
        focusLocked = (BooleanPreference)eyester.getRegistry().getPreference("camera_focusLocked");
        focusLockRequest.addListener(this);
        focusLocked.addListener(this);

        outerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        outerPaint.setColor(0xD0FFFFFF);
        outerPaint.setStyle(Paint.Style.STROKE);

        innerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        innerPaint.setColor(0x80808080);
        innerPaint.setStyle(Paint.Style.STROKE);
    }

    @Override
    public void onPreferenceChanged(Preference p, int reason) {
        if ((reason & 2) != 0) {
            if (p == focusLockRequest) {
                if (!focusLockRequest.isChecked()) {
                    setVisibility(View.INVISIBLE);
                } else {
                    requestTime = System.currentTimeMillis();
                    setVisibility(View.VISIBLE);
                }
            }
            if (p == focusLocked) {
                if (focusLocked.isChecked()) {
                    lockTime = System.currentTimeMillis();
                } else {
                    // A lockTime of 0 marks no lock; onDraw then starts the merge timer on its
                    // next locked frame.
                    lockTime = 0;
                }
            }
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // All sizes follow the smaller side. For an 800 by 1200 view, radius is 100, inner 55,
        // outer 25 and serration 20. The stroke is then (55 + 12.5) * pi / 32, about 6.6 px, which
        // is half the spoke spacing on the ring of radius 67.5.
        float radius = Math.min(getWidth(), getHeight()) / 8.0f;
        float inner = radius * 0.55f;
        float outer = radius * 0.25f;
        float serration = radius * 0.2f;
        float transition = 0.5f;
        int spokes = 32;
        float strokeWidth = (inner + outer * transition) * (float)Math.PI / spokes;

        if (focusLockRequest.isChecked()) {
            float rotation = 72.0f * (System.currentTimeMillis() - requestTime) / 1000.0f;
            float removal = 1.0f;

            float cx = getWidth() / 2.0f;
            float cy = getHeight() / 2.0f;

            innerPaint.setStrokeWidth(strokeWidth);
            outerPaint.setStrokeWidth(strokeWidth / 2);
            if (focusLocked.isChecked()) {
                if (lockTime == 0)
                    lockTime = System.currentTimeMillis();
                float progress = (System.currentTimeMillis() - lockTime) / 1000.0f;
                if (progress < 0.2f)
                    removal = 1.0f - progress / 0.2f;
                else
                    removal = 0.0f;
                rotation = 72.0f * (lockTime - requestTime) / 1000.0f;
            }

            // Once merging starts, the rotation snaps to the 11.25 degree spoke grid plus a
            // quarter step. A rotation of 100 gives round(0.75 + 8.89) = 10, then (10 + 0.25) *
            // 11.25 = 115.3 degrees.
            if (removal < 1.0f)
                rotation = ((float)Math.round(0.75f + rotation * spokes / 360.0f) + 0.25f) * 360 / spokes;

            for (int side = 0; side < 2; side++) {
                // At removal 1 the mirrored side 0 sits at radius inner and side 1 at inner +
                // outer. At removal 0 both sit at inner + outer / 2, so the two rings close onto
                // each other.
                float lr = inner + (outer * (transition * (1.0f - removal) + side * removal));
                float tr = lr + serration;

                for (int spoke = 0; spoke < spokes; spoke++) {
                    float angle = spoke * 360.0f / spokes + rotation;
                    if (side == 0)
                        angle = -angle;

                    float cos = (float)Math.cos(angle * Math.PI / 180.0);
                    float sin = (float)Math.sin(angle * Math.PI / 180.0);
                    float sx = cx + lr * cos;
                    float sy = cy + lr * sin;
                    float ex = cx + tr * cos;
                    float ey = cy + tr * sin;
                    // Each spoke is drawn twice, a wide grey stroke under a white one half as
                    // wide, which gives an outlined line.
                    canvas.drawLine(sx, sy, ex, ey, innerPaint);
                    canvas.drawLine(sx, sy, ex, ey, outerPaint);
                }
            }

            // Redraws every 30 ms while spinning (removal stays 1) or while locked; once the
            // request is cleared, nothing more is scheduled.
            if (focusLocked.isChecked() || removal > 0.0f)
                postInvalidateDelayed(30);
        }
    }
}
