/*
 * Runnable that invalidates its FilterSwipeView; setFrame posts it to the UI thread.
 */
package com.mivovan.eyester;

class OwnerInvalidator implements Runnable {
  final FilterSwipeView owner;

  OwnerInvalidator(FilterSwipeView owner) {
    this.owner = owner;
  }

  @Override
  public void run() {
    owner.invalidate();
  }
}
