/*
 * Asks the display's result listener to lay itself out again, if the reference still yields one.
 */
package com.mivovan.eyester;

class LayoutRequestTask implements Runnable {
    final FilterDisplay display;

    LayoutRequestTask(FilterDisplay display) {
        this.display = display;
    }

    @Override
    public void run() {
        FilterSwipeView fsv = (FilterSwipeView)display.resultListenerRef.get();
        if (fsv != null)
            fsv.requestLayout();
    }
}
