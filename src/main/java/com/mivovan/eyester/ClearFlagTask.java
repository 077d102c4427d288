package com.mivovan.eyester;

/**
 * Clears the display's renderer field.
 */
class ClearFlagTask implements Runnable {
    final FilterDisplay display;

    ClearFlagTask(FilterDisplay display) {
        this.display = display;
    }

    @Override
    public void run() {
        display.renderer = null;
    }
}
