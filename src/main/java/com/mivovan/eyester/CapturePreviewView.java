package com.mivovan.eyester;

import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.lang.ref.WeakReference;

// Shows a captured image inside a white frame. The image's aspect ratio is
// measured and used to override the layout size, so the ratio is preserved
// rather than filling the available width and height.
public class CapturePreviewView extends RelativeLayout {

  ImageView imageView;
  float         aspectRatio;
  int           padding;

  /**
   * Held weakly, so the preview does not keep the capture controller alive.
   */
  WeakReference owner;

  public CapturePreviewView(Eyester activity, CaptureController owner) {
    super(activity);

    this.owner = new WeakReference(owner);
    padding = activity.dpToPixels(4);

    imageView = new ImageView(activity);
    imageView.setId(5);
    imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
    // The padding and the white background together form the frame around the image.
    imageView.setPadding(padding, padding, padding, padding);
    imageView.setBackgroundColor(0xffffffff);

    RelativeLayout.LayoutParams	layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
    layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
    imageView.setLayoutParams(layoutParams);

    addView(imageView);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    RelativeLayout.LayoutParams imageViewLayoutParams   = (RelativeLayout.LayoutParams)imageView.getLayoutParams();

    // The sizes come from this pass's measure specs. If aspectRatio is still 0, the else branch
    // divides by zero.
    int width = MeasureSpec.getSize(widthMeasureSpec);
    int height = MeasureSpec.getSize(heightMeasureSpec);
    float					preferredRatio = (float)width / (float)height;

    // The box is wider than the photo, so height limits the image. For example, a 1000×500 view
    // with ratio 1.5 gives a width of 750.
    if (preferredRatio > aspectRatio) {
      // The parent view is wider than the contained photo, so we have to
      // contain the width
      imageViewLayoutParams.width = Math.round(aspectRatio * height);
      imageViewLayoutParams.height = height;
    } else {
      // The box is taller than the photo, so width limits the image. For example, a 500×1000 view
      // with ratio 1.5 gives a height of 333.
      imageViewLayoutParams.width = width;
      imageViewLayoutParams.height = Math.round(width / aspectRatio);
    }

    // The new size must be set before super.onMeasure, which measures the image view with these
    // params.
    updateViewLayout(imageView, imageViewLayoutParams);
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // Consumes every touch so taps do not reach views beneath the preview.
    return true;
  }

  @Override
  public boolean performClick() {
    return true;
  }

  public void setImage(Bitmap bitmap) {
    // The frame pads both sides.
    int width  = bitmap.getWidth() + 2 * padding;
    int height = bitmap.getHeight() + 2 * padding;

    // The ratio includes the frame. For example, a 1200×800 bitmap with 8 px padding gives 1216 /
    // 816, about 1.49.
    aspectRatio = (float)width / (float)height;

    imageView.setImageBitmap(bitmap);
  }
}
