package stubs;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

import java.util.ArrayDeque;

/**
 * Stand-in for the camera device, which Robolectric does not have: a back camera (id 0) and a
 * front camera (id 1). While a preview with a buffer callback runs, about 30 times per second of
 * main looper time it fills a queued callback buffer with an NV21 frame of the preview size and
 * hands it to onPreviewFrame. The frame comes from the image file named by the system property
 * eyester.camera when it is set, else from a plain gradient. autoFocus reports success.
 */
@Implements(Camera.class)
public class ShadowCameraDevice extends ShadowCamera {
    static final long FRAME_MILLIS = 33;

    @RealObject Camera camera;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final ArrayDeque<byte[]> buffers = new ArrayDeque<>();
    private Camera.PreviewCallback callback;
    private boolean running;
    private byte[] frame;
    private final Runnable deliver = this::deliverFrame;

    @Implementation
    protected static int getNumberOfCameras() {
        return 2;
    }

    @Implementation
    protected static void getCameraInfo(int id, Camera.CameraInfo info) {
        // Any id other than 0 gives a front camera here, while Android throws a RuntimeException
        // for a camera id it does not have.
        info.facing = id == 0 ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
        // As on a phone: the back sensor is mounted a quarter turn from the natural portrait, the front one three.
        info.orientation = id == 0 ? 90 : 270;
    }

    @Implementation
    protected void setPreviewCallbackWithBuffer(Camera.PreviewCallback callback) {
        super.setPreviewCallbackWithBuffer(callback);
        synchronized (this) {
            this.callback = callback;
        }
    }

    @Implementation
    protected void addCallbackBuffer(byte[] buffer) {
        super.addCallbackBuffer(buffer);
        synchronized (this) {
            buffers.add(buffer);
        }
    }

    @Implementation
    protected void startPreview() {
        super.startPreview();
        synchronized (this) {
            running = true;
            frame = null;
        }
        main.postDelayed(deliver, FRAME_MILLIS);
    }

    @Implementation
    protected void stopPreview() {
        super.stopPreview();
        stop();
    }

    @Implementation
    protected void release() {
        super.release();
        stop();
    }

    @Implementation
    protected void autoFocus(Camera.AutoFocusCallback focusCallback) {
        super.autoFocus(focusCallback);
        // Focus always reports success here, whereas a device's AutoFocusCallback can receive
        // false.
        main.post(() -> invokeAutoFocusCallback(true, camera));
    }

    private synchronized void stop() {
        running = false;
        buffers.clear();
        main.removeCallbacks(deliver);
    }

    private void deliverFrame() {
        byte[] buffer;
        Camera.PreviewCallback target;
        synchronized (this) {
            if (!running) {
                return;
            }
            buffer = buffers.poll();
            target = callback;
            if (frame == null) {
                Camera.Size size = getParameters().getPreviewSize();
                frame = makeFrame(size.width, size.height);
            }
        }
        if (buffer != null && target != null) {
            System.arraycopy(frame, 0, buffer, 0, Math.min(frame.length, buffer.length));
            target.onPreviewFrame(buffer, camera);
        }
        synchronized (this) {
            if (running) {
                main.postDelayed(deliver, FRAME_MILLIS);
            }
        }
    }

    /** An NV21 frame: width * height luma bytes, then interleaved V and U at half resolution. */
    static byte[] makeFrame(int width, int height) {
        int[] argb = new int[width * height];
        String image = System.getProperty("eyester.camera");
        Bitmap decoded = image == null || image.isEmpty() ? null : BitmapFactory.decodeFile(image);
        if (decoded != null) {
            Bitmap.createScaledBitmap(decoded, width, height, true).getPixels(argb, 0, width, 0, 0, width, height);
        } else {
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    int r = 255 * x / width, g = 255 * y / height, b = 128;
                    argb[y * width + x] = 0xFF000000 | (r << 16) | (g << 8) | b;
                }
            }
        }

        byte[] nv21 = new byte[width * height * 3 / 2];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int c = argb[y * width + x];
                int r = (c >> 16) & 0xFF, g = (c >> 8) & 0xFF, b = c & 0xFF;
                nv21[y * width + x] = (byte)clamp((66 * r + 129 * g + 25 * b + 128 >> 8) + 16);
                if ((x & 1) == 0 && (y & 1) == 0) {
                    int uv = width * height + (y / 2) * width + x;
                    nv21[uv] = (byte)clamp((112 * r - 94 * g - 18 * b + 128 >> 8) + 128);
                    nv21[uv + 1] = (byte)clamp((-38 * r - 74 * g + 112 * b + 128 >> 8) + 128);
                }
            }
        }
        return nv21;
    }

    private static int clamp(int value) {
        return Math.max(0, Math.min(255, value));
    }
}
