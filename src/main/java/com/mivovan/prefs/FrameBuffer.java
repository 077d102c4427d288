/*
 * Holds a frame's raw bytes together with its size, rotation, timestamp and duration; sizing
 * assumes two bytes per pixel.
 */
package com.mivovan.prefs;

public class FrameBuffer {
    byte[] data;
    int    width, height, rotation;
    long   timestamp, duration;

    public FrameBuffer( int width, int height ) {
        // Allocates width*height*2 bytes, e.g. 640x480 gives 614400 bytes, with timestamp and
        // duration zero.
        this( new byte[width * height * 2], width, height, 0, 0 );
    }

    /**
     * Wraps the given array as is; its length is not checked against the size.
     */
    public FrameBuffer( byte[] data, int width, int height ) {
        this( data, width, height, 0, 0 );
    }

    public FrameBuffer( byte[] data, int width, int height,
            long timestamp, long duration ) {
        super();

        this.data      = data;
        this.width     = width;
        this.height    = height;
        this.timestamp = timestamp;
        this.duration  = duration;
    }
    
    public void setRotation( int rotation ) {
    	this.rotation = rotation;
    }
    
    /**
     * Only reallocates when the dimensions change and the array is too small, so the buffer grows
     * but never shrinks; a new array drops the old contents.
     */
    public void setSize( int width, int height ) {
        if( this.width != width || this.height != height ) {
            this.width  = width;
            this.height = height;

            if( this.data.length < width * height * 2 ) {
                this.data = new byte[width * height * 2];
            }
        }
    }

    public void setTimestamp( long timestamp ) {
        this.timestamp = timestamp;
    }

    public byte[] getData() {
        return data;
    }

    public int getWidth() {
        return width;
    }

    public void setDuration( long duration ) {
        this.duration = duration;
    }  
    
    public int getHeight() {
        return height;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public long getDuration() {
        return duration;
    }
    
    public int getRotation() {
    	return rotation;
    }
}
