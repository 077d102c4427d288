/*
 * Lays out the full-screen camera UI and runs the swipe gesture that previews and switches
 * filters. onMeasure derives a LayoutRects from the preview aspect and the button strip width, or
 * takes the one FilterDisplay returns. That screenLayout then places the button strip, status
 * label, focus overlay, optional active view and the touch area. A horizontal drag requests a
 * snapshot, selects the neighbouring filter and sets swipeProgress; release starts the snap or
 * return animator, whose updates redraw the circle in onDraw until finishTransition closes the
 * transition. frameBitmap is handed over from another thread under bitmapLock, and overlayState
 * counts rendered frames before the black cover is lifted.
 */
package com.mivovan.eyester;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.mivovan.prefs.BooleanPreference;
import com.mivovan.prefs.FloatPreference;
import com.mivovan.prefs.IntPreference;
import com.mivovan.prefs.ListPreference;
import com.mivovan.prefs.Preference;
import com.mivovan.prefs.PreferenceListener;
import com.mivovan.prefs.PreferenceStore;
import com.mivovan.prefs.StringPreference;

import java.util.ArrayList;

/**
 * Top level UI layout and swipe-based filter preview.
 */

public class FilterSwipeView extends RelativeLayout implements ValueAnimator.AnimatorUpdateListener, View.OnAttachStateChangeListener, View.OnClickListener, PreferenceListener {

  /**
   * Stays null until setFilterDisplay. While it is null, a press takes no snapshot and sets no
   * freeze blur, finishTransition does nothing, and onMeasure uses its own computed layout.
   */
  FilterDisplay filterDisplay = null;

  Eyester host;
  PreferenceStore settings;
  IntPreference uiRotation;
  ListPreference currentFilterSetting;
  StringPreference renderedFilter;
  FloatPreference smoothRotation;
  BooleanPreference filterTransition;
  /**
   * rotationAnimator drives setRotation, snapAnimator carries swipeProgress to -1 or 1 to apply a
   * filter, and returnAnimator carries it back to 0; all three report to onAnimationUpdate.
   */
  ValueAnimator rotationAnimator;
  ValueAnimator snapAnimator;
  ValueAnimator returnAnimator;

  ButtonRing buttonStrip;
  /**
   * Holds exactly one ButtonRing at child index 0, which setRotation relies on; onMeasure sizes it
   * to screenLayout.bounds.
   */
  RelativeLayout buttonStripHolder;
  View activeView = null;
  /**
   * Set together with activeView by setActiveView and cleared by removeActiveView; release() is
   * called on it only when the removal asks for it.
   */
  ActiveViewCallback activeViewCallback;
  int activeViewLayout;
  /**
   * When true, touches inside marginRect skip the swipe handling while an active view is shown,
   * even if the view's own onTouchEvent returns false.
   */
  boolean activeViewConsumesTouch;
  /**
   * Placement modes for layoutActiveView: a centred square, the margin area adjusted for rotation,
   * or the whole margin rectangle.
   */
  final int LAYOUT_CENTER = 0;
  final int LAYOUT_SIDE = 1;
  final int LAYOUT_FULL = 2;

  Paint strokePaint = null;
  Paint clearPaint = null;
  Paint textPaint = null;
  Paint bitmapPaint = null;
  Paint fillPaint = null;
  final int marginPx; // margin beside the button strip
  int borderTint = 0x20000000;
  /**
   * 0 while no direction is set, 1 for a leftward drag (next filter, negative progress), 3 for a
   * rightward drag (previous filter, positive progress).
   */
  int swipeDirection;
  FilterLabelView statusIndicator;

  /**
   * Filter that was selected when the swipe began; it is reselected when a swipe is reversed or
   * returned.
   */
  String currentFilterName = "";
  LayoutRects screenLayout;
  /**
   * Frozen frame drawn under the swipe circle; setFrame writes it on another thread and onDraw
   * reads it, both under bitmapLock.
   */
  Bitmap frameBitmap = null;
  /**
   * Preview width and height in pixels, taken from a "WxH" resolution; starts at 1x1, which gives
   * aspect 1 until applyResolution runs.
   */
  int[] previewSize;
  Object bitmapLock = new Object();
  /**
   * Ranges from -1 to 1. Its sign follows swipeDirection, and its magnitude shows how far the drag
   * has passed the start threshold.
   */
  float swipeProgress = 0;
  /**
   * Pixels per second between the last two move events, used on release to project where the swipe
   * is heading.
   */
  float swipeVelocityX;
  float swipeVelocityY;
  /**
   * Raw screen coordinates. downX may be shifted on touch-down so an interrupted return animation
   * resumes at its current progress.
   */
  float downX = 0, downY = 0, lastX = 0, lastY = 0, startOffsetX = 0, startOffsetY = 0;
  long lastEventTime;
  /**
   * Current animated rotation, applied to child views. After the shortest-way wrap in
   * onPreferenceChanged it can leave the range 0 to 270, for example -90.
   */
  float rotationDegrees;

  FocusIndicatorView focusIndicator;

  Path arrowPath;
  Paint arrowPaint;

  final int ALIGN_THREE = 3;
  final int ALIGN_FOUR = 4;

  boolean touchActive = false;
  /**
   * 0 when no black cover is needed. A positive value is the number of frames of the selected
   * filter that onFilterFrameRendered must still see before onDraw stops forcing a black
   * background.
   */
  volatile int overlayState = 0;

  /** If greater than zero, the clip rect covers the content and the button bounds. */
  int layoutLockCount = 0;

  /**
   * Registers for resolution, rotation and rendered-filter changes, builds the animators, then
   * adds the children in order: strip holder at the right edge, ButtonRing, status label, focus
   * indicator. setRotation runs only after all of them exist, because it touches the label and the
   * holder's first child.
   */
  public FilterSwipeView(Eyester eyester, LinearLayout viewContainer, PreferenceStore store) {
    super(eyester);

    host = eyester;
    // A ViewGroup skips onDraw by default, and the swipe overlay needs it.
    setWillNotDraw(false);
    previewSize = new int[]{ 1, 1 };
    settings = null;
    screenLayout = new LayoutRects();

    settings = store;
    // 4 dp in pixels, e.g. 12 px at 480 dpi.
    marginPx = dpToPx(4);
    setPadding(0, 0, 0, 0);

    // Only photo and video resolution changes are watched here; the capture mode is read when they
    // fire.
    store.getPreference("camera_photoResolution").addListener(this); // re-layout video on resolution change
    store.getPreference("camera_videoResolution").addListener(this);

    uiRotation = ((IntPreference) store.getPreference("display_uiRotation")); // for animated rotation of input/view/buttons
    uiRotation.addListener(this);
    currentFilterSetting = ((ListPreference) store.getPreference("filter_currentFilter"));
    renderedFilter = (StringPreference) store.getPreference("filter_renderedFilter");
    renderedFilter.addListener(this);
    filterTransition = (BooleanPreference) store.getPreference("display_filterTransition");
    smoothRotation = (FloatPreference) store.getPreference("display_smoothRotation");

    rotationAnimator = new ValueAnimator();
    rotationAnimator.addUpdateListener(this);

    snapAnimator = new ValueAnimator();
    snapAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
    snapAnimator.addUpdateListener(this);
    returnAnimator = new ValueAnimator();
    returnAnimator.setInterpolator(new AccelerateInterpolator());
    returnAnimator.addUpdateListener(this);

    buttonStripHolder = new RelativeLayout(eyester);
    // The 10 px width is provisional; onMeasure replaces the width and margins from
    // screenLayout.bounds.
    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(10, LayoutParams.MATCH_PARENT);
    params.addRule(ALIGN_PARENT_RIGHT);
    addView(buttonStripHolder, params);

    buttonStrip = new ButtonRing(eyester);
    setButtonStrip(buttonStrip);

    statusIndicator = new FilterLabelView(eyester);
    statusIndicator.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    addView(statusIndicator);

    focusIndicator = new FocusIndicatorView(eyester);
    focusIndicator.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    addView(focusIndicator);

    initPaints();

    setRotation(uiRotation.getCurrent() * 90);

    setOnClickListener(this);
  }

  /**
   * Builds the layout from the visible window frame. contentRect holds the video at its aspect,
   * and the button strip goes beside it when the spare width fits it, otherwise over its right
   * edge. marginRect is the content area not covered by buttons. Example: a 1920x1080 frame, a
   * 1440x1080 preview and a 200 px strip leave 480 px spare, giving overlapBarrier 340 and
   * buttonBarrier 140. That makes contentRect (140,0,1580,1080) and both clipRect and bounds
   * (1580,0,1780,1080).
   */
  private LayoutRects computeScreenLayout(int widthMeasureSpec, int heightMeasureSpec) {
    // INVARIANTS
    // the video is centered in its entirety on screen or fills screen if larger
    // the button strip has constant width

    LayoutRects result = new LayoutRects();
    ((Activity) getContext()).getWindow().getDecorView().getWindowVisibleDisplayFrame(result.baseRect);

    // The strip is scaled for the measured height before its widest button is read, so buttonsSize
    // matches this pass.
    buttonStrip.computeScale(heightMeasureSpec);
    int buttonsSize = buttonStrip.getBiggestWidth();

    float videoAspect = (float) previewSize[0] / previewSize[1];
    float screenAspect = (float) result.baseRect.width() / result.baseRect.height();
    int maxMarginSize = buttonsSize + marginPx * 2;

    int topBarrier = 0;
    int bottomBarrier = 0;
    int unusedSpace = 0;

    // Video narrower than the screen uses the full height, and the leftover width goes to the
    // sides.
    if (videoAspect < screenAspect) { // video letterbox
      int contentWidth = Math.round(videoAspect * result.baseRect.height());
      unusedSpace = result.baseRect.width() - contentWidth;

    } else { // video trimmed vertically
      // Wider or equal video uses the full width, with the height difference split between top and
      // bottom. For example, 2:1 video on a 1920x1080 frame is 960 px high, with 60 px above and
      // below.
      float trimmedBaseHeight = result.baseRect.width() / videoAspect;
      float overflow = result.baseRect.height() - trimmedBaseHeight;
      topBarrier = Math.round(overflow / 2.0f);
      bottomBarrier = Math.round(overflow - topBarrier);
      unusedSpace = 0;
    }

    int buttonBarrier = 0;
    int overlapBarrier = 0;
    boolean useOverlap = false; // whether buttons will overlap or be within layout margins

    if (unusedSpace >= buttonsSize) { // extra space to fill in. there will be margins around video
      // Puts the strip right after the content and centres content plus strip: 480 px spare and a
      // 200 px strip give 340 px on the right and 140 px on the left.
      overlapBarrier = (unusedSpace - buttonsSize) / 2 + buttonsSize;
      buttonBarrier = unusedSpace - overlapBarrier;
    } else { // not enough space; buttons will overlap preview
      // The spare width, possibly 0, is split evenly, and the strip is placed inside the content.
      buttonBarrier = unusedSpace / 2;
      overlapBarrier = unusedSpace - buttonBarrier;
      useOverlap = true;
    }

    result.contentRect.set(
            buttonBarrier,
            topBarrier,
            result.baseRect.width() - overlapBarrier,
            result.baseRect.height() - bottomBarrier);

    result.marginRect.set(result.contentRect);

    if (useOverlap) {
      // Keeps touch handling and active views clear of the strip and its two margins.
      result.marginRect.right -= maxMarginSize;
      result.clipRect.set(0, 0, 0, 0);
      // The strip sits inside the content's right edge, inset by marginPx.
      result.bounds.set(
              result.contentRect.right - buttonsSize - marginPx,
              result.contentRect.top,
              result.contentRect.right - marginPx,
              result.contentRect.bottom);

    } else {
      result.clipRect.set(
              result.contentRect.right,
              result.contentRect.top,
              result.contentRect.right + buttonsSize,
              result.contentRect.bottom);

      result.bounds.set(result.clipRect);
    }

    result.borderTint = borderTint;

    // While lockLayout is held, the clip spans the content and stretches right to the button
    // bounds.
    if (layoutLockCount > 0) {
      result.clipRect.set(result.contentRect);
      result.clipRect.right = Math.max(result.clipRect.right, result.bounds.right);
    }

    return result;
  }

  /**
   * Positions a child inside marginRect through margins on a MATCH_PARENT box, measuring the right
   * and bottom margins from the visible frame's edges. Padding is 5% of the smaller side. A
   * 1440x1080 margin area gives 54 px, so LAYOUT_CENTER yields a 1026 px square with 207 px side
   * margins and 27 px top and bottom margins.
   */
  private void layoutActiveView(View activeView, int layout) {
    // set margins and fix gravity to keep it screen aligned
    int surfaceWidth = screenLayout.marginRect.width();
    int surfaceHeight = screenLayout.marginRect.height();

    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    params.addRule(ALIGN_PARENT_LEFT);
    params.addRule(ALIGN_PARENT_TOP);

    float padding = Math.min(surfaceWidth, surfaceHeight) * 0.05f;
    int rightMargin = screenLayout.baseRect.right - screenLayout.marginRect.right;
    int bottomMargin = screenLayout.baseRect.bottom - screenLayout.marginRect.bottom;

    // the placement follows the given layout mode
    switch (layout) {
      case LAYOUT_CENTER:
        float activeViewSize = Math.min(surfaceWidth, surfaceHeight) - padding;
        params.setMargins(
                screenLayout.marginRect.left + Math.round((surfaceWidth - activeViewSize) / 2),
                screenLayout.marginRect.top + Math.round((surfaceHeight - activeViewSize) / 2),
                Math.round((surfaceWidth - activeViewSize) / 2) + rightMargin,
                Math.round((surfaceHeight - activeViewSize) / 2) + bottomMargin);

        break;
      case LAYOUT_SIDE:
        // |sin| of the rotation swaps width and height at 90 or 270 degrees and blends them in
        // between, so the rotated view still fits; at 0 or 180 degrees both extras are 0.
        int addlWidth = (int) (Math.abs(Math.sin((rotationDegrees * Math.PI) / 180.0)) * (surfaceHeight - surfaceWidth));
        int addlHeight = (int) (Math.abs(Math.sin((rotationDegrees * Math.PI) / 180.0)) * (surfaceWidth - surfaceHeight));
        activeViewSize = addlWidth + surfaceWidth - padding;
        float activeViewHeight = addlHeight + surfaceHeight - padding;

        params.setMargins(
                screenLayout.marginRect.left + Math.round((surfaceWidth - activeViewSize) / 2),
                screenLayout.marginRect.top + Math.round((surfaceHeight - activeViewHeight) / 2),
                Math.round((surfaceWidth - activeViewSize) / 2) + rightMargin,
                Math.round((surfaceHeight - activeViewHeight) / 2) + bottomMargin);
        break;
      case LAYOUT_FULL:
        params.setMargins(screenLayout.marginRect.left, screenLayout.marginRect.top, rightMargin, bottomMargin);
        break;
      default:
    }

    // Runs from onMeasure before the superclass measure, so the children are measured with these
    // margins.
    updateViewLayout(activeView, params);
  }

  private void applyResolution(String resolution) {
    // Expects "WxH"; e.g. "1920x1080" gives 1920 and 1080, and the new aspect is used on the next
    // layout.
    String[] components = resolution.split("x");
    previewSize[0] = Integer.parseInt(components[0]);
    previewSize[1] = Integer.parseInt(components[1]);
    requestLayout();
  }

  public int dpToPx(int dp) {
    // Integer arithmetic truncates: 480 dpi and 4 dp give 480*4/160 = 12.
    return getResources().getDisplayMetrics().densityDpi * dp / DisplayMetrics.DENSITY_DEFAULT;
  }

  /**
   * Builds the arrow hint path in unit coordinates, plus the paints onDraw uses.
   */
  void initPaints() {
    arrowPath = new Path();
    Path part = new Path();
    part.moveTo(0.3f, 0.1f);
    part.lineTo(0.7f, 0.1f);
    part.lineTo(0.7f, 0.3f);
    part.lineTo(1.0f, 0.0f);
    part.lineTo(0.7f, -0.3f);
    part.lineTo(0.7f, -0.1f);
    part.lineTo(0.3f, -0.1f);
    part.lineTo(0.3f, 0.1f);
    // The first shape is a right-pointing arrow with its tip at (1,0) and its tail at x 0.3.
    arrowPath.addPath(part);

    Matrix rotator = new Matrix();
    rotator.setRotate(90, 0, 0);
    // Two 90 degree turns make the left-pointing copy, so arrowPath holds a double arrow centred
    // on the origin.
    part.transform(rotator);
    part.transform(rotator);
    arrowPath.addPath(part);
    part.transform(rotator);

    arrowPaint = new Paint();
    arrowPaint.setARGB(0x40, 0xFF, 0xFF, 0xFF);
    arrowPaint.setStyle(Paint.Style.FILL);

    strokePaint = new Paint();
    strokePaint.setColor(0xAFFFFFFF);
    strokePaint.setStyle(Paint.Style.STROKE);

    strokePaint.setFlags(Paint.ANTI_ALIAS_FLAG);

    fillPaint = new Paint();
    fillPaint.setColor(0xFF000000);
    fillPaint.setStyle(Paint.Style.FILL);

    clearPaint = new Paint();
    // CLEAR mode sets the pixels it covers to transparent.
    clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

    textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    textPaint.setColor(Color.WHITE);
    textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
    textPaint.setTextAlign(Paint.Align.CENTER);

    bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
  }

  /**
   * May be called off the UI thread: the bitmap is swapped under the lock, and the redraw is
   * posted to the UI thread.
   */
  public void setFrame(Bitmap frame) {
    synchronized (bitmapLock) { // called by gles thread
      frameBitmap = frame;
    }

    host.runOnUiThread(new OwnerInvalidator(this));
  }

  /** When non-null, set to view; triggers redraw/layout.
   * @param view Non-opaque view to draw on top of video in the center. (size and position determined automatically)
   * @param callback Optional method/interface for the view to trigger actions; ignored if null */
  public void setActiveView(View view, ActiveViewCallback callback, int layout, boolean consumesTouchEvent) {
    // Any previous active view is removed, with release() called on its callback.
    removeActiveView(true);

    // Provisional params; the next onMeasure replaces them through layoutActiveView with the
    // stored layout mode.
    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    params.setMargins(screenLayout.marginRect.left, screenLayout.baseRect.top,
        screenLayout.baseRect.right - screenLayout.marginRect.right, screenLayout.baseRect.bottom - screenLayout.marginRect.bottom);
    params.addRule(CENTER_IN_PARENT);
    // Matches the current UI rotation, which setRotation keeps updating while the view is active.
    view.setRotation(rotationDegrees);
    activeView = view;
    activeViewCallback = callback;
    activeViewLayout = layout;
    activeViewConsumesTouch = consumesTouchEvent;
    addView(view, params);
    requestLayout();
  }

  @Override
  public void onPreferenceChanged(Preference pref, int flags) {
    // Only changes carrying flag bit 2 are handled.
    if ((flags & 2) != 0) {
      if (renderedFilter == pref) {
        invalidate();

      } else if (uiRotation == pref) {
        // When going between 0 and +/- 270, animate the other way e.g. 4x90 => -1x90
        float newRotation = uiRotation.getCurrent() * 90;

        // Picks the shorter way round: from 0, a target of 270 becomes -90, so the animation turns
        // 90 degrees instead of 270.
        if (newRotation > rotationDegrees + 180) {
          newRotation -= 360;
        } else if (newRotation < rotationDegrees - 180) {
          newRotation += 360;
        }

        // Animates only when on screen; otherwise it jumps straight to the new angle.
        if (isShown()) {
          if (rotationAnimator.isRunning()) {
            rotationAnimator.cancel();
          }

          // Starts from the current angle, which may be mid-animation, so a cancelled turn
          // continues smoothly.
          rotationAnimator.setFloatValues(rotationDegrees, newRotation);
          rotationAnimator.setDuration(500);
          rotationAnimator.start();

        } else {
          setRotation(newRotation);
        }

      } else {
        ListPreference captureMode = (ListPreference) settings.getPreference("camera_captureMode");
        ListPreference photoSize = (ListPreference) settings.getPreference("camera_photoResolution");
        ListPreference videoSize = (ListPreference) settings.getPreference("camera_videoResolution");

        // A resolution change counts only when it belongs to the active capture mode.
        if (captureMode.getSelected().equals("capture_photo") && pref == photoSize) {
          applyResolution(photoSize.getSelected());

        } else if (captureMode.getSelected().equals("capture_video") && pref == videoSize) {
          applyResolution(videoSize.getSelected());
        }
      }
    }
  }

  public void addFilterButton(FilterButton button) {
    buttonStrip.addButton(button);
    requestLayout();
  }

  /**
   * Removing the view triggers a new layout. The release flag decides whether the callback frees
   * its resources, and the callback is dropped either way.
   */
  public void removeActiveView(boolean release) {
    if (activeView != null) {
      removeView(activeView); // new layout requested
      activeView = null;

      if (activeViewCallback != null) {
        if (release) {
          activeViewCallback.release();
        }

        activeViewCallback = null;
      }
    }
  }

  void finishTransition() {
    // Needs both a display and an open transition; it resets progress, lifts the freeze blur and
    // clears the transition flag.
    if (filterDisplay != null && filterTransition.isChecked()) {
      swipeProgress = 0;
      filterDisplay.setFreezeBlur(false);
      filterTransition.setChecked(false);
    }
  }

  /**
   * Selects the filter that direction steps away from the current one, wrapping at both ends: with
   * 5 choices, -1 from index 0 gives (0-1+5)%5 = 4. currentFilterName keeps the previous selection
   * so a swipe can revert. If the selected name is not among the choices, nothing changes.
   */
  public void cycleFilter(int direction) {
    ArrayList<String> filters = currentFilterSetting.getChoices();
    currentFilterName = currentFilterSetting.getSelected();

    for (int i = 0; i < filters.size(); i++) {
      if (filters.get(i).equals(currentFilterName)) {
        currentFilterSetting.select(filters.get((i + direction + filters.size()) % filters.size()));
      }
    }
  }

  void restoreButtonStrip() {
    // Puts this view's own ButtonRing back into the holder in place of whatever strip was set.
    setButtonStrip(buttonStrip);
  }

  public boolean handleBackPressed() {
    // True only when both the view and its callback exist and the callback handles the key.
    return activeView != null && activeViewCallback != null ? activeViewCallback.onBackPressed() : false;
  }

  /**
   * Covers the preview in black until one frame of the selected filter is reported, drops the
   * frozen frame, and removes any active view with release.
   */
  void resetPreview() {
    overlayState = 1;
    setBackgroundColor(0xFF000000);

    synchronized (bitmapLock) {
      frameBitmap = null;
    }

    removeActiveView(true);
    requestLayout();
    invalidate();
  }

  /** Un-does lockLayout change */
  public void unlockLayout() {
    // Each call pairs with an earlier lockLayout; when the count reaches 0, the next measure turns
    // the extended clip off.
    layoutLockCount--;
    requestLayout();
  }

  /** Enables clipping and locks layout until unlockLayout is called */
  public void lockLayout() {
    layoutLockCount++;
    requestLayout();
  }

  public View getActiveView() {
    return activeView;
  }

  /** Gets the region of screen with internal video frames, without active views or anything else on top of them. */
  public Rect getVideoClipBounds() {
    // Returns the contentRect object held by the current layout itself.
    return screenLayout.contentRect;
  }

  Rect getVideoRegion() {
    return screenLayout.contentRect;
  }

  public void onFilterFrameRendered() {
    // Counts down only for frames of the filter now selected, so frames of the old filter during a
    // switch do not lift the cover early.
    if (overlayState > 0 && renderedFilter.getValue().equals(currentFilterSetting.getSelected())) {
      overlayState--;
      invalidate();
    }
  }

  @Override
  public void onAnimationUpdate(ValueAnimator animation) {
    // Rotation updates go to setRotation; the swipe animators write swipeProgress and redraw.
    if (animation == rotationAnimator) {
      setRotation((float)rotationAnimator.getAnimatedValue());
    } else if (animation == snapAnimator || animation == returnAnimator) {
      swipeProgress = (float) animation.getAnimatedValue();

      invalidate();

      // At the end, a return animation reselects the filter from before the swipe and waits for
      // two frames of it before removing the cover; both kinds then close the transition.
      if (animation.getAnimatedFraction() == 1) {
        if (animation == returnAnimator) {
          overlayState = 2;
          currentFilterSetting.select(currentFilterName);
        }

        finishTransition();
      }
    }
  }

  @Override
  public void onClick(View view) {
  }

  @Override
  protected void onDraw(Canvas canvas) {
    // The background stays black while frames are awaited; drawing a frozen frame below makes it
    // transparent again.
    if (overlayState > 0) {
      setBackgroundColor(0xff000000);
    } else {
      setBackgroundColor(0x00000000);
    }

    // Overlay drawing happens only during a transition or while waiting for filter frames, and it
    // is clipped to the video area.
    if (filterTransition.isChecked() || overlayState > 0) {
      Rect clipRect = getVideoClipBounds();
      canvas.save();
      canvas.clipRect(clipRect);

      Bitmap movingBitmap;
      // The reference is read under the lock and drawn outside it.
      synchronized (bitmapLock) {
        movingBitmap = frameBitmap;
      }

      if (movingBitmap != null) {
        canvas.drawBitmap(movingBitmap, new Rect(0,0,movingBitmap.getWidth(), movingBitmap.getHeight()), clipRect, bitmapPaint);
        setBackgroundColor(0x00000000);
      }

      if (swipeDirection == 0 && filterTransition.isChecked()) { // arrow hint while no swipe direction is set
        // The unit arrow is scaled to a quarter of the clip's smaller side and centred on
        // marginRect.
        Matrix scaler = new Matrix();
        scaler.setScale(Math.min(clipRect.width(), clipRect.height())*0.25f, Math.min(clipRect.width(), clipRect.height())*0.25f);
        Path scaledArrow = new Path();
        scaledArrow.addPath(arrowPath);
        scaledArrow.transform(scaler);
        scaledArrow.offset(screenLayout.marginRect.centerX(), screenLayout.marginRect.centerY());

        canvas.drawPath(scaledArrow, arrowPaint);

      } else { // swipe animation
        // The radius grows from 40% to 100% of half the clip diagonal.
        float maximumRadius = (float)Math.sqrt(((float)clipRect.width() * clipRect.width() + clipRect.height() * clipRect.height())) / 2.0f;
        float minimumRadius = maximumRadius * 0.4f;
        // Stays zero until |progress| passes 0.3, then rises as a fourth power: at 0.65 it is
        // (0.35/0.7)^4 = 0.0625.
        float sizeProgress = (float) Math.pow(Math.max(Math.abs(swipeProgress) - 0.3f, 0.0) / (1 - 0.3f), 4.0f);
        float circleRadius = minimumRadius + (maximumRadius - minimumRadius) * sizeProgress;
        float textSize = 0.5f * clipRect.height() / 20.0f + 0.5f * circleRadius * 0.2f;
        float strokeWidth = 0.04f * circleRadius;
        textPaint.setTextSize(textSize);
        strokePaint.setStrokeWidth(strokeWidth);
        float circlePosX;

        // Negative progress brings the circle in from beyond the right edge: at 0 it sits radius
        // plus stroke past the right side, and at -1 it is on the centre.
        if (swipeProgress < 0) {
          circlePosX = clipRect.left + clipRect.width() / 2.0f + (strokeWidth + clipRect.width() / 2.0f + circleRadius) * (1 + (float) Math.sin(swipeProgress * Math.PI * 0.5f));
        } else {
          // Positive progress brings the circle in from the left: at 0 it sits just outside the
          // left edge, and at 1 it is on the centre.
          circlePosX = clipRect.left - circleRadius - strokeWidth + (strokeWidth + clipRect.width() / 2.0f + circleRadius) * (float) Math.sin(swipeProgress * Math.PI * 0.5f);
        }

        float circlePosY = clipRect.exactCenterY();
        // Once the renderer reports the newly selected filter, the circle is cleared to
        // transparent instead of filled black.
        if (currentFilterSetting.getSelected().equals(renderedFilter.getValue())) {
          canvas.drawCircle(circlePosX, circlePosY, circleRadius, clearPaint);
        } else {
          canvas.drawCircle(circlePosX, circlePosY, circleRadius, fillPaint);
        }

        canvas.drawCircle(circlePosX, circlePosY, circleRadius, strokePaint);
      }

      canvas.restore();
    }

    super.onDraw(canvas);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // A FilterDisplay may adjust the computed layout; its active layout is used unless it returns
    // null.
    LayoutRects displayRects = computeScreenLayout(widthMeasureSpec, heightMeasureSpec);

    if (filterDisplay != null) {
      filterDisplay.setScreenLayout(displayRects);
      screenLayout = filterDisplay.getActiveScreenLayout();

    }

    if (filterDisplay == null || screenLayout == null) {
      screenLayout = displayRects;
    }

    // The strip holder is sized to bounds, with right and bottom margins measured from the visible
    // frame.
    RelativeLayout.LayoutParams backgroundParams = (RelativeLayout.LayoutParams) buttonStripHolder.getLayoutParams();
    backgroundParams.width = screenLayout.bounds.width();
    backgroundParams.setMargins(0, screenLayout.bounds.top, screenLayout.baseRect.right - screenLayout.bounds.right, screenLayout.baseRect.bottom - screenLayout.bounds.bottom);
    updateViewLayout(buttonStripHolder, backgroundParams);

    if (activeView != null) {
      layoutActiveView(activeView, activeViewLayout);
    }

    // The status label always uses side layout, so its size follows rotation.
    layoutActiveView(statusIndicator, LAYOUT_SIDE);

    // The focus indicator covers exactly the video content area.
    RelativeLayout.LayoutParams overlayParams = (RelativeLayout.LayoutParams)focusIndicator.getLayoutParams();
    overlayParams.width = screenLayout.contentRect.width();
    overlayParams.height = screenLayout.contentRect.height();
    overlayParams.setMargins(screenLayout.contentRect.left, screenLayout.contentRect.top, 0, 0);
    updateViewLayout(focusIndicator, overlayParams);

    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
  }

  /**
   * Always returns true. Touches inside marginRect go to the active view first. The swipe logic
   * runs only when there is no active view, the touch is outside marginRect, or the view declines
   * and does not consume touches.
   */
  @SuppressLint("ClickableViewAccessibility")
  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // Drag distances are measured in units of the content's shorter side.
    float minDimension = Math.min(screenLayout.contentRect.width(), screenLayout.contentRect.height());

    if (screenLayout.marginRect.contains(Math.round(event.getRawX()), Math.round(event.getRawY())) &&
        activeView != null &&
        (activeView.onTouchEvent(event) || activeViewConsumesTouch)) {

    } else {
      switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
          // Only a press inside marginRect starts a gesture; later moves and the release are
          // tracked through touchActive.
          if (screenLayout.marginRect.contains(Math.round(event.getRawX()), Math.round(event.getRawY()))) {
            touchActive = true;
            swipeDirection = 0;

            if (!filterTransition.isChecked()) { // not in locked image mode
              if (filterDisplay != null) { // freeze current frame
                synchronized (bitmapLock) {
                  // The old frame is dropped so a stale bitmap is not drawn before the snapshot
                  // arrives.
                  frameBitmap = null; // until drawn again
                }

                filterDisplay.requestSnapshot(); // grab frame capture
                filterDisplay.setFreezeBlur(true);
                swipeProgress = 0;
              }

              filterTransition.setChecked(true);
            }

            downX = event.getRawX();
            downY = event.getRawY();
            lastX = downX;
            lastY = downY;
            swipeVelocityX = 0;
            swipeVelocityY = 0;
            lastEventTime = event.getEventTime();

            // A new press stops a snap animation where it is.
            if (snapAnimator.isRunning()) {
              snapAnimator.cancel();
            }

            if (returnAnimator.isRunning()) {
              // Shifts the start point by the distance that gives the return animation's current
              // progress, so the swipe resumes where it was.
              float progress = (float) returnAnimator.getAnimatedValue();
              // Inverts the progress mapping. Progress 0.5 on a 1000 px side means 0.5*0.45+0.05 =
              // 0.275, so downX moves 275 px and the next move derives about the same progress.
              downX -= (progress * (0.5f - 0.05f) + Math.signum(progress) * 0.05f) * minDimension;
              returnAnimator.cancel();
              // The target filter is deselected here; the next move past the threshold cycles to
              // it again.
              currentFilterSetting.select(currentFilterName);
            }

            invalidate();
          }

          break;

        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
          if (touchActive) {
            touchActive = false;

            boolean applyFilter = false;

            // Projects half a second ahead. Progress -0.3 at -800 px/s on 1440 px wide content
            // gives -0.3 - 400/1440 ≈ -0.58, which is past -0.5, so the filter is applied.
            if (swipeDirection == 1) {
              applyFilter = swipeProgress + swipeVelocityX * 0.5f / screenLayout.contentRect.width() < -0.5f;
            } else if (swipeDirection == 3) {
              applyFilter = swipeProgress + swipeVelocityX * 0.5f / screenLayout.contentRect.width() > 0.5f;
            }

            if (applyFilter) {
              // Seconds to finish: the time at the current speed, capped at half the remaining
              // distance and never negative. In the example this is min(0.54, 0.35) = 0.35 s.
              float duration = Math.max(Math.min(swipeProgress * screenLayout.contentRect.width() / swipeVelocityX, (1.0f - Math.abs(swipeProgress)) * 0.5f), 0);
              // Nearly complete swipes snap without animating.
              if (Math.abs(swipeProgress) > 0.98) {
                duration = 0;
              }

              // Animates to exactly -1 or 1, after which onAnimationUpdate closes the transition.
              snapAnimator.setFloatValues(swipeProgress, Math.signum(swipeProgress));
              snapAnimator.setDuration((int) (duration * 1000));
              snapAnimator.start();

            } else if (swipeDirection == 1 || swipeDirection == 3) { // slide back animation
              returnAnimator.setFloatValues(swipeProgress, 0);
              float fill = Math.abs(swipeProgress);
              // The duration in ms is the shorter of the distance covered and the distance left:
              // progress 0.3 gives 300 ms.
              returnAnimator.setDuration((int) (1000 * Math.min(fill, 1.0f - fill)));
              returnAnimator.start();

            } else {
              // A tap with no direction ends the transition at once and waits for two frames
              // before lifting the cover.
              overlayState = 2;
              finishTransition();
            }

            invalidate();
          }

          break;

        case MotionEvent.ACTION_MOVE:
          if (touchActive &&
              screenLayout.marginRect.contains(Math.round(event.getRawX()), Math.round(event.getRawY()))) {
            // Signed distance from the press in shorter-side units; positive means rightward.
            float transitionDistance = (event.getRawX() - downX) / minDimension;
            float elapsed = (event.getEventTime() - lastEventTime) / 1000f;
            lastEventTime = event.getEventTime();

            if (swipeDirection == 0) {
              // A drag beyond 5% of the shorter side fixes the direction and moves the selection:
              // rightward to the previous filter, leftward to the next.
              if (transitionDistance > 0.05f) {
                swipeDirection = 3;
                cycleFilter(-1);
              } else if (transitionDistance < -0.05f) {
                swipeDirection = 1;
                cycleFilter(1);
              }

              if (swipeDirection != 0) {
                invalidate(); // direction has changed
              }
            }

            switch (swipeDirection) {
              case 0:
                swipeProgress = 0;
                break;
              case 1:
                // Dragging back inside the threshold clears the direction and restores the
                // original filter.
                if (transitionDistance > -0.05f) {
                  swipeDirection = 0;
                  currentFilterSetting.select(currentFilterName);
                } else {
                  // Maps distances from 0.05 to 0.5 onto 0 to 1 and clamps, so -0.275 becomes
                  // -0.5.
                  swipeProgress = -Math.min((-transitionDistance - 0.05f) / (0.5f - 0.05f), 1.0f);
                }

                break;
              case 3:
                if (transitionDistance < 0.05f) {
                  swipeDirection = 0;
                  currentFilterSetting.select(currentFilterName);
                } else {
                  swipeProgress = Math.min((transitionDistance - 0.05f) / (0.5f - 0.05f), 1.0f);
                }
                break;
            }

            invalidate();

            swipeVelocityX = (event.getRawX() - lastX) / elapsed;
            swipeVelocityY = (event.getRawY() - lastY) / elapsed;
            lastX = event.getRawX();
            lastY = event.getRawY();
          }

          break;
      }
    }

    return true;
  }

  @Override
  public void onViewAttachedToWindow(View view) {
    // Reapplies the stored rotation without animation.
    setRotation(uiRotation.getCurrent() * 90);
  }

  @Override
  public void onViewDetachedFromWindow(View view) {

  }

  /**
   * Stored here and copied into the layout on the next measure.
   */
  void setBorderTint(int argb32) {
    borderTint = argb32;
    requestLayout();
  }

  /**
   * Swaps in the given ring as the holder's only child, centred and turned to the current angle.
   */
  void setButtonStrip(ButtonRing buttons) {
    RelativeLayout.LayoutParams buttonLayout = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
    buttonLayout.addRule(CENTER_IN_PARENT);

    buttonStripHolder.removeAllViews(); // i.e. other button strip that was there
    buttonStripHolder.addView(buttons, buttonLayout);
    buttons.setRotation(rotationDegrees);
    requestLayout();
  }

  void setFilterDisplay(FilterDisplay filterDisplay) {
    this.filterDisplay = filterDisplay;
  }

  /** Applies rotation to top level ui views (not this view itself) */
  @Override
  public void setRotation(float rotation) {
    // Layout is requested because layoutActiveView uses rotationDegrees to size side-layout views.
    rotationDegrees = rotation;

    if (activeView != null) {
      activeView.setRotation(rotation);
    }

    statusIndicator.setRotation(rotation);
    requestLayout();
    // Reads the ring from the holder, so it turns whichever strip setButtonStrip put there.
    ButtonRing buttonStrip = (ButtonRing) buttonStripHolder.getChildAt(0);
    buttonStrip.setRotation(rotation);
  }
}
