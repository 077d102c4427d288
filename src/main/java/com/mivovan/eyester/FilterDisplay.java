package com.mivovan.eyester;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.lang.ref.WeakReference;
import java.nio.IntBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Vector;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.mivovan.prefs.BooleanPreference;
import com.mivovan.prefs.FloatPreference;
import com.mivovan.prefs.FrameBuffer;
import com.mivovan.prefs.FrameProcessor;
import com.mivovan.prefs.IntPreference;
import com.mivovan.prefs.ListPreference;
import com.mivovan.prefs.Preference;
import com.mivovan.prefs.PreferenceListener;
import com.mivovan.prefs.PreferenceStore;
import com.mivovan.prefs.StringPreference;

/**
 * A view that is backed by an OpenGL context that runs the filters on the frames it is given.
 */
public class FilterDisplay extends GLSurfaceView implements GLSurfaceView.Renderer,
                                                            PreferenceListener,
                                                            FrameProcessor {
    /**
     * At least this many frame times are kept even when older than the window, so getFPS always
     * has a gap to average once two frames have been drawn.
     */
    final int minFpsSamples = 2;
    /**
     * Frame times older than this many milliseconds are dropped from the FPS history, so getFPS
     * averages over roughly the last five seconds.
     */
    final int fpsWindowMillis = 5000;

    /**
     * The renderer interface which contains the GL callbacks
     */
    Renderer renderer = null;

    /**
     * Information about the current frame being processed.
     */
    FrameBuffer currentFrame = null;

    /**
     * The most recent frame which we should process. If no new frames are available, the current
     * frame is drawn again.
     */
    FrameBuffer pendingFrame = null;

    /**
     * The previous frame which is no longer needed. It is handed back to the caller so that the
     * caller can re-use it.
     */
    FrameBuffer spareFrame = null;
    
    /**
     * The current filter we are rendering.
     */
    ListPreference currentFilter = null;

    /**
     * The maximum texture size that we can work with
     */
    int maxTextureSize = 0;

    /**
     * Passed to the native draw to freeze the blur.
     */
    boolean freezeBlur = false;

    /**
     * Guards snapshotRequested, which is set from any thread and read and cleared once per drawn
     * frame.
     */
    Object snapshotLock = new Object();

    boolean snapshotRequested = false;

    /** The listener which is told about the pending captures */
    CaptureController shutterListener;

    /**
     * Held weakly so this view does not keep the result listener alive; onDrawFrame skips the
     * blurred snapshot when it has been collected.
     */
    WeakReference resultListenerRef = null;

    /**
     * Written by setScreenLayout under layoutLock and taken by the next drawn frame, which clears
     * it whether or not it differs from the active layout.
     */
    LayoutRects pendingScreenLayout = null;

    /**
     * Only replaced after a draw has applied the layout's borders and blur region.
     */
    LayoutRects activeScreenLayout = null;

    /** The activity this view is being used in. */
    Activity activity;

    /** The region manager where we add/remove regions **/
    BlurRegionManager blurManager;
    
    /**
     * Id of the blur region this view registered with the manager, or -1 when none is registered.
     */
    int blurRegionId = -1;

    /**
     * A cache of the values we must send to the native interface. This is cleared each
     * frame so that when we have many updates we only send the latest value for each key.
     */
    HashMap<String, String> configValues;
    
    /**
     * The settings and the preferences that are read while rendering.
     */
    PreferenceStore settings;
    StringPreference renderedFilter;
    IntPreference orientation;
    IntPreference uiRotation;
    ListPreference inputMode;

    int surfaceWidth;
    int surfaceHeight;
    /**
     * Reset to 0 each time a GL context is created.
     */
    int surfaceReady;
    
    int pendingShutters = 0;

    /** The transformation to apply to the scene to capture frames. */
    int captureMatrix[];

    /** The transformation to apply to the scene to display live */
    int displayMatrix[];
    
    /**
     * Never advanced here; nativeDraw is always passed frame number 0.
     */
    int frameCounter;
    
    long lastFrameTime = -1;
    
    boolean frameReady = false;
    
    /**
     * Draw times in milliseconds, oldest first; guarded by locking the list itself.
     */
    LinkedList<Long> frameTimes = new LinkedList<Long>();
    
    /**
     * Guards the hand-off between currentFrame, pendingFrame and spareFrame across the producer
     * and GL threads.
     */
    Object frameLock = new Object();
    
    /**
     * Guards the pending and active layouts and freezeBlur.
     */
    Object layoutLock = new Object();

    public FilterDisplay(Activity activity,
                         PreferenceStore settings,
                         BlurRegionManager blurManager,
                         FilterSwipeView resultListener) {
        super(activity);
        
        this.activity = activity;
        this.blurManager = blurManager;
        this.blurManager.setDisplay(this);
        
        shutterListener = null;
        resultListenerRef = new WeakReference(resultListener);

        // Eight bits each for red, green and blue, with no alpha, depth or stencil buffer.
        setEGLConfigChooser(8, 8, 8, 0, 0, 0);
        
        setEGLContextClientVersion(2);

        setZOrderMediaOverlay(true);

        configValues = new HashMap<String, String>();
        this.settings = settings;
        this.settings.addListenerToAll(this);
        currentFilter = ((ListPreference)settings.getPreference("filter_currentFilter"));
        renderedFilter = ((StringPreference)settings.getPreference("filter_renderedFilter"));
        orientation = ((IntPreference)settings.getPreference("display_orientation"));
        uiRotation = ((IntPreference)settings.getPreference("display_uiRotation"));
        inputMode = ((ListPreference)settings.getPreference("camera_inputMode"));

        pendingShutters = 0;
        frameCounter = 0;
        lastFrameTime = -1;
        // No frame is drawn until onResume clears this.
        paused = true;
        
        // Called here before any GL context exists so that loadFilterList below can read the
        // filter list straight away.
        nativeInitialise();

        // Always true on a new instance since the field starts false; onSurfaceCreated tests it
        // again so the list loads only once.
        if (!initialised) {
            loadFilterList();
            initialised = true;
        }
    }

    /**
     * Set once this display has loaded the filter list into the settings.
     */
    boolean initialised = false;

    /**
     * These methods form the JNI binding onto the native implementation of the OpenGL
     * renderer. These should only be called from the GLSurfaceView thread when the EGL
     * context is bound.
     */
    public static native void nativeInitialise();
    public static native void nativeDestroy();
    public static native void nativeResize(int width, int height);
    
    public static native void nativeDraw(byte filterList[], int inWidth, int inHeight, int frameNumber, long timestamp, long processTime, int capturePixels[], int snapshotPixels[], int snapshotInfo[], int freezeBlur);
    public static native void nativeGetFilterList(byte description[], int maximumLength);
    public static native boolean nativeGetNextRequiredTexture(byte name[], int maximumLength);
    public static native void nativeSetTexture(int pixelData[], int width, int height);
    public static native void nativeSetConfig(String name, String value);
    public static native void nativeSetBorders(int left, int top, int right, int bottom);

    public static native void nativeSetBlurRegion(int id, float x0, float y0, float x1, float y1, float x2, float y2, float x3, float y3, int radius, boolean opaque);
    public static native void nativeClearBlurRegion(int id);

    static {
        // The native methods above cannot be called until this library is loaded when the class is
        // first used.
        System.loadLibrary("filterdisplay");
    }
    
    /**
     * Unregisters the blur region and the settings listener before the native renderer is
     * destroyed.
     */
    protected void release() {
        if(blurRegionId != -1) {
            getBlurredRegionManager().removeRegion(blurRegionId);
        }
        
        blurRegionId = -1;

        settings.removeListenerFromAll(this);

        nativeDestroy();
    }

    @Override
    public void onPreferenceChanged(Preference pref, int flags) {
        // Only changes flagged with bit 2 are queued for the native renderer; a later change to
        // the same key replaces the queued value.
        if ((flags & 2) != 0) {
            synchronized (configValues) {
                configValues.put(pref.getKey(), pref.getValue());
            }
        }
    }

    /**
     * Reads the options listed under the given node and adds them to the given vector.
     */
    private void parseOptions(Node node, Vector<Preference> options) {
        NodeList children = node.getChildNodes();

        // Every child node is read as an option, including whitespace text nodes, which end up
        // with the default name and type and are skipped by the switch below.
        for (int option = 0; option < children.getLength(); ++option) {
            Node optionNode = children.item(option);
            // Defaults used for any field the option leaves out; an int option with no min or max
            // gets the range -1000000 to 1000000.
            String name = "Nameless Option";
            String type = "Unknown Type";
            String min = "-1000000";
            String max = "1000000";
            String value = "0";
            String units = "None";
            ArrayList<String> validValues = null;

            NodeList optionChildNodes = optionNode.getChildNodes();
            for (int i = 0; i < optionChildNodes.getLength(); i++) {
                Node child = optionChildNodes.item(i);
                switch(child.getNodeName()) {
                    case "validvalues":
                        NodeList enumNodes = child.getChildNodes();
                        int enumCount = enumNodes.getLength();
                        validValues = new ArrayList<String>();

                        for (int entry = 0; entry < enumCount; ++entry) {
                            // Whitespace between the values is skipped; every other child of
                            // validvalues must have a text child, or this throws and loadFilterList
                            // stops parsing.
                            if (enumNodes.item(entry).getNodeType() != Document.TEXT_NODE) {
                                validValues.add(enumNodes.item(entry).getFirstChild().getNodeValue());
                            }
                        }
                        break;
                        
                    case "name":
                        name = child.getFirstChild().getNodeValue();
                        break;
                    case "min":
                        min = child.getFirstChild().getNodeValue();
                        break;
                    case "max":
                        max = child.getFirstChild().getNodeValue();
                        break;
                    case "type":
                        type = child.getFirstChild().getNodeValue();
                        break;
                    case "value":
                        value = child.getFirstChild().getNodeValue();
                        break;
                    case "units":
                        units = child.getFirstChild().getNodeValue();
                        break;
                }
            }
            
            switch (type) {
                case "bool":
                    options.add(new BooleanPreference(name, Boolean.parseBoolean(value), false));
                    break;
                // Double options are parsed but not added.
                case "double":
                    break;
                case "float":
                    options.add(new FloatPreference(name,
                                                    units,
                                                    Float.parseFloat(min),
                                                    Float.parseFloat(max),
                                                    Float.parseFloat(value),
                                                    false));
                    break;
                case "int":
                    options.add(new IntPreference(name,
                                                  units,
                                                  Integer.parseInt(min),
                                                  Integer.parseInt(max),
                                                  Integer.parseInt(value),
                                                  false));
                    break;
                // validValues stays null when the option has no validvalues element.
                case "enumeration":
                    options.add(new ListPreference(name, validValues, value, false));
                    break;
                case "colour":
                	// Colour options are not supported.
                    break;
            }
        }
    }

    /**
     * Creates an appropriate rotation matrix for the given position.
     *
     * @param position The position state for which to retrieve the matrix.
     * @return Matrix describing the rotation to apply within that state.
     */
    private int[] rotationMatrix(int position) {
        // Any position reduces to a quarter turn index 0 to 3; a negative remainder falls to the
        // identity case.
        switch (position % 4) {
            default:
                return new int[] {1, 0,
                                  0, 1};
                
            case 1:
                return new int[] {0, 1,
                                 -1, 0};

            case 2:
                return new int[]{-1,  0,
                                  0, -1};

            case 3:
                return new int[] {0, -1,
                                  1,  0};
        }
    }
    
    /**
     * Loads the list of filters from the native side of the class. The list is XML which we
     * parse into the filter names and the options of each filter.
     */
    private void loadFilterList() {
        ArrayList<String> choices = new ArrayList<String>();
        // 32 KiB buffer; a list longer than this is cut off by the native side and then fails to
        // parse.
        final int maxDescription = 1024 * 32;
        
        /*
         * We allocate a large description as we need to get the whole description of the
         * filters and their configurations back.
         */
        byte description[] = new byte[maxDescription];

        nativeGetFilterList(description, maxDescription);

        try {
            /* Use java's XML parsing to interpret the description. */
            DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder docBuilder = builderFactory.newDocumentBuilder();
            // The text is parsed up to its first zero byte, or the whole buffer when there is none.
            int length = 0;
            while (length < maxDescription && description[length] != 0) {
                ++length;
            }
            ByteArrayInputStream is = new ByteArrayInputStream(description, 0, length);
            Document parsed = docBuilder.parse(is);
            NodeList firstLevel = parsed.getElementsByTagName("filterlist");

            if (firstLevel.getLength() != 1) {
                Log.e("FilterDisplay",
                      "Failed to parse the filter list: expect 1 filterlist node but found" +
                      firstLevel.getLength());
            } else {
                NodeList nodes = firstLevel.item(0).getChildNodes();
                int count = nodes.getLength();

                for (int current = 0; current < count; ++current) {
                    // Whitespace between filter elements is skipped; any other node is treated as
                    // a filter.
                    if (nodes.item(current).getNodeType() != Document.TEXT_NODE) {
                        /*
                         * 4 Properties could be populated for every filter.
                         * - The filter name
                         * - filter pack
                         * - The category name (for the filter category)
                         * - The list of options that can be tuned for that filter.
                         */
                        String name = "";
                        String pack = "";
                        String category = "";
                        Vector<Preference> options = new Vector<Preference>();

                        NodeList details = nodes.item(current).getChildNodes();
                        for (int prop = 0; prop < details.getLength(); ++prop) {
                            Node propertyNode = details.item(prop);
                            if (propertyNode.getNodeType() == Document.TEXT_NODE) {
                                continue;
                            }

                            switch (propertyNode.getNodeName()) {
                            case "name":
                                if (propertyNode.hasChildNodes()) {
                                    name = propertyNode.getFirstChild().getNodeValue();
                                }
                                break;

                            case "pack":
                                if (propertyNode.hasChildNodes()) {
                                    pack = propertyNode.getFirstChild().getNodeValue();
                                }
                                break;

                            case "category":
                                if (propertyNode.hasChildNodes()) {
                                    category = propertyNode.getFirstChild().getNodeValue();
                                }
                                break;

                            case "optionslist":                                
                                parseOptions(propertyNode, options);
                                break;

                            default:
                                Log.i("FilterDisplay",
                                      "Unknown property called " + propertyNode.getNodeName());
                            }
                        }

                        /*
                         * Once the filter has been fully parsed we can add its list of options
                         * to the settings list so that they can be configured.
                         */
                        for (Preference option : options) {
                            // Option keys become "filterOption_<filter>_<option>", so two filters
                            // with the same name share keys.
                            option.setKey("filterOption_" + name + "_" + option.getKey());
                            option.addListener(this);
                            settings.addPreference(option);
                        }

                        settings.addPreference(
                            new StringPreference("filterInfo_" + name + "_pack", pack, false));
                        settings.addPreference(
                            new StringPreference(
                                "filterInfo_" + name + "_category", category, false));

                        choices.add(name);
                    }
                }

                // The filter names are sorted before they become the choices of the current
                // filter.
                sortFilters(choices);
                currentFilter.setChoices(choices);
            }
        } catch(Exception e) {
            Log.e("FilterDisplay", "Failed to parse the filter list:" + e.getMessage());
            Log.e("FilterDisplay", "List is:" + new String(description));
        }
    }

    /**
     * Sorts the filter names.
     */
    void sortFilters(ArrayList<String> names) {
        Collections.sort(names, new ResourceNameComparator(this));
    }
    
    /**
     * Queues every current setting to be sent to the native renderer. This is called when the
     * GL context is created so that the new context has the same parameters.
     */
    private void copySettingsToNative() {
        // Every setting is queued, not only those flagged for the native side, so a new context
        // starts with the full state.
        for (Preference pref : (Iterable<Preference>) settings.getPreferences().values()) {
            String key = pref.getKey();
            String stringValue = pref.getValue();

            synchronized(configValues) {
                configValues.put(key, stringValue);
            }
        }
    }

    private void setCaptureMatrix(int currentFrameRotation) {
        int displayRotation = orientation.getCurrent();
        int uiRotationTurns = uiRotation.getCurrent();
            
        if(inputMode.getSelected().equals("input_frontCamera")) {
            // Adding 8 keeps the sum non-negative for the modulo when the frame rotation is
            // subtracted; for example 0 + 1 - 3 + 8 = 6, and 6 % 4 = 2.
            captureMatrix = rotationMatrix((displayRotation + uiRotationTurns + currentFrameRotation + 8) % 4);
            // Negating the off-diagonal entries mirrors the capture for the front camera.
            captureMatrix[2] = -captureMatrix[2];
            captureMatrix[1] = -captureMatrix[1];
        }
        else {
            captureMatrix = rotationMatrix((displayRotation + uiRotationTurns - currentFrameRotation + 8) % 4);
        }            
        
        nativeSetCaptureMatrix(captureMatrix[0], captureMatrix[1],
                               captureMatrix[2], captureMatrix[3]);
    }

    private void setDisplayMatrix(int currentFrameRotation) {
        int displayRotation = orientation.getCurrent();

        if(inputMode.getSelected().equals("input_frontCamera")) {
            // Adding 4 is a whole turn, so it changes nothing once rotationMatrix takes the
            // position modulo 4.
            displayMatrix = rotationMatrix(displayRotation + currentFrameRotation + 4);
            // Negating the top row mirrors the live display for the front camera.
            displayMatrix[0] = -displayMatrix[0];
            displayMatrix[1] = -displayMatrix[1];
        }
        else {
            displayMatrix = rotationMatrix(displayRotation - currentFrameRotation + 4);
        }
        
        nativeSetDisplayMatrix(displayMatrix[0], displayMatrix[1],
                               displayMatrix[2], displayMatrix[3]);
    }

    public static native void nativeSetCaptureMatrix(int a, int b, int c, int d);
    public static native void nativeSetDisplayMatrix(int a, int b, int c, int d); 
    
    /**
     * Called whenever we should draw another frame.
     */
    @Override
    public void onDrawFrame(GL10 gl) {
        // Texture names longer than 64 bytes come back cut off.
        byte name[] = new byte[64];
        
        /* Send the cached config values to the native side. */
        synchronized (configValues) {
            // Values are sent to the native side only here, on the GL thread, and the cache is
            // cleared so each is sent once.
            for (Map.Entry<String, String> e : configValues.entrySet()) {
                nativeSetConfig(e.getKey(), e.getValue());
            }
            configValues.clear();
        }
        
        blurManager.applyRegions();
        
        if (!paused) {
            /* If there is a new frame use it for this draw and keep the old one as spare. */
            synchronized (frameLock) {
                // The frame being replaced becomes the spare, which process hands back to the
                // producer.
                if (pendingFrame != null) {
                    assert(spareFrame == null);
                    spareFrame = currentFrame;

                    currentFrame = pendingFrame;
                    pendingFrame = null;
                }
            }

            /* Load every drawable texture that the native side asks for. */
            while (nativeGetNextRequiredTexture(name, name.length)) {
                int length = 0;
                // The name is read up to its first zero byte, or the whole buffer when there is
                // none.
                while (length < name.length && name[length] != 0) {
                    ++length;
                }

                String literalName = new String(name, 0, length, Charset.forName("UTF-8"));
                // The name must match a drawable resource in this package.
                int id = getResources().getIdentifier(
                    literalName, "drawable", getContext().getPackageName());
                Bitmap bitmap = BitmapFactory.decodeResource(getResources(), id);

                IntBuffer data = IntBuffer.allocate(bitmap.getWidth() * bitmap.getHeight());
                bitmap.copyPixelsToBuffer(data);

                nativeSetTexture(data.array(), bitmap.getWidth(), bitmap.getHeight());
            }                    

            /* If the current frame is not null then we can do something useful now. */
            if (currentFrame != null) {
                int snapshotPixels[] = null;
                int blurredData[] = null;
                int blurredInfo[] = null;
                // Read before drawing so that the filter reported as rendered is the one that was
                // in effect for this frame.
                String pendingFilter = currentFilter.getSelected();
                LayoutRects newLayout = null;

                /*
                 * Take the pending layout if it differs from the active one and update the
                 * blur region from it.
                 */
                synchronized (layoutLock) {
                    // A layout equal to the active one is dropped, so the blur region and borders
                    // are only updated on a real change.
                    if (pendingScreenLayout != null) {
                        if (activeScreenLayout == null ||
                            !activeScreenLayout.sameAs(pendingScreenLayout)) {
                            newLayout = pendingScreenLayout;
                        }
                        pendingScreenLayout = null;
                    }
                }

                    if(newLayout != null) {
                        // A clip with zero width removes the blur region instead of updating it.
                        if(newLayout.clipRect.width() > 0) {
                            if(blurRegionId == -1) {
                                blurRegionId = getBlurredRegionManager().addRect(
                                    newLayout.clipRect, newLayout.borderTint);
                            } else {
                                getBlurredRegionManager().setRect(blurRegionId,
                                                                  newLayout.clipRect,
                                                                  newLayout.borderTint);
                            }
                        } else {
                            if(blurRegionId != -1) {
                                getBlurredRegionManager().removeRegion(blurRegionId);
                            }
                            blurRegionId = -1;
                        }
                    }
                    
                /*
                 * Capture operations are requested through queueShutter which counts the
                 * frames still to capture.
                 */
                boolean captureThisFrame;

                // One queued capture is used per drawn frame, so several queued shutters fill
                // several consecutive frames.
                synchronized(shutterCountLock) {
                    captureThisFrame = pendingShutterCount > 0;
                    
                    if (captureThisFrame) {
                        pendingShutterCount--;
                    }
                }

                /*
                 * A separate request asks for the blurred snapshot; both can happen in the
                 * same frame.
                 */
                boolean takeSnapshot;
                synchronized(snapshotLock) {
                    takeSnapshot = snapshotRequested;
                    snapshotRequested = false;
                }

                if (captureThisFrame) {
                    // Sized for the full frame; with a quarter turn the width and height swap when
                    // the bitmap is made.
                    snapshotPixels = new int[currentFrame.getWidth() *
                                             currentFrame.getHeight()];
                    
                    setCaptureMatrix(currentFrame.getRotation());
                    // Called before the draw; onCaptured follows once the pixels are filled.
                    shutterListener.onShutter();
                }

                if (takeSnapshot) {
                    // Fixed buffer of 4096 pixels for the blurred snapshot, whose size comes back
                    // in blurredInfo as width then height.
                    blurredData = new int[4096];
                    blurredInfo = new int[2];
                }
                
                int freezeFlag;
                synchronized(layoutLock) {
                    setDisplayMatrix(currentFrame.getRotation());

                    /* Apply the borders of the new layout. */
                    if(newLayout != null) {
                        nativeSetBorders(newLayout.getLeftDelta(), newLayout.getTopDelta(),
                                         newLayout.getRightDelta(), newLayout.getBottomDelta());
                    }
                    
                    freezeFlag = freezeBlur ? 1 : 0;
                }

                nativeDraw(currentFrame.getData(),
                           currentFrame.getWidth(),
                           currentFrame.getHeight(),
                           0,
                           currentFrame.getTimestamp(),
                           currentFrame.getDuration(),
                           snapshotPixels,
                           blurredData,
                           blurredInfo,
                           freezeFlag);
                
                /*
                 * Hand the captured frame to the shutter listener. The listener is dropped once
                 * no more captures are pending.
                 */
                if (captureThisFrame) {
                    Bitmap snapshot;
                    // A zero top-left entry means a quarter turn, so the captured image is as wide
                    // as the frame is tall.
                    if (captureMatrix[0] != 0) {
                        snapshot = Bitmap.createBitmap(snapshotPixels,
                                                       currentFrame.getWidth(),
                                                       currentFrame.getHeight(),
                                                       Bitmap.Config.ARGB_8888);
                    } else {
                        snapshot = Bitmap.createBitmap(snapshotPixels,
                                                       currentFrame.getHeight(),
                                                       currentFrame.getWidth(),
                                                       Bitmap.Config.ARGB_8888);
                    }

                    synchronized(shutterCountLock) {
                        shutterListener.onCaptured(snapshot);

                        // The listener is kept while more captures are queued and dropped after
                        // the last one.
                        if (pendingShutterCount == 0) {
                            shutterListener = null;
                        }
                    }
                }

                /* Hand the blurred snapshot to the result listener if it is still alive. */
                if (takeSnapshot) {
                    Bitmap result = Bitmap.createBitmap(blurredData,
                                                        blurredInfo[0],
                                                        blurredInfo[1],
                                                        Bitmap.Config.ARGB_8888);
                    FilterSwipeView resultListener = (FilterSwipeView)resultListenerRef.get();
                    if (resultListener != null) {
                        resultListener.setFrame(result);
                    }
                }
                
                renderedFilter.setValue(pendingFilter);
                // Invalidating the subviews must happen on the UI thread, as must the layout
                // request below.
                activity.runOnUiThread(new InvalidateSubviewTask(this));
                
                /* The new layout has now been applied so it becomes the active one. */
                synchronized (layoutLock) {
                    if (newLayout != null) {
                        activeScreenLayout = newLayout;
                    }
                }
                
                if (newLayout != null) {
                    activity.runOnUiThread(new LayoutRequestTask(this));
                }
            }
            
            /* Record the frame time for the FPS calculation. */
            long now = System.currentTimeMillis();
            synchronized(frameTimes) {
                frameTimes.add(Long.valueOf(now));
                // Entries older than the window are removed from the front, but never below
                // minFpsSamples.
                while (frameTimes.size() > minFpsSamples && frameTimes.peek() + fpsWindowMillis < now) {
                    frameTimes.remove();
                }
            }
        } else {
        	/* Pending captures are dropped while paused. */
        	synchronized(shutterCountLock) {
        		// Captures queued while paused are dropped, so their listener never receives
        		// onCaptured.
        		pendingShutterCount = 0;
        	}
        }
    }
    
    /**
     * Guards the pending shutter count and the shutter listener.
     */
    Object shutterCountLock = new Object();

    /**
     * The number of frames still to capture and send to the CaptureController.
     */
    int pendingShutterCount;
    /**
     * Set from the UI thread and read on the GL thread without a lock.
     */
    boolean paused = true;

	@Override
	public void onPause() {
	    paused = true;
	    
	    // GLSurfaceView's own pause and resume are only forwarded once a renderer is set in
	    // onAttachedToWindow.
	    if (renderer != null) {
	    	super.onPause();
	    }
	}

	@Override
	public void onResume() {
		
	    paused = false;

	    if (renderer != null) {
	    	super.onResume();
	    }
	}
	
	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
	    nativeResize(width, height);
        
        synchronized(this) {
            surfaceWidth = width;
            surfaceHeight = height;
        }
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
	    // The render thread runs at the lowest priority so drawing does not starve the UI and
	    // camera threads.
	    Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
	    
        /*
         * Render only when requested; a render is requested whenever a new frame arrives.
         */
        setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        
        // Every new context needs the native renderer set up again, since the old context's state
        // is lost.
        nativeInitialise();
        
        /* The maximum texture size is available now that the context exists. */
        int values[] = new int[1];
        GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, values, 0);
        maxTextureSize = values[0];

        // The filter list is loaded only once per display, even when the context is recreated.
        if (!initialised) {
            loadFilterList();
            initialised = true;
        }
        
        surfaceReady = 0;
        
        /* Copy the settings from here into the newly created filter renderer */
        copySettingsToNative();
        
    	// Blur regions queued before the context existed are applied to the new context.
    	blurManager.queueAllRegions();
	}

    public LayoutRects getActiveScreenLayout() {
        synchronized (layoutLock) {
            return activeScreenLayout;
        }
	}
    
    public BlurRegionManager getBlurredRegionManager() {
        return blurManager;
    }

	/**
	 * Averages the gaps between kept draw times; for example draw times 0, 40 and 100 give gaps
	 * totalling 100 over 2 frames, so 1000 / 50 = 20 fps. Returns -1 with fewer than two draw
	 * times.
	 */
	public float getFPS() {
        synchronized (frameTimes) {
            int frames = 0;
            float totalFrameTime = 0;

            /* Calculate the total gaps in the frame times so that we can have an average */
            for (int current = 0; current < frameTimes.size() - 1; ++current) {
                totalFrameTime += frameTimes.get(current + 1) - frameTimes.get(current);
                ++frames;
            }

            return frames > 0 ? 1000.0f / (totalFrameTime / frames) : -1.0f;
        }
	}

	@Override
	public int getMaximumDimension() {
    	return maxTextureSize;
	}

	@Override
	protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    	// The renderer is set only once, as GLSurfaceView allows setRenderer a single time.
    	if (renderer == null) {
    		renderer = this;
    		setRenderer(renderer);
    	}
	}

	public void requestRenderIfReady() {
		 if (renderer != null) {
			 requestRender();
		 }
	}
	
	public void requestSnapshot() {
		 synchronized(snapshotLock) {
			 snapshotRequested = true;
		 }
	}

    public void setFreezeBlur(boolean shouldFreeze) {
        synchronized (layoutLock) {
            freezeBlur = shouldFreeze;
        }
    }

    public void setScreenLayout(LayoutRects newLayout) {
        synchronized (layoutLock) {
            pendingScreenLayout = newLayout;
        }
	}

    /**
     * Takes a new frame to draw and returns a frame which is no longer used, or null if there
     * is none.
     */
    @Override
    public FrameBuffer process(FrameBuffer newFrame) {
        FrameBuffer toRelease = null;

        /* A pending frame that was never drawn is replaced and handed back. */
        synchronized (frameLock) {
            // With no pending frame, the spare frame from an earlier swap is handed back.
            if (pendingFrame == null) {
                pendingFrame = newFrame;
            } else {
                // The undrawn pending frame is dropped in favour of the newer frame and returned.
                toRelease = pendingFrame;
                pendingFrame = newFrame;
            }
        }

        /* Otherwise hand back the spare frame if there is one. */
        if (toRelease == null) {
            synchronized(frameLock) {
                toRelease = spareFrame;
                spareFrame = null;
            }
        }

        if(renderer != null) {
            requestRender();
        }

        /* Return the frame that we will no longer use */
        return toRelease;        
	}

	public void queueShutter(CaptureController listener) {
		 synchronized(shutterCountLock) {
			 shutterListener = listener;
			 /*
			  * When no filter is selected the capture is not counted.
			  */
			 if (currentFilter.getSelected().equals("null")) {
				 queueEvent(new ClearRendererTask(this));
			 } else {
				 pendingShutterCount++;
			 }
		 }
	}
}
