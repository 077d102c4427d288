/*
 * Stand-in for libfilterdisplay.so, the app's native OpenGL filter renderer. There is no GPU here,
 * so no filter effect is drawn: it lists the filters, accepts the renderer's settings and hands
 * back captures and snapshots made from the camera frame's luma as grey pixels, so that the Java
 * side of FilterDisplay runs as it does on a device.
 */
#include <jni.h>
#include <math.h>
#include <string.h>

#define FN(name) JNICALL Java_com_mivovan_eyester_FilterDisplay_##name

static const char *filterList =
    "<filterlist>"
    "<filter><name>sepia</name><pack>basic</pack><category>colour</category><optionslist>"
    "<option><name>strength</name><type>float</type><min>0</min><max>1</max><value>0.5</value>"
    "<units>None</units></option></optionslist></filter>"
    "<filter><name>pencil</name><pack>artist</pack><category>drawing</category><optionslist>"
    "<option><name>detail</name><type>int</type><min>1</min><max>5</max><value>3</value>"
    "<units>None</units></option>"
    "<option><name>paper</name><type>enumeration</type><value>rough</value>"
    "<validvalues> <value>smooth</value> <value>rough</value> </validvalues></option></optionslist></filter>"
    "<filter><name>charcoal</name><pack>artist</pack><category>drawing</category><optionslist/></filter>"
    "<filter><name>neon</name><pack>artist</pack><category>colour</category><optionslist/></filter>"
    "<filter><name>oilpainting</name><pack>artist</pack><category>painting</category><optionslist/></filter>"
    "<filter><name>pointillism</name><pack>artist</pack><category>painting</category><optionslist/></filter>"
    "<filter><name>graphicnovel</name><pack>artist</pack><category>drawing</category><optionslist/></filter>"
    "</filterlist>";

/* The last capture matrix, which lays out the captured pixels. */
static int captureMatrix[4] = {1, 0, 0, 1};

void FN(nativeGetFilterList)(JNIEnv *env, jclass cls, jbyteArray description, jint maximumLength)
{
    jbyte *out = (*env)->GetByteArrayElements(env, description, NULL);
    size_t length = strlen(filterList);

    if (length > (size_t)maximumLength)
        length = maximumLength;
    memcpy(out, filterList, length);
    /* As a C string: the rest of the buffer is zero. */
    memset(out + length, 0, maximumLength - length);
    (*env)->ReleaseByteArrayElements(env, description, out, 0);
}

static jint grey(const jbyte *luma, int index)
{
    jint y = (unsigned char)luma[index];
    return (jint)(0xFF000000u | (y << 16) | (y << 8) | y);
}

void FN(nativeDraw)(JNIEnv *env, jclass cls, jbyteArray frame, jint width, jint height,
                    jint frameNumber, jlong timestamp, jlong processTime, jintArray capturePixels,
                    jintArray snapshotPixels, jintArray snapshotInfo, jint freezeBlur)
{
    jbyte *luma = (*env)->GetByteArrayElements(env, frame, NULL);

    if (capturePixels != NULL) {
        jint *out = (*env)->GetIntArrayElements(env, capturePixels, NULL);
        /* A zero first entry is a quarter turn: the capture is as wide as the frame is tall. */
        int outWidth = captureMatrix[0] != 0 ? width : height;
        int outHeight = captureMatrix[0] != 0 ? height : width;

        for (int y = 0; y < outHeight; y++) {
            for (int x = 0; x < outWidth; x++) {
                /* Doubled coordinates about the centre keep the rotation in whole numbers. */
                int u = 2 * x - (outWidth - 1), v = 2 * y - (outHeight - 1);
                int sx = (captureMatrix[0] * u + captureMatrix[1] * v + width - 1) / 2;
                int sy = (captureMatrix[2] * u + captureMatrix[3] * v + height - 1) / 2;
                out[y * outWidth + x] = grey(luma, sy * width + sx);
            }
        }
        (*env)->ReleaseIntArrayElements(env, capturePixels, out, 0);
    }

    if (snapshotPixels != NULL && snapshotInfo != NULL) {
        jint capacity = (*env)->GetArrayLength(env, snapshotPixels);
        jint *out = (*env)->GetIntArrayElements(env, snapshotPixels, NULL);
        jint info[2];
        double scale = sqrt((double)capacity / ((double)width * height));
        int outWidth = (int)(width * scale), outHeight = (int)(height * scale);

        if (outWidth < 1) outWidth = 1;
        if (outHeight < 1) outHeight = 1;
        for (int y = 0; y < outHeight; y++)
            for (int x = 0; x < outWidth; x++)
                out[y * outWidth + x] = grey(luma, (y * height / outHeight) * width + x * width / outWidth);
        info[0] = outWidth;
        info[1] = outHeight;
        (*env)->SetIntArrayRegion(env, snapshotInfo, 0, 2, info);
        (*env)->ReleaseIntArrayElements(env, snapshotPixels, out, 0);
    }

    (*env)->ReleaseByteArrayElements(env, frame, luma, JNI_ABORT);
}

void FN(nativeSetCaptureMatrix)(JNIEnv *env, jclass cls, jint a, jint b, jint c, jint d)
{
    captureMatrix[0] = a;
    captureMatrix[1] = b;
    captureMatrix[2] = c;
    captureMatrix[3] = d;
}

/* No textures are needed, since no filter effect is drawn. */
jboolean FN(nativeGetNextRequiredTexture)(JNIEnv *env, jclass cls, jbyteArray name, jint maximumLength)
{
    return JNI_FALSE;
}

/* The calls below are accepted; nothing that they set is read again. */
void FN(nativeInitialise)(JNIEnv *env, jclass cls) {}
void FN(nativeDestroy)(JNIEnv *env, jclass cls) {}
void FN(nativeResize)(JNIEnv *env, jclass cls, jint width, jint height) {}
void FN(nativeSetTexture)(JNIEnv *env, jclass cls, jintArray pixels, jint width, jint height) {}
void FN(nativeSetConfig)(JNIEnv *env, jclass cls, jstring name, jstring value) {}
void FN(nativeSetBorders)(JNIEnv *env, jclass cls, jint left, jint top, jint right, jint bottom) {}
void FN(nativeSetBlurRegion)(JNIEnv *env, jclass cls, jint id, jfloat a, jfloat b, jfloat c, jfloat d,
                             jfloat e, jfloat f, jfloat g, jfloat h, jint r, jboolean opaque) {}
void FN(nativeClearBlurRegion)(JNIEnv *env, jclass cls, jint id) {}
void FN(nativeSetDisplayMatrix)(JNIEnv *env, jclass cls, jint a, jint b, jint c, jint d) {}
