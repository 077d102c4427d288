/*
 * Mutable 2D float point with Euclidean distance, in-place normalization and field copying.
 */
package com.mivovan.prefs;

public class Vector2 {
    public float x, y;

    public Vector2( float x, float y ) {
        this.x = x;
        this.y = y;
    }
    
    public float distanceTo( float x, float y ) {
        float   dx = this.x - x, dy = this.y - y;
        
        // The distance from (0,0) to (3,4) is 5.
        return (float)Math.sqrt( dx * dx + dy * dy );
    }
    
    public float distanceTo( Vector2 other ) {
        return distanceTo( other.x, other.y );
    }
    
    public void normalize() {
        // Divides both parts by the length, e.g. (3,4) becomes (0.6,0.8).
        float vlen = (float)Math.sqrt( x * x + y * y );
        
        x /= vlen;
        y /= vlen;
    }
    
    public void set( Vector2 other ) {
    	x = other.x;
    	y = other.y;
    }

    public void copyFrom( Vector2 other ) {
        x = other.x;
        y = other.y;
    }
}
