/*
 * Runs a worker thread that moves an Android camera step by step between STOPPED, PAUSED and
 * RUNNING, toward the state asked for by startThread, start, pause and stopThread. Preference
 * listeners only raise flags under settingsLock. The worker reads and clears those flags while
 * running, and then either reopens the camera or reapplies its parameters. Preview frames arrive
 * in callback buffers whose arrays are tracked in fb_set. Each frame is wrapped as a FrameBuffer
 * and passed to the frame processor, and the buffer it hands back is queued to the camera again.
 * start and pause have no effect until startThread has set the requested state to PAUSED.
 */
package com.mivovan.eyester;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PreviewCallback;
import android.hardware.Camera.Size;
import android.os.Build;
import android.util.Log;
import android.view.SurfaceView;

import com.mivovan.prefs.BooleanPreference;
import com.mivovan.prefs.FrameBuffer;
import com.mivovan.prefs.FrameProcessor;
import com.mivovan.prefs.IntPreference;
import com.mivovan.prefs.ListPreference;
import com.mivovan.prefs.Preference;
import com.mivovan.prefs.PreferenceListener;
import com.mivovan.prefs.PreferenceStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * The object serves as its own autofocus, preview-frame and preference callback and as the
 * worker's Runnable, so all camera state lives in the fields below and is shared across the UI,
 * worker and camera callback threads.
 */
public class CameraManager
implements AutoFocusCallback, PreviewCallback, PreferenceListener, Runnable {
	/**
	 * The casts throw ClassCastException if a key holds a preference of another type. captureMode,
	 * uiRotation, focusLockRequest and focusLocked get no listener, so changing them raises no
	 * restart or update flag; they are read only when parameters are configured or autofocus is
	 * polled.
	 */
	public CameraManager(Activity ui,PreferenceStore settings, int display_width, 
		int display_height, int initial_rotation, SurfaceView main_window) {
		
		mainWindow = main_window;
		uiActivity = ui;
		// Both the current and the requested state start as STOPPED, so the worker does nothing
		// until startThread asks for PAUSED.
		currentState = CameraState.STOPPED;
		
		this.settings = settings;
		this.display_width = display_width;
		this.display_height = display_height;
		this.initialRotation = initial_rotation;
				
		inputMode = (ListPreference)settings.getPreference("camera_inputMode");
		photoResolution = (ListPreference)settings.getPreference("camera_photoResolution");
		videoResolution = (ListPreference)settings.getPreference("camera_videoResolution");	
		flashMode = (ListPreference)settings.getPreference("camera_flashMode");			
		focusMode = (ListPreference)settings.getPreference("camera_focusMode");	
		sceneMode = (ListPreference)settings.getPreference("camera_sceneMode");						
		whiteBalanceMode = (ListPreference)settings.getPreference("camera_whiteBalance");
		captureMode = (ListPreference)settings.getPreference("camera_captureMode");		
		orientationSetting = (IntPreference)settings.getPreference("display_orientation");
		uiRotation = (IntPreference)settings.getPreference("display_uiRotation");
		focusLockRequest = (BooleanPreference)settings.getPreference("camera_focusLockRequest");
		focusLocked = (BooleanPreference)settings.getPreference("camera_focusLocked");		
				
		inputMode.addListener(this);
		photoResolution.addListener(this);
		videoResolution.addListener(this);
		flashMode.addListener(this);
		sceneMode.addListener(this);
		focusMode.addListener(this);		
		whiteBalanceMode.addListener(this);
		orientationSetting.addListener(this);		
		currentCamera = null;
		needsRestart = false;
		needsParamUpdate = false;
		cameraInfo = new CameraInfo();
		sizeFromId = new HashMap<String,Size>();
		pending = new HashMap<String,String>();
		settingNames = new HashMap<String,String>();
		initKeyMaps();	
		jpeg_cb = new JpegPictureCallback(this);
		raw_cb = new RawPictureCallback(this);
		rawPictureBuffer = null;
		pictureReady = false;
		pictureSaver = null;
		sizeComp = new SizeAreaComparator(this);
	}
	
/*--------------------------------------------------------------------------------------------------
	Camera modes mappings	
--------------------------------------------------------------------------------------------------*/
	
	@SuppressLint("NewApi")
	private void initKeyMaps() {		
		// Each mode family gets a map from preference key to Camera.Parameters constant, plus an
		// inverse map built by invertMap that turns the camera's supported values back into
		// preference choices.
		flashModeValues = new HashMap<String,String>();
		flashModeKeys = new HashMap<String,String>();		
		flashModeValues.put("flash_auto", Camera.Parameters.FLASH_MODE_AUTO);
		flashModeValues.put("flash_on", Camera.Parameters.FLASH_MODE_ON);
		flashModeValues.put("flash_off", Camera.Parameters.FLASH_MODE_OFF);
		flashModeValues.put("flash_redEye", Camera.Parameters.FLASH_MODE_RED_EYE);	
		flashModeValues.put("flash_torch", Camera.Parameters.FLASH_MODE_TORCH);
		invertMap(flashModeValues, flashModeKeys);
								
		focusModeValues = new HashMap<String,String>();
		focusModeKeys = new HashMap<String,String>();		 
		focusModeValues.put("focus_auto", Camera.Parameters.FOCUS_MODE_AUTO);
		focusModeValues.put("focus_continuous", Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
		focusModeValues.put("focus_edof", Camera.Parameters.FOCUS_MODE_EDOF);
		focusModeValues.put("focus_fixed", Camera.Parameters.FOCUS_MODE_FIXED);
		focusModeValues.put("focus_infinity", Camera.Parameters.FOCUS_MODE_INFINITY);
		focusModeValues.put("focus_macro", Camera.Parameters.FOCUS_MODE_MACRO);
		invertMap(focusModeValues, focusModeKeys);		
		// Added after the inversion so that both continuous modes map back to the single
		// focus_continuous choice; configureParameters later picks the video or picture variant
		// from the capture mode.
		focusModeKeys.put(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE, "focus_continuous");
		
		sceneModeValues = new HashMap<String,String>();
		sceneModeKeys = new HashMap<String,String>();		
		sceneModeValues.put("scene_auto", Camera.Parameters.SCENE_MODE_AUTO);
		sceneModeValues.put("scene_action", Camera.Parameters.SCENE_MODE_ACTION);
		sceneModeValues.put("scene_barcode", Camera.Parameters.SCENE_MODE_BARCODE);
		sceneModeValues.put("scene_beach", Camera.Parameters.SCENE_MODE_BEACH);
		sceneModeValues.put("scene_candleLight", Camera.Parameters.SCENE_MODE_CANDLELIGHT);
		sceneModeValues.put("scene_fireworks", Camera.Parameters.SCENE_MODE_FIREWORKS);
		// SCENE_MODE_HDR exists only from API 18 on; on older devices an HDR scene reported by the
		// camera has no key, so fillSupportedModes drops it.
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN_MR2) { 
			sceneModeValues.put("scene_hdr", Camera.Parameters.SCENE_MODE_HDR);
		}
		sceneModeValues.put("scene_landscape", Camera.Parameters.SCENE_MODE_LANDSCAPE);
		sceneModeValues.put("scene_night", Camera.Parameters.SCENE_MODE_NIGHT);
		sceneModeValues.put("scene_nightPortrait", Camera.Parameters.SCENE_MODE_NIGHT_PORTRAIT);
		sceneModeValues.put("scene_party", Camera.Parameters.SCENE_MODE_PARTY);
		sceneModeValues.put("scene_portrait", Camera.Parameters.SCENE_MODE_PORTRAIT);
		sceneModeValues.put("scene_snow", Camera.Parameters.SCENE_MODE_SNOW);
		sceneModeValues.put("scene_sports", Camera.Parameters.SCENE_MODE_SPORTS);
		sceneModeValues.put("scene_steady", Camera.Parameters.SCENE_MODE_STEADYPHOTO);
		sceneModeValues.put("scene_sunset", Camera.Parameters.SCENE_MODE_SUNSET);
		sceneModeValues.put("scene_theatre", Camera.Parameters.SCENE_MODE_THEATRE);						
		invertMap(sceneModeValues, sceneModeKeys);		

		whiteBalanceValues = new HashMap<String,String>();
		whiteBalanceKeys = new HashMap<String,String>();		
		whiteBalanceValues.put("whiteBalance_auto", Camera.Parameters.WHITE_BALANCE_AUTO);
		whiteBalanceValues.put("whiteBalance_cloudyDaylight", Camera.Parameters.WHITE_BALANCE_CLOUDY_DAYLIGHT);
		whiteBalanceValues.put("whiteBalance_daylight", Camera.Parameters.WHITE_BALANCE_DAYLIGHT);
		whiteBalanceValues.put("whiteBalance_fluorescent", Camera.Parameters.WHITE_BALANCE_FLUORESCENT);
		whiteBalanceValues.put("whiteBalance_incandescent", Camera.Parameters.WHITE_BALANCE_INCANDESCENT);
		whiteBalanceValues.put("whiteBalance_shade", Camera.Parameters.WHITE_BALANCE_SHADE);
		whiteBalanceValues.put("whiteBalance_twilight", Camera.Parameters.WHITE_BALANCE_TWILIGHT);
		whiteBalanceValues.put("whiteBalance_warmFluorescent", Camera.Parameters.WHITE_BALANCE_WARM_FLUORESCENT);
		invertMap(whiteBalanceValues, whiteBalanceKeys);
	}	
	
	/**
	 * Each value becomes a key and each key a value; if two keys shared a value, the one that
	 * survives would depend on HashMap iteration order.
	 */
	private void invertMap(HashMap from, HashMap to) {
		Iterator<HashMap.Entry<String,String>> mi = from.entrySet().iterator();
		while (mi.hasNext()) {
			HashMap.Entry<String,String> mp = mi.next();
			to.put(mp.getValue(), mp.getKey());
		}		
	}
		
	/**
	 * Keeps the camera's order and drops values that have no key, as well as repeats; for example,
	 * supported continuous-video and continuous-picture give focus_continuous once. A null list,
	 * meaning the camera reports nothing for that family, leaves the preference's existing choices
	 * untouched.
	 */
	private void fillSupportedModes(List<String> available,ListPreference option,HashMap<String,String> mappings) {
		if (available != null) { 
			ArrayList<String> all_modes = new ArrayList<String>();
			for (int i=0; i<available.size(); i++) {
				String m = mappings.get(available.get(i));
				if (m != null) {
					if (!all_modes.contains(m)) {
						all_modes.add(m);
					}
				}				
			}
			option.setChoices(all_modes);
		}
	}
	
	private void updateSupportedModes(Parameters p) {
		fillSupportedModes(p.getSupportedFlashModes(), flashMode, flashModeKeys);
		fillSupportedModes(p.getSupportedFocusModes(), focusMode, focusModeKeys);
		fillSupportedModes(p.getSupportedSceneModes(), sceneMode, sceneModeKeys);		
		fillSupportedModes(p.getSupportedWhiteBalance(), whiteBalanceMode, whiteBalanceKeys);		
	}
/*--------------------------------------------------------------------------------------------------
	Camera common actions
--------------------------------------------------------------------------------------------------*/

	private void chooseSizes(Parameters p, int frame_sz) {
		// Preview sizes are sorted by ascending area, and only landscape sizes that fit within
		// frame_sz on both sides are kept. For example, with frame_sz 1280, 1280x720 and 640x480
		// qualify, but 1920x1080 and a square 720x720 do not.
		ArrayList<String> all_res = new ArrayList<String>();
		List<Size> msizes = p.getSupportedPreviewSizes();
		List<Size> psizes = p.getSupportedPictureSizes();
		Collections.sort(msizes,sizeComp);
		Collections.sort(psizes,sizeComp);
		maxSize.width = 0;
		maxSize.height = 0;
		int best_distance = 100000000;
		int size;
		String best = null;
		for (int i=0; i<msizes.size(); i++) {
			Size res = msizes.get(i);
			if ((res.width > res.height) && (res.width <= frame_sz) && (res.height <= frame_sz)){
				String rstr = res.width + "x" + res.height;
				// sizeFromId is only added to, never cleared, so ids from an earlier opening stay
				// resolvable.
				sizeFromId.put(rstr, res);
				all_res.add(rstr);
				// maxSize takes the largest width and the largest height separately, so every
				// qualifying size fits in buffers allocated at maxSize. For example, 1280x720 and
				// 1024x768 give 1280x768.
				if (res.width > maxSize.width) maxSize.width = res.width;
				if (res.height > maxSize.height) maxSize.height = res.height;
				// The distance is from 307200 pixels. Because the comparison is strict and sizes
				// ascend, a tie keeps the smaller size: 640x360 and 800x480 are both 76800 away,
				// and 640x360 wins.
				size = Math.abs(res.width*res.height-640*480); 
				if (size < best_distance) {
					best = rstr;
					best_distance = size;
					
				} 
			}
		} 
		videoResolution.setChoices(all_res);
		String current_choice = photoResolution.getSelected();
		// Photo mode offers the same preview resolutions
		photoResolution.setChoices(all_res); 
		// The closest-to-VGA size becomes the photo default only when no photo resolution has been
		// chosen yet.
		if (current_choice.equals("")) photoResolution.select(best);
	}
	
	/**
	 * Returns false without touching the camera when there is no processor, when the processor
	 * reports a zero maximum dimension, or when the surface has no holder. When several cameras
	 * face the same way, the highest id wins.
	 */
	private boolean openCamera() {
		if (frameProcessor == null) return false;
		int frame_width = frameProcessor.getMaximumDimension(); 
		if (frame_width == 0) return false;
		if (mainWindow.getHolder() == null) return false;
		backCameraId = -1;
		frontCameraId = -1;
		for (int i=0; i<Camera.getNumberOfCameras(); i++) { 
			CameraInfo cinfo = new CameraInfo();
			Camera.getCameraInfo(i,cinfo);
			if (cinfo.facing == CameraInfo.CAMERA_FACING_BACK) {
				backCameraId = i;	
			} else {
				frontCameraId = i;
			}
		}
		ArrayList<String> all_inputs = new ArrayList<String>();
		if (backCameraId != -1) { 
			all_inputs.add("input_backCamera");
		}
		if (frontCameraId != -1) { 
			all_inputs.add("input_frontCamera");
		}
		inputMode.setChoices(all_inputs);
		// The fresh configuration below reads every preference anyway, so flags raised before this
		// point are dropped.
		synchronized(settingsLock) {
			needsRestart = false;
			needsParamUpdate = false;			
		}
		// If the selection matches neither input, selectedCamera keeps its previous value, which
		// is 0 on the first opening.
		String input = inputMode.getSelected();		
		if (input.equals("input_backCamera")) {
			selectedCamera = backCameraId;
		} else if (input.equals("input_frontCamera")) {
			selectedCamera = frontCameraId;
		}
		Camera.getCameraInfo(selectedCamera, cameraInfo);
		// Example: with initialRotation 90 and sensor orientation 270, this gives (90+90)%360 =
		// 180.
		previewRotation = (initialRotation+(360-cameraInfo.orientation))%360;	
		try {
			// Camera.open throws a RuntimeException when the camera is busy or unavailable; the
			// method then returns false and the run loop retries after its sleep.
			currentCamera = Camera.open(selectedCamera);
			Log.i("CameraManager","Opened camera " + selectedCamera);
		} catch (RuntimeException e) {
			Log.e("CameraManager","Exception when trying to open the camera:"+e.getMessage());
			e.printStackTrace();
			if (currentCamera != null) {
				currentCamera.release();
				currentCamera = null;
			}
			return false;
		}
		if (currentCamera != null) {
			Parameters p = currentCamera.getParameters();
			// maxSize has to exist before chooseSizes writes into it. chooseSizes also has to run
			// before configureParameters, which resolves the selected resolution id through
			// sizeFromId.
			maxSize = currentCamera.new Size(0,0);
			chooseSizes(p, frame_width);
			updateSupportedModes(p);	
			p.getPreviewFpsRange(fpsRange);
			configureParameters(p);
			try {
				currentCamera.setParameters(p);
				currentCamera.setPreviewDisplay(mainWindow.getHolder());
			} catch (Exception e2) {
				Log.i("CameraManager","Exception when trying to configure the camera:"+e2.getMessage());
				currentCamera.release();
				currentCamera = null;
				return false;
			}	
			// The preview size is read back from the camera, so it reflects what the camera
			// accepted.
			previewSize = currentCamera.getParameters().getPreviewSize();
			frameCount = 0;	
			return true;
		}
		return false;
	}
	
	/**
	 * Every pooled buffer is resized to maxSize, so any allowed preview size fits in it. fb_set
	 * records each array so onPreviewFrame can recognise its own buffers. On failure the method
	 * returns false, and callers either sleep and retry or fall back to PAUSED.
	 */
	final boolean startPreview() {
		currentCamera.setPreviewCallbackWithBuffer(this);
		while (fb_pool.size() < BUFFER_COUNT) {
			fb_pool.add(new FrameBuffer(maxSize.width, maxSize.height));
		}
		Iterator<FrameBuffer> it = fb_pool.iterator();
		while (it.hasNext()) {
			FrameBuffer buf = it.next();
			buf.setSize(maxSize.width, maxSize.height);
			Log.i("CameraManager","*** Added " + buf.getData() + "with length" + buf.getData().length);
			synchronized (frameLock) {
				fb_set.add(buf.getData());
			}
			currentCamera.addCallbackBuffer(buf.getData());
		}
		// Ownership of the arrays passes to the camera, so the pool is emptied; frames are
		// returned through onPreviewFrame instead, and the arrays come back when the preview stops.
		fb_pool.clear();					
		// A new preview has no autofocus pending, so updateAutoFocus may start one again.
		autoFocusInProgress = false;		
		try {
			currentCamera.startPreview();
		} catch (RuntimeException e) {
			Log.i("CameraManager","startPreview Failed");
			return false;
		}		
		return true;
	}
	// Called by the worker thread, not the ui one (otherwise deadlock could occur)
	private void stopPreview() {
		// The handshake posts PreviewStopTask and then waits until the UI thread acknowledges by
		// entering that task's loop. The UI thread stays parked there while the camera stops, and
		// is released when pauseRequested is cleared.
		pauseRequested = true;
		Runnable r = new PreviewStopTask(this);
		uiActivity.runOnUiThread(r);
		// stopThread sets uiPauseAck beforehand, so a worker waiting here during shutdown moves on
		// even if the posted task never runs; an interrupt only cuts one sleep short.
		while (uiPauseAck == false) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				continue;
			}
		}
		currentCamera.stopPreview();
		// The stopped camera holds no buffers, so its arrays go back to the pool for the next start.
		for (byte[] data : fb_set) {
			fb_pool.add(new FrameBuffer(data, maxSize.width, maxSize.height));
		}
		// Clearing the flag lets PreviewStopTask exit and frees the UI thread.
		pauseRequested = false;
	}
	
	/**
	 * Once fb_set is emptied, any late frame carrying an old array fails the membership check in
	 * onPreviewFrame. The arrays returned to fb_pool by stopPreview are reused by the next
	 * startPreview.
	 */
	private void releaseCamera() {
		currentCamera.release();
		currentCamera = null;
		synchronized (frameLock) {
			fb_set.clear();
		}
	}
	
/*--------------------------------------------------------------------------------------------------
	Public CameraManager interface
--------------------------------------------------------------------------------------------------*/
	@Override
	public void onPreferenceChanged(Preference p, int mask) {
		// Value change notification
		if ((mask & 2)!=0) {
			synchronized (settingsLock) {
				Log.i("CameraManager",p.getKey() + " changed to " + p.getValue());			
				// Input, flash and resolution changes need a full reopen. Every other listened
				// preference (focus, scene, white balance, orientation) needs only a parameter
				// update, which applyPendingChanges consumes on the worker thread.
				if ((p == inputMode)||(p == flashMode)||
					(p == videoResolution)||(p == photoResolution)) {
					needsRestart = true;
				} else  {
					needsParamUpdate = true;
				}
			}
		}
	}
	
	/**
	 * openCamera fails until a processor with a non-zero maximum dimension is set, and the run
	 * loop keeps retrying every 20 ms.
	 */
	public void setFrameProcessor(FrameProcessor processor) {
		frameProcessor = processor;			
	}
	
	/**
	 * Ignored before startThread and after stopThread. The worker applies the request on its next
	 * pass.
	 */
	public void start() {
		if (requestedState == CameraState.STOPPED) return;
		requestedState = CameraState.RUNNING;
	}
	
	public void pause() {
		if (requestedState == CameraState.STOPPED) return;
		requestedState = CameraState.PAUSED;
	}	

	/**
	 * Asks for PAUSED, so the worker opens the camera but starts no preview until start is called.
	 */
	public void startThread() {	
		requestedState = CameraState.PAUSED;
		threadDone = false;
		worker = new Thread(this);
		worker.start();
	}	
	
	/**
	 * Exit takes several passes from RUNNING: first the preview stops, then the camera is
	 * released, and the loop ends once both states are STOPPED. Joining is retried if this thread
	 * is interrupted.
	 */
	public void stopThread() {
		if (worker != null) {
			requestedState = CameraState.STOPPED;
			uiPauseAck = true;
			worker.interrupt();
			while (true) {
				try {
					if (worker.isAlive()) {
						worker.join();
					}
					worker = null;
					break;
				} catch (InterruptedException e) {					
					continue;
				}
			}
			uiPauseAck = false;
		}
	}
	
	/**
	 * Post-increment: the first frame after each openCamera gets id 0. onPreviewFrame stores this
	 * id through setDuration.
	 */
	long nextFrameId() {
		return frameCount++;
	}
		
	public void applyPendingChanges() {
		boolean my_needsRestart;
		boolean my_needsParamUpdate;		
		// Copying and clearing under the lock means a change that arrives during the apply raises
		// the flag again for the next pass instead of being lost.
		synchronized (settingsLock) {
			my_needsRestart = needsRestart;
			my_needsParamUpdate = needsParamUpdate;
			needsRestart = false;
			needsParamUpdate = false;
		}	
		if (my_needsRestart == true) {
			stopPreview();
			releaseCamera();
			// On success the state stays RUNNING. If reopening fails, the state becomes STOPPED
			// while RUNNING is still requested, so the run loop reopens and restarts the preview
			// on later passes.
			if (openCamera()) {
				if (startPreview() == false) currentState = CameraState.PAUSED;	
			} else {
				// Stop the current state
				currentState = CameraState.STOPPED;
			}			
		} else {
			if (my_needsParamUpdate) {
				Parameters p = currentCamera.getParameters();		
				configureParameters(p);
				try {
					// The camera accepts the new parameters only with the preview stopped, and it
					// is restarted right after.
					if (currentState == CameraState.RUNNING) {
						stopPreview();
						currentCamera.setParameters(p);
						if (startPreview()==false) currentState = CameraState.PAUSED;
					}
				} catch (Exception e3) {
					Log.w("CameraManager","Exception when trying to update the camera parameters:" + e3.getMessage());
					// The preview may already be stopped, so the run loop starts it again.
					currentState = CameraState.PAUSED;
				}
			}			
		}
	}

	/**
	 * Polled each running pass. A lock request starts at most one autofocus at a time, and
	 * releasing the request while locked cancels autofocus and clears the lock.
	 */
	public void updateAutoFocus() {
		if (focusLockRequest.isChecked()) {
			if ((!focusLocked.isChecked()) && !autoFocusInProgress) {
				autoFocusInProgress = true;
				currentCamera.autoFocus(this);
				Log.i("CameraManager","Started autofocus");
			}	
		} else {
			if (focusLocked.isChecked()) { 
				currentCamera.cancelAutoFocus();
				Log.i("CameraManager","Cancelled autofocus");
				focusLocked.setChecked(false);
				autoFocusInProgress = false;
			}
		}
	}
		
	/**
	 * The selected resolution ids must be keys chooseSizes placed in sizeFromId. previewSize is
	 * updated here as a side effect.
	 */
	private void configureParameters(Parameters p) {
		if (captureMode.getSelected().equals("capture_video")) {
			previewSize = sizeFromId.get(videoResolution.getSelected()); 
			videoSize = previewSize;
			p.setRecordingHint(true);
		} else {
			previewSize = sizeFromId.get(photoResolution.getSelected()); 																		
			p.setRecordingHint(false);			
		}		
		p.setPreviewSize(previewSize.width, previewSize.height);			
		// No exposure compensation
		p.setExposureCompensation(0);
		String focus_mode = focusModeValues.get(focusMode.getSelected());
		// Comparing by identity works because the map returns the very constant stored in
		// initKeyMaps.
		if (focus_mode == Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO) {
			if (captureMode.getSelected().equals("capture_video")) {
				p.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
			} else {
				p.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
			}
		} else {
			p.setFocusMode(focus_mode);
		}		
		p.setFlashMode(flashModeValues.get(flashMode.getSelected()));
		p.setSceneMode(sceneModeValues.get(sceneMode.getSelected()));
		p.setWhiteBalance(whiteBalanceValues.get(whiteBalanceMode.getSelected()));
		// Example: orientation index 1, uiRotation 0 and sensor orientation 90 give
		// (720-(90-90))%360 = 0. With index 0 the result is (720+90)%360 = 90.
		int rotation = orientationSetting.getCurrent()*90 + uiRotation.getCurrent()*90;
		rotation = (720 - (rotation-cameraInfo.orientation))%360;
		p.setRotation(rotation);		
	}
		
	/**
	 * Sensor orientation in quarter turns; for example, 270 gives 3.
	 */
	public int getRotationIndex() {
		return cameraInfo.orientation/90;
	}
	
	@Override
	public void onAutoFocus(boolean success, Camera camera) {
		// The lock is set even when focusing fails, so no retry happens until the request is
		// released and made again.
		focusLocked.setChecked(true);
		autoFocusInProgress = false;
	}
	
	/**
	 * Runs on the camera callback thread under frameLock, so it cannot overlap releaseCamera's
	 * clearing of fb_set.
	 */
	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		synchronized (frameLock) {
			if (currentState == CameraState.RUNNING) {	
				// Frames that arrive while the state is not RUNNING, or whose array is not
				// tracked, are never requeued. The same happens when the processor returns null.
				if (fb_set.contains(data)) {
					// The frame uses the preview dimensions, even though the array was allocated
					// for maxSize.
					FrameBuffer newFrame = new FrameBuffer(data, previewSize.width, previewSize.height); 
					newFrame.setTimestamp(System.currentTimeMillis());
					newFrame.setDuration(nextFrameId());
					newFrame.setRotation(getRotationIndex());
					if (frameProcessor != null) {
						FrameBuffer new_fb = frameProcessor.process(newFrame);
						if (new_fb != null) {
							// Only arrays this manager handed to the camera go back into its
							// queue.
							if (fb_set.contains(new_fb.getData())) camera.addCallbackBuffer(new_fb.getData());
						}
					}
				} else {
					Log.i("onPreviewFrame","frame null");
				}
			}
		}
	}

	/**
	 * Each pass moves currentState at most one step toward requestedState, and failures leave it
	 * where it is for a retry. For example, a STOPPED request while running takes one pass to stop
	 * the preview and reach PAUSED, then one to release the camera and reach STOPPED.
	 */
	@Override
	public void run() {		
		while ((currentState != CameraState.STOPPED)||(requestedState != CameraState.STOPPED)) {
			boolean sleeping = true;			
			if (requestedState != currentState) {
				sleeping = false;
				switch (currentState) {
					case STOPPED :
						if (openCamera()) {								
							currentState = CameraState.PAUSED;
						} else {
							sleeping = true;
						}			
					break;
					case PAUSED : 
						if (requestedState == CameraState.STOPPED) {
							releaseCamera();
							currentState = CameraState.STOPPED;
						} else if (requestedState == CameraState.RUNNING) {														
							if (startPreview()==true) {
								currentState = CameraState.RUNNING;		
							} else {
								sleeping = true;
							}
						} else {
							sleeping = true;
						}
					break;
					case RUNNING :
						// Stop in any case
						stopPreview();
						currentState = CameraState.PAUSED;							
					break;
			}														
			}	
			// Pending setting changes and autofocus are handled only while the preview runs.
			if (currentState == CameraState.RUNNING) {
				applyPendingChanges();
				updateAutoFocus();				
			} 		
			// A pass that completed a transition loops again at once, while idle or failed passes
			// wait 20 ms.
			if (sleeping) {				
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {}
			}
		}
		threadDone = true;
	}
	
/*--------------------------------------------------------------------------------------------------
	Camera properties
--------------------------------------------------------------------------------------------------*/	
	
	Activity uiActivity;
	SurfaceView mainWindow;
	FrameProcessor frameProcessor;
	long frameCount;
	// Camera
	Camera currentCamera;
	Size previewSize;
	Size videoSize;
	Size maxSize;	
	CameraInfo cameraInfo;
	int frontCameraId, backCameraId, selectedCamera;	
	CameraState currentState;
	Thread worker;
	/**
	 * Written by the calling threads and read by the worker, hence volatile.
	 */
	volatile CameraState requestedState = CameraState.STOPPED;
	boolean autoFocusInProgress = false;
	/**
	 * pauseRequested and uiPauseAck form the stop handshake between the worker and PreviewStopTask
	 * on the UI thread.
	 */
	volatile boolean pauseRequested = false;
	volatile boolean uiPauseAck = false;
	boolean threadDone;
	final int BUFFER_COUNT=4;

	// Preferences
	ListPreference inputMode, captureMode, photoResolution, videoResolution,
		flashMode, focusMode, sceneMode, whiteBalanceMode;
	HashMap<String, String> settingNames;
	HashMap<String, String> flashModeValues, flashModeKeys;
	HashMap<String, String> focusModeValues, focusModeKeys;
	HashMap<String, String> sceneModeValues, sceneModeKeys;
	HashMap<String, String> whiteBalanceValues, whiteBalanceKeys;
	// Dynamic properties (set through the locked region)
	boolean needsRestart, needsParamUpdate, recordingHint, 
		photoExifUpdate;
	/**
	 * frameLock guards fb_set between the frame callback and the worker, while settingsLock guards
	 * the restart and update flags.
	 */
	Object frameLock = new Object();
	Object settingsLock = new Object();	
	HashMap<String, Size> sizeFromId;
	HashMap<String, String> pending;
	BooleanPreference focusLockRequest, focusLocked;
	IntPreference orientationSetting, uiRotation;
	int initialRotation;
	int[] fpsRange = new int[2];	
	int previewRotation;
	PreferenceStore settings;
	// Buffer pools
	Vector<FrameBuffer> fb_pool = new Vector<FrameBuffer>();
	/**
	 * byte[] has identity equality, so membership means that exact array was handed to the camera.
	 */
	HashSet<byte[]> fb_set = new HashSet<byte[]>();
	
	// Photo capture
	JpegPictureCallback jpeg_cb;
	RawPictureCallback raw_cb;
	byte[] rawPictureBuffer;
	SizeAreaComparator sizeComp;
	CaptureController pictureSaver;
	int display_width, display_height;
	boolean pictureReady;
}
