package com.mivovan.eyester;

import android.graphics.Rect;
import android.util.SparseArray;

import java.lang.ref.WeakReference;

public class BlurRegionManager {
	int nextId = 0;
	WeakReference displayRef = null;
	// Region updates waiting to be sent to the native side; a null entry clears that region
	SparseArray<BlurRegion> queuedRegions = new SparseArray();
	// Every region currently set, so queueAllRegions() can queue them again
	SparseArray<BlurRegion> currentRegions = new SparseArray();
	
	private void notifyDisplay() {
		if (displayRef != null) {
			FilterDisplay display = (FilterDisplay)displayRef.get();
			if (display != null) display.requestRenderIfReady();
		}
	}
	
	public int addRect(Rect region, int radius) {
		return addPoints(new float[] {region.left,region.top, region.right,region.top, region.right,region.bottom, region.left,region.bottom}, radius);
	}
	
	public int addPoints(float[] corners, int radius) {
		int regionId;
		// Every lock in this class is taken on queuedRegions, so both maps and nextId are guarded
		// by that one object.
		synchronized(queuedRegions) {
			regionId = nextId;
			++nextId;
		}
		setPoints(regionId,corners,radius);
		return regionId;
	}
	
	// Sends the queued region updates to the native side
	public void applyRegions() {
		synchronized(queuedRegions) {
			for (int i = 0; i < queuedRegions.size(); ++i) {
				BlurRegion region = queuedRegions.valueAt(i);
				if (region != null) {
					FilterDisplay.nativeSetBlurRegion(queuedRegions.keyAt(i), region.corners[0],region.corners[1],region.corners[2],region.corners[3],region.corners[4],region.corners[5],region.corners[6],region.corners[7],region.blurRadius,region.enabled);
				}
				else {
					FilterDisplay.nativeClearBlurRegion(queuedRegions.keyAt(i));
				}
			}
			// The queue is emptied after sending, so each update goes to the native side only once
			// unless queueAllRegions queues it again.
			queuedRegions.clear();
		}
	}

	public void removeRegion(int regionId) {
		synchronized(queuedRegions) {
			currentRegions.remove(regionId);
			queuedRegions.put(regionId, null);
		}
		notifyDisplay();
	}
	
	public void setRect(int regionId, Rect region, int radius) {
		setPoints(regionId,new float[] {region.left,region.top, region.right,region.top, region.right,region.bottom, region.left,region.bottom}, radius);
	}
	
	public void setPoints(int regionId,float[] corners, int radius) {
		BlurRegion theRegion = new BlurRegion(this);
		// Only the first 8 values are copied, as four x,y corner pairs; a shorter array throws.
		for (int i = 0; i < 8; ++i) {
			theRegion.corners[i] = corners[i];
		}
		theRegion.blurRadius = radius;
		// New or changed regions are always sent as disabled.
		theRegion.enabled = false;
		synchronized(queuedRegions) {
			currentRegions.put(regionId, theRegion);
			queuedRegions.put(regionId, theRegion);
		}
		notifyDisplay();
	}

	public void setDisplay(FilterDisplay display) {
		if (display != null) {
			// A weak reference keeps the manager from holding on to the display.
			displayRef = new WeakReference(display);
		}
		else displayRef = null;
	}

	// Queues every current region to be sent again
	public void queueAllRegions() {
		synchronized(queuedRegions) {
			for (int i = 0; i < currentRegions.size(); ++i) {
				queuedRegions.put(currentRegions.keyAt(i), currentRegions.valueAt(i));
			}
		}
	}
}
