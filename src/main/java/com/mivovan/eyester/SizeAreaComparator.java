/*
 * Orders camera sizes by ascending pixel area, for example 640x480 before 800x480. Equal areas
 * compare as 0, so the stable sort keeps their order.
 */
package com.mivovan.eyester;

import android.hardware.Camera.Size;

import java.util.Comparator;

class SizeAreaComparator implements Comparator {
	final CameraManager mgr;
	SizeAreaComparator(CameraManager m) {
		mgr = m;
	}
	
	public int compareArea(Size a, Size b) {
        float a_sz = a.width*a.height;
        float b_sz = b.width*b.height;
        return a_sz < b_sz ? -1 : a_sz > b_sz ? 1 : 0;
	}
	@Override
	public int compare(Object a, Object b) {
		return compareArea((Size)a,(Size)b);
	}
}
