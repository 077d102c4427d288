package com.mivovan.eyester;

/**
 * Lets an active view report readiness and free its resources when it is removed.
 */
public interface ActiveViewCallback {
  public boolean hasContent();
  public void release();
}
