/*
 * Holds one blur region: four x,y corners in eight floats, a radius and an enabled flag.
 */
package com.mivovan.eyester;

public class BlurRegion {
	public float[] corners;
	public int blurRadius;
	public boolean enabled;
	final BlurRegionManager owner;
	
	public BlurRegion(BlurRegionManager owner) {
		this.owner = owner;
		corners = new float[8];
	}
}
