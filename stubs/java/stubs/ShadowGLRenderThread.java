package stubs;

import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowGLSurfaceView;

/**
 * Stand-in for GLSurfaceView's render thread, which Robolectric does not run. The renderer's
 * callbacks are posted to the main looper instead, so a run moves forward by idling the looper:
 * after setRenderer the surface is created and sized to the view, each requestRender leads to one
 * onDrawFrame (coalesced while one is pending), and queued events run in order.
 */
@Implements(GLSurfaceView.class)
public class ShadowGLRenderThread extends ShadowGLSurfaceView {
    @RealObject GLSurfaceView view;

    private final Handler thread = new Handler(Looper.getMainLooper());
    private GLSurfaceView.Renderer renderer;
    private boolean drawPending;

    @Implementation
    protected void setRenderer(GLSurfaceView.Renderer renderer) {
        this.renderer = renderer;
        thread.post(() -> {
            renderer.onSurfaceCreated(null, null);
            renderer.onSurfaceChanged(null, view.getWidth(), view.getHeight());
        });
    }

    @Implementation
    protected void requestRender() {
        synchronized (this) {
            if (renderer == null || drawPending) {
                return;
            }
            drawPending = true;
        }
        thread.post(() -> {
            synchronized (this) {
                drawPending = false;
            }
            renderer.onDrawFrame(null);
        });
    }

    @Implementation
    protected void queueEvent(Runnable event) {
        thread.post(event);
    }

    /**
     * The mode is ignored: frames come only from requestRender, unlike RENDERMODE_CONTINUOUSLY,
     * which redraws repeatedly.
     */
    @Implementation
    protected void setRenderMode(int renderMode) {
    }
}
