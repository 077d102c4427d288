/*
 * After a capture, gives the raw and JPEG data to pictureSaver, which must be set beforehand. It
 * then clears pictureSaver, marks the manager running and restarts the preview.
 */
package com.mivovan.eyester;

import android.hardware.Camera;

class JpegPictureCallback implements Camera.PictureCallback {
	final CameraManager mgr;
	JpegPictureCallback(CameraManager m) {
		mgr = m;
	}
	@Override
	public void onPictureTaken(byte[] data, Camera camera) {
		// Save the current image
		mgr.pictureSaver.saveRaw(mgr.rawPictureBuffer, data);						
		mgr.pictureSaver = null;
		mgr.currentState = CameraState.RUNNING;
		mgr.startPreview();
	}	
}
