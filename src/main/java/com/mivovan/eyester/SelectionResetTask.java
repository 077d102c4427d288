/*
 * Clears the shutter button's selected state; ShutterTask posts it 300 ms after selecting the
 * button.
 */
package com.mivovan.eyester;

class SelectionResetTask implements Runnable {

  final ShutterTask owner;

  SelectionResetTask(ShutterTask owner) {
    this.owner = owner;
  }

  @Override
  public void run() {
    ((ShutterButton) owner.owner.shutterButtonRef.get()).setSelected(false);
  }
}
