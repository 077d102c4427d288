/*
 * Contract for code that transforms a FrameBuffer and reports a maximum dimension.
 */
package com.mivovan.prefs;

public interface FrameProcessor
{
    public FrameBuffer process( FrameBuffer fb );
    public int getMaximumDimension();
}
