package com.mivovan.eyester;

/**
 * Lets an active view handle the back key and free its resources when it is removed.
 */
public interface ActiveViewCallback {
  public boolean onBackPressed();
  public void release();
}
