package com.mivovan.eyester;

import android.graphics.Bitmap;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.Semaphore;

/**
 * Background worker that loads item previews in depth order when woken. When memory is low, it
 * takes bitmaps from the lowest-priority items to reuse them.
 */
class ThumbnailLoader implements Runnable {
    boolean stopRequested;
    DepthComparator comparator;
    ArrayList items;
    View view;
    Semaphore wakeSignal;
    final PreviewView owner;
    final Runtime runtime;

    ThumbnailLoader(PreviewView owner, ArrayList items, View view) {
        this.owner = owner;
        stopRequested = false;
        runtime = Runtime.getRuntime();
        comparator = new DepthComparator(this);
        // The list is copied so sorting here never reorders the view's own list.
        this.items = new ArrayList();
        for(CarouselItem item: (ArrayList<CarouselItem>)items) {
            this.items.add(item);
        }
        this.view = view;
        wakeSignal = new Semaphore(0);
    }

    private long availableMemory() {
        // Worst case available memory, when considering heap resize limits
        return runtime.maxMemory() - runtime.totalMemory() + runtime.freeMemory();
    }

    public void wake() {
        // Simply queue up a wakeup. This way we can't drop a signal, and multiple updates in a
        // row will not result in multiple wakeups.
        wakeSignal.release();
    }

    public void requestStop() {
        // Wake up the thread and tell it to stop
        synchronized(this) {
            stopRequested = true;
        }
        wakeSignal.release();
    }

    @Override
    public void run() {
        Thread.currentThread().setPriority(3);
        // Loop ad infinitum, unless requested to quit
        while(true) {
            // Wait to be woken
            try {
                wakeSignal.acquire();
            }
            catch (Exception e) {
                // Ignore, if we can't acquire we'll still live :)
            }
            // Drain the signal, so it's ready for the next time
            wakeSignal.drainPermits();
            synchronized (this) {
                // NB: We have the lock
                if (stopRequested) {
                    return;
                }
            }

            long availableMemory = availableMemory();
            Collections.sort(items, comparator);
            boolean anyLoaded = false;
            int donorIndex = items.size() - 1;
            // The last item is never loaded. Items from donorIndex downward are candidates for
            // having their bitmaps taken.
            for (int i = 0; i < donorIndex; i++) {
                CarouselItem item = (CarouselItem)items.get(i);

                // Not loaded?
                if (item.getBitmap() == null) {
                    Bitmap surplusBitmap = null;
                    availableMemory = availableMemory();
                    // Below 3 MiB of headroom, a new preview is loaded only by reusing a bitmap
                    // taken from the far end of the sorted list.
                    if (availableMemory <= 3 * 1024 * 1024) {
                        while (surplusBitmap == null && donorIndex > i + 1) {
                            surplusBitmap = ((CarouselItem) items.get(donorIndex)).takeBitmap();
                            donorIndex--;
                            anyLoaded = true;
                        }
                    }
                    // If running low on memory, bail out as soon as we don't find a bitmap to harvest
                    if (availableMemory <= 3 * 1024 * 1024 && surplusBitmap == null)
                        break;
                    else {
                        item.loadPreview(surplusBitmap);
                        anyLoaded = true;
                    }
                }
            }

            if (anyLoaded) view.postInvalidate();
        }
    }
}
