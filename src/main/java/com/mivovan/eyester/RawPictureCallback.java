package com.mivovan.eyester;

import android.hardware.Camera;

/**
 * Keeps the raw data until the JPEG callback saves both together.
 */
class RawPictureCallback implements Camera.PictureCallback {
	final CameraManager mgr;
	RawPictureCallback(CameraManager m) {
		mgr = m;
	}
	@Override
	public void onPictureTaken(byte[] data, Camera camera) {
		// Keep the current picture and set image ready flag
		mgr.rawPictureBuffer = data;			
		mgr.pictureReady = true;						
	}	
}
