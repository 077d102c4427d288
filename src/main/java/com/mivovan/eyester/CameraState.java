/*
 * The camera worker's states; the run loop moves through them one step at a time.
 */
package com.mivovan.eyester;

public enum CameraState {
	STOPPED,
	PAUSED,
	RUNNING
}
