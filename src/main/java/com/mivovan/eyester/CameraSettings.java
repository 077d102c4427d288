/*
 * Builds the app's default settings: each entry is registered in the PreferenceStore base under a
 * string key, with its choices or range, its starting value and a flag. Other classes look entries
 * up by these keys. The renderer display, for example, reads the current filter, orientation, UI
 * rotation and input camera, fills in the filter choices from its native filter list, and adds
 * per-filter option and info entries to this same store. The parent constructor must finish before
 * any entry is added.
 */
package com.mivovan.eyester;

import android.app.Activity;

import com.mivovan.prefs.BooleanPreference;
import com.mivovan.prefs.FloatPreference;
import com.mivovan.prefs.IntPreference;
import com.mivovan.prefs.ListPreference;
import com.mivovan.prefs.PreferenceStore;
import com.mivovan.prefs.StringPreference;

public class CameraSettings extends PreferenceStore {

	/**
	 * Runs the store's own constructor with the key and activity first, then registers the
	 * defaults, so every key below exists by the time construction returns.
	 */
	public CameraSettings(String key, Activity parentActivity) {
		super(key, parentActivity);
		addDefaultSettings();
	}

	private void addDefaultSettings() {
		// List entries take the key, the allowed choices, the starting choice and a flag; the
		// starting choice is normally one of the listed choices.
		addPreference(new ListPreference("camera_captureMode",        new String[]{"capture_photo", "capture_video", "capture_timer"},
			                                                                                             "capture_photo",							true));
		addPreference(new ListPreference("camera_flashMode",          new String[]{"flash_auto", "flash_on", "flash_off", "flash_redEye", "flash_torch"},
                                                                                                         "flash_off",								true));
		addPreference(new ListPreference("camera_focusMode",          new String[]{"focus_auto", "focus_continuous", "focus_edof",
			                                                  					   "focus_fixed", "focus_infinity", "focus_macro"}, 
			                                                                                             "focus_continuous",						true));
		// The renderer display compares this against "input_frontCamera"; that choice negates
		// entries of both its capture and display matrices, which mirrors the image.
		addPreference(new ListPreference("camera_inputMode",          new String[]{"input_frontCamera", "input_backCamera"},  
                                                                                                         "input_backCamera",						true));
		addPreference(new ListPreference("camera_sceneMode",          new String[]{"scene_auto", "scene_action",
			                                                               "scene_barcode", "scene_beach", "scene_candleLight",
				                                                           "scene_fireworks", "scene_hdr", "scene_landscape",
				                                                           "scene_night", "scene_nightPortrait", "scene_party",	
				                                                           "scene_portrait", "scene_snow", "scene_sports",
				                                                           "scene_steady", "scene_sunset", "scene_theatre"}, 
				                                                                                         "scene_auto",							    true));
		// Int entries with units take the key, the units, the minimum, the maximum and the
		// starting value: here one to thirty seconds, starting at ten.
		addPreference(new IntPreference ("camera_timerDelay",         "Seconds", 1, 30,                  10,                                      true));
		addPreference(new ListPreference("camera_whiteBalance",       new String[]{"whiteBalance_auto", "whiteBalance_cloudyDaylight",
			                       											       "whiteBalance_daylight",
				                                                                   "whiteBalance_fluorescent", "whiteBalance_incandescent",
				                                                                   "whiteBalance_shade", "whiteBalance_twilight",
				                                                                   "whiteBalance_warmFluorescent"}, 
				                                                                                              "whiteBalance_auto",					    true));
		
		// Both resolution lists start with no choices and an empty value.
		addPreference(new ListPreference("camera_photoResolution",    new String[]{}, "", true));
		addPreference(new ListPreference("camera_videoResolution",    new String[]{}, "", true));
		addPreference(new BooleanPreference("camera_enableSounds",         true, true));
		addPreference(new BooleanPreference("output_enableGeoTags", false,       true));
		// Starts with no choices. The renderer display replaces them with the sorted filter names
		// parsed from its native filter list, so the starting value is not among the choices until
		// then.
		addPreference(new ListPreference("filter_currentFilter", new String[]{}, "filter_noFilter", false));
		addPreference(new ListPreference("filter_currentBorder", new String[]{"border_none" }, "border_none", true));
		addPreference(new ListPreference("display_stats",        new String[]{"stats_none", "stats_histogram"}, 
				                                                            "stats_none", true));
		addPreference(new ListPreference("display_levelIndicator", 
				                                                 new String[]{"level_none", "level_horizon", "level_gyroscope"},
				                                                            "level_none", true));
		addPreference(new ListPreference("display_compositionGuide", 
				                                                 new String[]{"guide_none", "guide_grid", "guide_horizontalThirds",
				                                                            "guide_verticalThirds", "guide_radial",
				                                                            "guide_spiralTopLeft", "guide_spiralTopRight", 
				                                                            "guide_spiralBottomLeft", "guide_spiralBottomRight"},
				                                                            "guide_none", true));
		addPreference(new ListPreference("display_mode", 
				                                                 new String[]{"display_browser", "display_live"}, 
                                                                             "display_browser", false));
		// Quarter turns from zero to three. The display adds this to the frame rotation and
		// reduces the sum modulo four to pick one of four matrices. For example, with the back
		// camera, orientation 1 and frame rotation 3 give 1 - 3 + 4 = 6, which is 2 modulo four,
		// so the half-turn matrix is used.
		addPreference(new IntPreference("display_orientation", 0, 3, 0, true));
		// Also in quarter turns. Only the capture matrix adds it, so it changes captured frames
		// but not the live display.
		addPreference(new IntPreference("display_uiRotation", 0, 3, 0, true));
		addPreference(new FloatPreference("display_smoothRotation", 0, 3, 0, true));
		addPreference(new BooleanPreference("display_filterTransition", false, false));
		addPreference(new StringPreference("camera_lastSavedFile", "", true));
        // After each drawn frame, the renderer display sets this to the filter that was selected
        // when that draw began.
        addPreference(new StringPreference("filter_renderedFilter", "", false));
		addPreference(new BooleanPreference("camera_focusLockRequest", false, false));
		addPreference(new BooleanPreference("camera_focusLocked", false, false));
		
		/* 
		 * Cached license values for individual filters.
		 */
		addPreference(new StringPreference("license.filter.pencil", "", true));
		addPreference(new StringPreference("license.filter.charcoal", "", true));
		addPreference(new StringPreference("license.filter.neon", "", true));
		addPreference(new StringPreference("license.filter.oilpainting", "", true));
		addPreference(new StringPreference("license.filter.pointillism", "", true));
		addPreference(new StringPreference("license.filter.graphicnovel", "", true));
		
	}
}
