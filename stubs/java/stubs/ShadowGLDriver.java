package stubs;

import android.opengl.GLES20;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

/**
 * Stand-in for the device's GL driver: Robolectric has no GPU, so the maximum texture size is a
 * fixed device value. The other GLES20 calls keep Robolectric's behaviour.
 */
@Implements(GLES20.class)
public class ShadowGLDriver extends ShadowGLES20 {
    public static final int MAX_TEXTURE_SIZE = 2048;

    @Implementation
    protected static void glGetIntegerv(int name, int[] params, int offset) {
        // Other names leave params untouched, unlike real GL.
        if (name == GLES20.GL_MAX_TEXTURE_SIZE) {
            params[offset] = MAX_TEXTURE_SIZE;
        }
    }
}
