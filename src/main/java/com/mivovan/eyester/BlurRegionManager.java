package com.mivovan.eyester;

import android.graphics.Rect;
import android.util.SparseArray;

import java.lang.ref.WeakReference;

public class BlurRegionManager {
	int nextId = 0;
	WeakReference displayRef = null;
	// Region updates waiting to be sent to the native side; a null entry clears that region
	SparseArray<BlurRegion> appliedRegions = new SparseArray();
	// Every region currently set, so commitPending() can queue them again
	SparseArray<BlurRegion> pendingRegions = new SparseArray();
	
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
		// Every lock in this class is taken on appliedRegions, so both maps and nextId are guarded
		// by that one object.
		synchronized(appliedRegions) {
			regionId = nextId;
			++nextId;
		}
		setPoints(regionId,corners,radius);
		return regionId;
	}
	
	// Sends the queued region updates to the native side
	public void applyRegions() {
		synchronized(appliedRegions) {
			for (int i = 0; i < appliedRegions.size(); ++i) {
				BlurRegion region = (BlurRegion)appliedRegions.valueAt(i);
				if (region != null) {
					FilterDisplay.nativeSetBlurRegion(appliedRegions.keyAt(i), region.corners[0],region.corners[1],region.corners[2],region.corners[3],region.corners[4],region.corners[5],region.corners[6],region.corners[7],region.blurRadius,region.enabled);
				}
				else {
					FilterDisplay.nativeClearBlurRegion(appliedRegions.keyAt(i));
				}
			}
			// The queue is emptied after sending, so each update goes to the native side only once
			// unless commitPending queues it again.
			appliedRegions.clear();
		}
	}

	public void removeRegion(int regionId) {
		synchronized(appliedRegions) {
			pendingRegions.remove(regionId);
			appliedRegions.put(regionId, null);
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
		synchronized(appliedRegions) {
			pendingRegions.put(regionId, theRegion);
			appliedRegions.put(regionId, theRegion);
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
	public void commitPending() {
		synchronized(appliedRegions) {
			for (int i = 0; i < pendingRegions.size(); ++i) {
				appliedRegions.put(pendingRegions.keyAt(i), (BlurRegion)pendingRegions.valueAt(i));
			}
		}
	}
}
