package com.mivovan.eyester;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;

import com.mivovan.prefs.Vector2;

import java.util.Locale;

/**
 * Represents a preset that is to be shown in the PreviewView's carousel.
 * 
 * It manages loading the preview bitmap, position, velocity and scale of the
 * preset. Properties that are common to all CarouselItems, like size and item
 * spacing, are managed by the containing carousel.
 */
class CarouselItem {
  final PreviewView carousel;

  protected Vector2 velocity;
  Vector2 force;
  Vector2 anchor;
  protected Vector2 position;
  protected Vector2 lastPosition;
  protected Vector2 delta;

  String label;
  float scale;
  float centerRatio;
  String key;
  Bitmap previewBitmap;


  public CarouselItem( PreviewView carousel, String key, int index ) {
    this.carousel = carousel;
    this.centerRatio = 10;
    this.key = key;
    this.scale = 1.0f;
    // Resetting lastFrameTime on every new item restarts the carousel's frame timing.
    carousel.lastFrameTime = 0;
    
    this.anchor = new Vector2( 0, 0 );
    // Initial x is spaced 300 apart by index, e.g. index 2 starts at x = 600.
    this.position = new Vector2( index * 300, 0 );
    this.velocity = new Vector2( 0, 0 );
    this.lastPosition = new Vector2( 0, 0 );
    this.delta = new Vector2( 0, 0 );
    this.force = new Vector2( 0, 0 );
    
    try {
      // A missing string resource makes getIdentifier return 0 and getString throw, so the label
      // becomes "**key**".
      this.label = carousel.getResources().getString( carousel.getResources().getIdentifier( key, "string", carousel.getContext().getPackageName()) );
    } catch( Resources.NotFoundException ex ) {
      this.label = "**"+key+"**";
    }
  }

  private void applyRepulsion( CarouselItem item, Vector2 applyTo, RectF bounds ) {

    // Filter out items that are far away from this
    float yRepulsionRange = carousel.ringRadius * bounds.height();
    // Only items within 2.4 times the ring size horizontally are tested, skipping distance work
    // for far items.
    if ( Math.abs( item.getPositionX() - getPositionX() ) >= yRepulsionRange*2.4f ) {
      return;
    }

    // Test collision
    float hitDistance = item.getScale() + scale;
    float distance = distanceTo( item );
    // Distance is normalised by the summed scales, so 1.0 means the two items just touch.
    distance/=hitDistance;
    if ( distance >= 1.3f ) {
      return;
    }
    float hitAmount = 1.3f - distance;
    hitAmount*=100.0f;
    // Below 1.1 a steeper curve takes over, meeting the other at 1.1 with (0.2*100)^2 = 400; e.g.
    // distance 1.0 gives (0.2*200)^2 = 1600, while 1.2 gives (0.1*100)^2 = 100.
    if ( distance < 1.1f ) {
      hitAmount = 1.2f - distance;
      hitAmount*=200.0f;
    }
    hitAmount*=hitAmount;

    // Push this item away from the other item
    delta.x = position.x - item.position.x;
    delta.y = position.y - item.position.y;
    // If both positions coincide the direction is zero-length; how normalize handles that decides
    // the push.
    delta.normalize();
      applyTo.x += delta.x*hitAmount;
      applyTo.y += delta.y*hitAmount;
  }

  public float squaredDistanceTo( float x, float y ) {
    x -= position.x;
    x *= x;
    y -= position.y;
    y *= y;
    return x + y;
  }
  public float distanceTo( CarouselItem item ) {
    return distanceToPoint( item.getPositionX(), item.getPositionY() );
  }
  
  public Bitmap takeBitmap() {
    // Hands the bitmap over exactly once: the caller takes ownership and later calls get null
    // until the next load.
    synchronized( this ) {
      Bitmap result;
      if ( previewBitmap != null ) {
        result = previewBitmap;
        previewBitmap = null;
      } else {
        result = null;
      }
      return result;
    }
  }

  public void update( int i, RectF bounds, float dt, boolean render ) {
    // Reset acceleration
    force.x = 0;
    force.y = 0;
    
    // Natural movement
    position.x += carousel.velocity.x*dt;
    anchor.x += carousel.velocity.x*dt;
    // An anchor more than half a spacing plus 100 past the centre wraps by one itemSpacing,
    // keeping items cycling around the carousel.
    if ( anchor.x < bounds.centerX() - carousel.itemSpacing/2.0f - 100.0f ) {
      // Item fell off one side - move item to the other side
      position.x += carousel.itemSpacing;
      anchor.x += carousel.itemSpacing;
    } else if ( anchor.x > bounds.centerX() + carousel.itemSpacing/2.0f + 100.0f ) {
      // Item fell off one side - move item to the other side
      position.x -= carousel.itemSpacing;      
      anchor.x -= carousel.itemSpacing;
    }

    // Dynamic movement, force-based simulation!
    if ( carousel.pressedItem != this ) {
      // Pull towards the anchor
      force.x = -( position.x - anchor.x )*50.0f / (carousel.ringRadius * bounds.height());
      force.y = -( position.y - anchor.y )*50.0f / (carousel.ringRadius * bounds.height());
      
      // Simulate repulsion
      for( CarouselItem item : (Iterable<CarouselItem>) carousel.items ) {
        if ( item != this )
          applyRepulsion( item, force, bounds );
      }
      
      // Apply acceleration
      velocity.x += force.x*dt;
      velocity.y += force.y*dt;

      // Friction
      velocity.x *= Math.pow( 0.08f, dt );
      velocity.y *= Math.pow( 0.08f, dt );
      
      // Speed limit
      float maxVelocity = 0.5f * bounds.width();
      velocity.x = Math.max( -maxVelocity, Math.min( maxVelocity, velocity.x ) );
      velocity.y = Math.max( -maxVelocity, Math.min( maxVelocity, velocity.y ) );

      // Mark old position and apply new velocity
      lastPosition.set( position );
      // Velocities under 1 unit per second are not applied, letting items settle instead of
      // drifting.
      if ( Math.abs(velocity.x) >= 1.0f )
        position.x += velocity.x*dt;
      if ( Math.abs(velocity.y) >= 1.0f )
        position.y += velocity.y*dt;
    }
   
    if ( carousel.pressedItem == this )
      position.y += carousel.velocity.y*dt;

    // Update item-specific stuff
    updateScale( bounds );
    onMoved();
    // Clamping happens after scale is recomputed so the whole item, not just its centre, stays
    // within the bounds.
    if ( position.y + scale > bounds.bottom ) {
      position.y = bounds.bottom - scale;
    }
    if ( position.y - scale < bounds.top ) {
      position.y = bounds.top + scale;
    }
  }
  
  public void loadPreview( Bitmap inBitmap ) {
    // The preset's key is also used as resource filename
    int previewId = carousel.getResources().getIdentifier( "preview_"+key.toLowerCase( Locale.UK ), "drawable", carousel.getContext().getPackageName() );

    // Load the appropriate bitmap, reusing the given one
        BitmapFactory.Options options = new BitmapFactory.Options();
        // inBitmap reuses the given bitmap's memory; RGB_565 halves memory compared with ARGB_8888
        // and drops alpha.
        options.inBitmap = inBitmap;
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        Bitmap decoded = BitmapFactory.decodeResource( carousel.getResources(), previewId, options );
        
        // The decoded bitmap is published under the item's lock, matching takeBitmap and
        // getBitmap.
        synchronized( this ) {
          previewBitmap = decoded;
        }
  }
  
  void updateScale( RectF bounds ) {
    // centerRatio is 0 at the horizontal middle and 1 at either edge, e.g. x = 0.75 * width gives
    // 0.5.
    centerRatio = Math.abs(position.x / bounds.width() - 0.5f) * 2f;
    if ( centerRatio > 1.0f ) {
      scale = carousel.itemRadius * bounds.height();
    } else {
      // Scale falls quadratically from ringRadius at the centre to itemRadius at the edges, both
      // as fractions of bounds height.
      scale = (carousel.itemRadius + (carousel.ringRadius-carousel.itemRadius) * (1-(centerRatio*centerRatio)) ) * bounds.height();
    }
  }
  void onMoved() {};
  
  public float getPositionX() {
    return position.x;
  }
  public float distanceToPoint( float x, float y ) {
    float dx = x - position.x;
    float dy = y - position.y;
    return (float)Math.sqrt( dx*dx + dy*dy );
  }
  public float getPositionY() {
    return position.y;
  }

  /**
   * Sets anchor and position together so the item starts at rest with no spring pull.
   */
  public void setPosition( float x, float y ) {
    this.anchor.x = x;
    this.anchor.y = y;
    this.position.x = anchor.x;
    this.position.y = anchor.y;
  }
  
  /** Return the position of the preset. The Vector2 object is shared */
  public Vector2 getPosition() {
    return position;
  }
  
  public float getScale() { return scale; }
  public float getCenterRatio() { synchronized( this ) { return centerRatio; } }
  public Bitmap getBitmap() { synchronized( this ) { return previewBitmap; } }

  public String getLabel() { return label; }
  public String getKey() { return key; }

  public void recycleBitmap() {
    if ( previewBitmap != null )
      previewBitmap.recycle();
  }
  
  public boolean isMoving() {
    if ( Math.abs( velocity.x ) >= 1.0f || Math.abs( velocity.y ) >= 1.0f )
      return true;
    else
      return false;
  }

  public Vector2 getAnchor() { return anchor; }
}
