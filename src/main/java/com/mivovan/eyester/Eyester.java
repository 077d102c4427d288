/*
 * Hosts a landscape camera-filter screen: a live filtered camera preview, a swipeable button bar,
 * a browser overlay and a splash logo that covers the screen for three seconds. onCreate builds
 * the preference store and the long-lived views. onResume rebuilds the camera pipeline and
 * re-stacks the window content whenever the camera manager is null, and onPause tears that
 * pipeline down and sets it to null. Changes to the display mode and UI rotation preferences come
 * back through onPreferenceChanged. The purchase manager lives only from onResume to onStop.
 */
package com.mivovan.eyester;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;
import com.mivovan.prefs.FloatPreference;
import com.mivovan.prefs.IntPreference;
import com.mivovan.prefs.ListPreference;
import com.mivovan.prefs.Preference;
import com.mivovan.prefs.PreferenceListener;
import com.mivovan.prefs.PreferenceStore;

public class Eyester extends Activity implements PreferenceListener
{
    FilterDisplay filterDisplay;
    LinearLayout mainLayout;
    TextSwitcher statusSwitcher;
    TextView switcherText;
    TextView statusText;
    RelativeLayout surfaceContainer;
    DarkLayout statusRow;
    DarkLayout switcherRow;
    SettingsScrollView overlay;
    PurchaseManager purchaseManager = null;
    CameraManager cameraManager;
    Handler uiHandler;
    Handler mainHandler;
    SurfaceView surfaceView;
    PreferenceStore registry;
    ShutterButton shutterButton;
    CaptureController captureController;
    PreviewView browserOverlay;
    Handler splashHandler;
    ImageView logoView;
    RelativeLayout splashLayout;
    IntPreference uiRotation;

    /**
     * Called last in onCreate, because it reads "filter_currentFilter" from the registry and adds
     * splashLayout, which must already exist. Views added later are drawn above earlier ones, so
     * the splash covers the swipe view, which covers the 10 by 10 surface container. Buttons go
     * into the swipe view in this order: settings, gallery, the larger 64-size shutter, filter
     * options, browser.
     */
    private void buildLayout()
    {
        surfaceView = new SurfaceView(this);
        surfaceContainer=new RelativeLayout(this);
        surfaceContainer.addView(surfaceView, new RelativeLayout.LayoutParams(10,10));

        swipeView = new FilterSwipeView(this, mainLayout, registry);
        swipeView.addFilterButton(new SettingsPanel(this, 48, swipeView));
        swipeView.addFilterButton(new GalleryOpener(this, "gallery",48));
        shutterButton = new ShutterButton(this, 64, (ListPreference)registry.getPreference("filter_currentFilter"));
        swipeView.addFilterButton(shutterButton);
        swipeView.addFilterButton(new FilterOptionsButton(this,48, swipeView));
        swipeView.addFilterButton(new BrowserButton(this,48));

        addContentView(surfaceContainer, new ViewGroup.LayoutParams(10,10));
        addContentView(swipeView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        addContentView(splashLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Set in onCreate, which registers this activity as a listener. Its selected value decides
     * between live and browser behaviour in onBackPressed and onResume.
     */
    ListPreference displayMode = null;

    /**
     * The mode switch is posted to uiHandler, so it runs from the main thread's queue after the
     * current call returns, while the preview reset happens at once.
     */
    private void refreshUi()
    {
        uiHandler.post(new DisplayModeSwitcher(this));
        swipeView.resetPreview();
    }

    /**
     * Multiplying before dividing keeps integer precision, e.g. 48 dp at 240 dpi gives 48 * 240 /
     * 160 = 72 pixels, and at 480 dpi gives 144.
     */
    public int dpToPixels(int dp)
    {
        return dp * getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT;
    }

    PreferenceStore getRegistry()
    {
        return registry;
    }
    
    /**
     * getIdentifier returns 0 for an unknown name, getString(0) then throws, and the caller gets
     * the name wrapped in asterisks, e.g. "**title**", in place of an exception.
     */
    public String getStringByName(String stringName)
    {
        String res="";
        try
        {
            res=getResources().getString(getResources().getIdentifier(stringName, "string", getPackageName()));
        }
        catch(Resources.NotFoundException e)
        {
            res="**"+stringName+"**";
        }        
        return res;
    }

	@Override
	public void onPreferenceChanged(Preference p, int flags)
	{
		// Only bit 0 of flags triggers a reaction. A display mode change refreshes the UI, and a
		// rotation value of 3 turns the logo 3 * 90 = 270 degrees.
		if (p == displayMode && (flags & 1) != 0)
			refreshUi();
        if (p == uiRotation && (flags & 1) != 0)
            logoView.setRotation(uiRotation.getCurrent() * 90.0F);
	}
	
	/**
	 * A name with no matching drawable falls back to the border browser button icon instead of
	 * throwing.
	 */
	public Drawable getDrawableByName(String resourceName)
    {
		Drawable res;
		try
		{
			res = getResources().getDrawable(getResources().getIdentifier(resourceName, "drawable", getPackageName()));
		}
		catch(Resources.NotFoundException e)
		{
			res = getResources().getDrawable(R.drawable.ic_button_borderbrowser);
		}
		
		return res;
    }

    public CaptureController getCaptureController()
    {
        return captureController;
    }
    
    public PurchaseManager getPurchaseManager()
    {
        return purchaseManager;
    }
    
    /**
     * The scale grows with the smallest screen width above 480 dp and is capped at 2, e.g. 600 dp
     * gives 1.25, 1200 dp gives 2.5 capped to 2, and 480 dp or less gives 1.
     */
    public float getUiScale()
    {
        float res=1;
        int width=getResources().getConfiguration().smallestScreenWidthDp;
        if(width>480)
            res=Math.min(width / 480f,2);
        
        return res;
    }

    FilterSwipeView getControlPanel()
    {
        return swipeView;
    }

    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
		// Between onStop and the next onResume the purchase manager is null, so results arriving
		// then go straight to the default handling.
		if(purchaseManager==null || !purchaseManager.onActivityResult(requestCode, resultCode, data))//See if the purchase manager consumes the call
		{
            //passes remaining calls to normal callback
            super.onActivityResult(requestCode, resultCode, data);
		}
    }

    @Override
    public void onBackPressed()
    {
        // In live mode, back never leaves the activity. It switches to browser mode only when no
        // active view handles it, and otherwise does nothing.
        if (displayMode.getSelected() == "display_live")
        {
            if (!swipeView.handleBackPressed())
                displayMode.select("display_browser");
        }
        else
        {
            super.onBackPressed();
        }
    }

    /**
     * The rotation the display reports after the change is written into the "display_orientation"
     * preference before the framework handles the new configuration, so listeners see the new
     * value.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        int curRot = wm.getDefaultDisplay().getRotation();

        IntPreference o = (IntPreference) registry.getPreference("display_orientation");
        o.setCurrent(curRot);

        super.onConfigurationChanged(newConfig);
    }

    //Various UI elements
    FilterSwipeView swipeView;
    Runnable refreshTask;
    OrientationMonitor orientationMonitor;
    BlurRegionManager blurRegionManager;
    int state;
    int[] locationBuffer;
    int flags;//System UI visibility flags.
    Handler flagsHandler;
    Runnable pendingTask;
    int rotation;

    //This is where to put app initialization stuff
    @SuppressLint("NewApi")
	@Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The native shared library is loaded before any other component is built.
        super.onCreate(savedInstanceState);
        System.loadLibrary("gnustl_shared");
        setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        rotation = wm.getDefaultDisplay().getRotation();

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        // FLAG_SECURE keeps the window out of screenshots and non-secure displays.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);

        // These flags are reapplied by onResume and may be overwritten by onStart depending on the
        // SDK level.
        flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LOW_PROFILE;

        flagsHandler=new Handler();
        pendingTask=new UiVisibilityRunnable(this);

        // The visibility listener and pendingTask share flagsHandler and the flags field to
        // restore the hidden system UI after it reappears.
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new SystemUiVisibilityListener(this));
        uiHandler = new Handler();
        getWindow().getDecorView().setSystemUiVisibility(flags);

        statusSwitcher = new TextSwitcher(this);
        switcherText = new TextView(this);
        statusText = new TextView(this);

        statusText.setMaxHeight(40);
        statusText.setText("status");
        statusText.setTextColor(Color.rgb(160, 160, 160));
        statusText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 30);

        mainHandler = new Handler();

        switcherRow = new DarkLayout(this);

        switcherRow.setOrientation(LinearLayout.HORIZONTAL);
        switcherRow.addView(statusSwitcher);
        statusSwitcher.addView(switcherText);

        statusRow = new DarkLayout(this);
        statusRow.setOrientation(LinearLayout.HORIZONTAL);
        statusRow.addView(statusText);
        mainLayout = new LinearLayout(this);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        locationBuffer = new int[2];
        // mainLayout is the content view only until onResume, which replaces the content with the
        // surface container and re-adds mainLayout over it.
        setContentView(mainLayout);

        state = 0;


        overlay = null;

        // The preference store must exist before the orientation monitor and the preference
        // lookups below, because each of them reads from it.
        registry = new CameraSettings(getResources().getString(R.string.app_name), this);

        orientationMonitor = new OrientationMonitor(this,
                (IntPreference) registry.getPreference("display_orientation"),
                (IntPreference) registry.getPreference("display_uiRotation"),
                (FloatPreference) registry.getPreference("display_smoothRotation"));

        displayMode = (ListPreference) registry.getPreference("display_mode");
        // The listener only receives changes made after this point.
        displayMode.addListener(this);

        uiRotation = (IntPreference) registry.getPreference("display_uiRotation");
        uiRotation.addListener(this);

        blurRegionManager = new BlurRegionManager();

        logoView = new ImageView(this);
        logoView.setImageDrawable(getDrawableByName("logo_vertical_big"));
        logoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        logoView.setOnClickListener(new EmptyClickListener(this));
        splashLayout = new RelativeLayout(this);
        RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        p.addRule(RelativeLayout.CENTER_IN_PARENT);
        splashLayout.addView(logoView, p);
        splashLayout.setBackgroundColor(0xFFFFFFFF);
        splashHandler = new Handler();

        // The splash covering the screen is removed three seconds after creation by
        // HideSplashTask.
        splashHandler.postDelayed(new HideSplashTask(this), 3000);

        buildLayout();
    }

    @Override
    protected void onDestroy()
    {
        // A purchase manager can still exist here only if onStop was skipped, since onStop
        // destroys it and sets it to null.
        if(purchaseManager!=null)
        {
            purchaseManager.destroy();

        }
        super.onDestroy();
    }



	@Override
    protected void onPause()
    {
    	Log.i("Eyester", "OnPause");
    	
        // The display is paused before its view is detached and released, and the swipe view and
        // blur manager are cleared before release so they hold no reference to a released display.
        if (filterDisplay != null)
            filterDisplay.onPause();

        orientationMonitor.stop();

        if (mainLayout != null)
        {
            mainLayout.removeView(filterDisplay);
        }

        if(swipeView!=null)
            swipeView.setFilterDisplay(null);

        if (blurRegionManager!= null)
            blurRegionManager.setDisplay(null);

        if (filterDisplay!=null)
        {
            filterDisplay.release();
            filterDisplay=null;
        }

        if (cameraManager != null)
        {
            cameraManager.stopThread();
            // Setting cameraManager to null makes onResume rebuild the camera pipeline and the view
            // hierarchy.
            cameraManager = null;
        }

        if (browserOverlay != null)
        {
            browserOverlay.clearItems();
            browserOverlay = null;
        }

        // Preferences are saved on every pause and reloaded in onStart, so changes made while
        // running survive a restart.
        registry.save(this);
    	
    	mainHandler.removeCallbacks(refreshTask);
        super.onPause();
    }

    @Override
    protected void onResume()
    {
		super.onResume();
		
    	Log.i("Eyester", "onResume");
        // The landscape request is repeated on every resume, as in onCreate and onStart.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        setVisible(true);

        // Created fresh on each resume after onStop, and handed to the shutter button, which loses
        // it again in onStop.
        if(purchaseManager==null)
        {
            purchaseManager=new PurchaseManager(this);
            shutterButton.setPurchaseManager(purchaseManager);
        }
        if(cameraManager==null)
        {
            // The full display size becomes the camera manager's width and height.
            Point size=new Point();
            WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            wm.getDefaultDisplay().getSize(size);

            int cam = 0;
            WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
            int rotation = windowManager.getDefaultDisplay().getRotation();

            // The current rotation is recorded before the camera manager is created so the display
            // orientation preference is current.
            IntPreference o=(IntPreference)registry.getPreference("display_orientation");
            o.setCurrent(rotation);

            switch(rotation)
            {
                case(Surface.ROTATION_0):
                    cam = 270;
                    break;

                case(Surface.ROTATION_90):
                    cam = 270;
                    break;

                case(Surface.ROTATION_180):
                    cam = 270;
                    break;

                case(Surface.ROTATION_270):
                    cam = 270;
                    break;
            }

            // The display must exist before the camera manager, the swipe view and the capture
            // controller are given it.
            filterDisplay = new FilterDisplay(this, registry, blurRegionManager, swipeView);
            cameraManager = new CameraManager(this, registry, size.x, size.y, cam, surfaceView);
            cameraManager.setFrameProcessor(filterDisplay);
            swipeView.setFilterDisplay(filterDisplay);

            captureController=new CaptureController(this, registry, filterDisplay, shutterButton, swipeView);

            // Its visibility follows the current display mode: visible in browser mode, invisible
            // otherwise.
            browserOverlay = new PreviewView(this);

            if (displayMode.getSelected() == "display_browser")
                browserOverlay.setVisibility(View.VISIBLE);
            else
                browserOverlay.setVisibility(View.INVISIBLE);

            ((ViewGroup)swipeView.getParent()).removeView(swipeView);
            mainLayout.addView(filterDisplay);
            // Replacing the content removes the earlier layers. They are then stacked bottom to
            // top as camera surface, filter display, swipe view, browser overlay and splash.
            setContentView(surfaceContainer);
            addContentView(mainLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            addContentView(swipeView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            addContentView(browserOverlay, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            addContentView(splashLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }

        Point size = new Point();
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getSize(size);
        // Reapplied because a pause or a configuration change can bring the system bars back.
        getWindow().getDecorView().setSystemUiVisibility(flags);
        orientationMonitor.start();
        // The camera manager is non-null here because the block above creates it whenever it is
        // missing.
        cameraManager.startThread();
        // The filter display is resumed only in live mode. In browser mode it stays paused under
        // the overlay.
        if (filterDisplay != null)
        {
            if (displayMode.getSelected() == "display_live" )
                filterDisplay.onResume();
        }

        refreshUi();

        mainHandler.post(refreshTask);
    }

    @SuppressLint("InlinedApi")
	@Override
    public void onStart()
    {
    	Log.i("Eyester", "OnStart");
        super.onStart();
        registry.load(this);
        // Below Jelly Bean only the low profile flag is set. Newer versions also hide the status
        // bar, and in both cases the result replaces the flags chosen in onCreate.
        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.JELLY_BEAN)
        {
            getWindow().getDecorView().setSystemUiVisibility(flags = View.SYSTEM_UI_FLAG_LOW_PROFILE);
        }
        else
        {
            getWindow().getDecorView().setSystemUiVisibility(flags = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LOW_PROFILE);//Hide system status bar
        }
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }

    @Override
    protected void onStop()
    {
        Log.i("Eyester", "onStop");

        // The shutter button drops its reference before the manager is destroyed, and the null
        // field makes onResume create a new one.
        if(purchaseManager!=null)
        {
            shutterButton.setPurchaseManager(null);
            purchaseManager.destroy();
            purchaseManager=null;
        }

        super.onStop();
    }
}
