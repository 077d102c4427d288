/*
 * Task that clears the display's renderer by setting its renderer field to null.
 */
package com.mivovan.eyester;

class ClearRendererTask implements Runnable {
    final FilterDisplay display;

    ClearRendererTask(FilterDisplay display) {
        this.display = display;
    }

    @Override
    public void run() {
        display.renderer = null;
    }
}
