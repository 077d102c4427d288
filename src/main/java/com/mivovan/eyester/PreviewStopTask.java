/*
 * Runs on the UI thread: it acknowledges the pause, then holds that thread until the worker clears
 * pauseRequested.
 */
package com.mivovan.eyester;

class PreviewStopTask implements Runnable {
	final CameraManager mgr;
	PreviewStopTask(CameraManager m) {
		mgr = m;
	}
	@Override
	public void run() {
		mgr.uiPauseAck = true;
		while (mgr.pauseRequested) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				continue;
			}
		}
		mgr.uiPauseAck = false;
	}
}
