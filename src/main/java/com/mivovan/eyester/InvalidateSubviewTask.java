/*
 * Tells the display's result listener that a filter frame has been rendered, if the reference
 * still yields one.
 */
package com.mivovan.eyester;

class InvalidateSubviewTask implements Runnable {
    final FilterDisplay display;

    InvalidateSubviewTask(FilterDisplay display) {
        this.display = display;
    }

    @Override
    public void run() {
        FilterSwipeView fsv = (FilterSwipeView)display.resultListenerRef.get();
        if (fsv != null)
            fsv.onFilterFrameRendered();
    }
}
