/*
 * Draws a carousel of filter preview circles over a tinted background image, plus a logo band on
 * the screen edge chosen by the UI rotation. Showing the view calls startLoader, which builds one
 * CarouselItem per filter choice and starts a ThumbnailLoader thread. Each onDraw lays the items
 * out once per load, steps them in advance (which wakes the loader), then carves, fills, rings and
 * labels each visible loaded item. A short tap inside an item selects that filter and switches the
 * display mode to live. rotationAnimator runs from a negative value up to 1, sliding the old band
 * out and the new one in.
 */
package com.mivovan.eyester;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.mivovan.prefs.FloatPreference;
import com.mivovan.prefs.IntPreference;
import com.mivovan.prefs.ListPreference;
import com.mivovan.prefs.Preference;
import com.mivovan.prefs.PreferenceListener;
import com.mivovan.prefs.Vector2;

import java.util.ArrayList;

public class PreviewView extends View implements ValueAnimator.AnimatorUpdateListener, View.OnAttachStateChangeListener, View.OnTouchListener, PreferenceListener {

    long lastFrameTime;
    /**
     * Ring radius as a fraction of the gallery height, shrinking as the UI scale grows; a scale of
     * 1 gives 0.4 - 0.1 = 0.3, and itemRadius is two thirds of that, 0.2.
     */
    final float ringRadius;
    final float itemRadius;
    ValueAnimator rotationAnimator;
    /**
     * Raw list of CarouselItem; startLoader fills it and clearItems empties it, while the
     * ThumbnailLoader works on its own copy of the references.
     */
    ArrayList items;
    Paint whitePaint;
    Paint logoPaint;
    Paint fillPaint;
    Paint backgroundPaint;
    Paint textPaint;
    Paint ringPaint;
    Paint clearPaint;
    Paint gradientPaint;
    Paint overlayPaint;
    ListPreference filterSetting;
    FloatPreference smoothRotation;
    /**
     * Smooth rotation used for the last drawn labels; preference changes smaller than pi/2000
     * radians (about 0.09 degrees) from it skip the redraw.
     */
    float lastSmoothRotation;
    IntPreference uiRotation;
    /**
     * Orientations 0 to 3 pick the band edge in onDraw: 0 bottom, 1 left, 2 top, 3 right.
     */
    int previousOrientation;
    int orientation;
    Bitmap previewBitmap;
    Bitmap overlayBitmap;
    Bitmap logoBitmap;
    ListPreference displayMode;
    Thread loaderThread;
    ThumbnailLoader loader;
    /**
     * False until layoutItems runs; startLoader resets it so the first draw after a reload places
     * the new items.
     */
    boolean layoutDone;

    final float spreadFactor = 2;
    /**
     * Pixels of finger travel below which a release counts as a tap.
     */
    final float tapRadius = 10;

    Matrix rotationMatrix;
    Paint shadePaint;
    float spareOffset;
    float itemSpacing;
    /**
     * Pixels per second from the latest drag; advance damps x and zeroes y every frame.
     */
    Vector2 velocity;

    float offsetX;
    float offsetY;
    boolean touching;
    Vector2 lastTouchPoint;
    Vector2 touchDownPoint;
    long touchDownTime;
    float pressOffsetX;
    float pressDistance;
    final float stepSize = 0.05f;
    /**
     * Item under the finger at touch down; drag moves only update velocity while it is set.
     */
    CarouselItem pressedItem = null;

    @SuppressLint("ClickableViewAccessibility")
    public PreviewView(Eyester context)
    {
        super(context);

        loaderThread = null;
        loader = null;
        layoutDone = false;
        previousOrientation = 0;
        orientation = 0;

        ringRadius = 0.4f - context.getUiScale() / 10.0f;
        itemRadius = ringRadius * 2/3;

        // Load the preview texture
        int resourceId = getResources().getIdentifier("preview_bg", "drawable", getContext().getPackageName());
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        previewBitmap = BitmapFactory.decodeResource(getResources(), resourceId, options);
        resourceId = getResources().getIdentifier("circleoverlay", "drawable", getContext().getPackageName());
        options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        overlayBitmap = BitmapFactory.decodeResource(getResources(), resourceId);
        resourceId = getResources().getIdentifier("logo_big", "drawable", getContext().getPackageName());
        logoBitmap = BitmapFactory.decodeResource(getResources(), resourceId, options);

        // Hook to the settings that we depend on
        filterSetting = (ListPreference)context.getRegistry().getPreference("filter_currentFilter");
        smoothRotation = (FloatPreference)context.getRegistry().getPreference("display_smoothRotation");
        smoothRotation.addListener(this);
        uiRotation =  (IntPreference)context.getRegistry().getPreference("display_uiRotation");
        uiRotation.addListener(this);
        setOnTouchListener(this);

        // Get the display mode
        displayMode = (ListPreference)context.getRegistry().getPreference("display_mode");
        displayMode.addListener(this);

        // Create the item array
        items = new ArrayList();

        // Create the drawing elements
        // Background preview tint
        shadePaint = new Paint();
        // Multiplies each colour channel by 0x20/0xFF, about 1/8, then adds 0xE0: black becomes
        // 224 and white clamps at 255, giving a pale, low contrast backdrop.
        shadePaint.setColorFilter(new LightingColorFilter(0x20202020, 0x20E0E0E0));
        whitePaint = new Paint();
        whitePaint.setColor(0xFFFFFFFF);
        whitePaint.setStyle(Paint.Style.FILL);
        backgroundPaint = new Paint();
        backgroundPaint.setColor(0xFFE0E0E0);
        backgroundPaint.setStyle(Paint.Style.FILL);
        fillPaint = new Paint();
        fillPaint.setColor(0xFFffffff);
        fillPaint.setStyle(Paint.Style.FILL);
        clearPaint = new Paint();
        // CLEAR punches a transparent hole; DST_OVER then draws an item's bitmap only beneath
        // existing pixels, so it shows through just that hole.
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        clearPaint.setStyle(Paint.Style.FILL);
        overlayPaint = new Paint();
        overlayPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OVER));
        overlayPaint.setStyle(Paint.Style.FILL);
        overlayPaint.setFilterBitmap(true);
        logoPaint = new Paint();
        logoPaint.setStyle(Paint.Style.FILL);
        logoPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
        logoPaint.setFilterBitmap(true);
        ringPaint = new Paint();
        ringPaint.setColor(0xffffffff);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(0xff202020);
        textPaint.setTypeface(Typeface.create("robota", Typeface.NORMAL));
        textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        gradientPaint = new Paint();
        gradientPaint.setStyle(Paint.Style.FILL);

        offsetX += context.dpToPixels(1);
        offsetY += context.dpToPixels(1);

        velocity = new Vector2(0,0);
        touchDownPoint = new Vector2(0, 0);
        lastTouchPoint = new Vector2(0,0);

        rotationAnimator = new ValueAnimator();
        rotationAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        rotationAnimator.addUpdateListener(this);

        rotationMatrix = new Matrix();
    }

    /**
     * Returns the item with the lowest score, where a score is the squared distance to (x, y) plus
     * a scale term; ties keep the earlier item because the test is strict. An empty list gives
     * null.
     */
    private CarouselItem findItemAt(float x, float y) {
        // Find the point in our view
        if (items.size() > 0) {
            CarouselItem nearest = (CarouselItem) items.get(0);
            float nearestScore = nearest.squaredDistanceTo(x, y);
            nearestScore += nearest.getScale();
            for (int i = 1; i < items.size(); i++) {
                CarouselItem item = (CarouselItem) items.get(i);
                float score = item.squaredDistanceTo(x, y) + nearest.getScale();
                if (score < nearestScore) {
                    nearestScore = score;
                    nearest = item;
                }
            }
            return nearest;
        }
        return null;
    }

    /**
     * clearItems runs first, so the old thread has stopped and its bitmaps are recycled before the
     * list is refilled. The new loader blocks until its first wake, which comes from advance
     * during the draw that invalidate schedules.
     */
    private void startLoader() {
        ArrayList choices = filterSetting.getChoices();
        clearItems();
        for (int i = 0; i < choices.size(); i++)
        {
            items.add(new CarouselItem(this, (String)choices.get(i), i));
        }

        layoutDone = false;
        loader = new ThumbnailLoader(this, items, this);
        loaderThread = new Thread(loader);
        loaderThread.start();
        invalidate();
    }

    private void updateRotation() {
        Log.i("PreviewView", "Updating rotation to " + uiRotation.getCurrent() + " from " + orientation);
        if (uiRotation.getCurrent() != orientation)
        {
            // Below zero the animated value is the old band sliding out, above zero the new band
            // sliding in; when idle it starts at -1. If interrupted at 0.4, the partly shown new
            // band becomes the previous one and the run restarts at -0.4, so it retreats from
            // where it is.
            float progress = -1;
            if (rotationAnimator.isRunning()) {
                progress = (float)rotationAnimator.getAnimatedValue();
                if (progress > 0)
                {
                    previousOrientation = orientation;
                    progress = -progress;
                }
                rotationAnimator.cancel();
            } else
                previousOrientation = orientation;

            orientation = uiRotation.getCurrent();
            // animate up to 1 in 500ms
            rotationAnimator.setFloatValues(progress, 1);
            rotationAnimator.setDuration(500);
            rotationAnimator.start();
        }
    }

    /**
     * requestStop wakes the thread, then join repeats until it has exited, even across interrupts.
     * Only after that are the bitmaps recycled and the list emptied, so no loader pass is still
     * running over these items.
     */
    public void clearItems() {
        // Stop the worker thread, if present
        if (loader != null && loaderThread != null) {
            loader.requestStop();
            while (loaderThread.isAlive()) {
                try {
                    loaderThread.join();
                } catch (InterruptedException e) {
                    // Ignore, we'll try again.
                }
            }
            loader = null;
            loaderThread = null;
        }

        // Release the item bitmaps
        for (Object obj : items) {
            CarouselItem item = (CarouselItem)obj;
            item.recycleBitmap();
        }
        items.clear();
    }

    void layoutItems(RectF area)
    {
        float radius = ringRadius * area.height();
        float albumSize = itemRadius * area.height();
        // Grows with the square of the ring radius times the item count: height 1000, ringRadius
        // 0.3 and 10 items give 4*300*300*10 = 3,600,000, then 0.8 makes it 2,880,000 and
        // itemSpacing 2880 px.
        float circumference = 4 * radius * radius * items.size();

        circumference *= 0.8f;

        // Elements are spread horizontally, from left to right. We then assign random y coords and see if we collide.
        int offsetIndex = 0; // Offset index so that the selected interface is always in the middle
        String selectedName;

        Vector2 tmpPoint = new Vector2(0, 0);
        selectedName = filterSetting.getSelected();

        itemSpacing = circumference / area.height();

        // Find the selected item
        CarouselItem item;
        // If several keys match, the last one wins; with no match offsetIndex stays 0 and the
        // first item is centred.
        for (int i = 0; i < items.size(); i++)
        {
            item = (CarouselItem)items.get(i);
            if (item.getKey().equals(selectedName))
                offsetIndex = i;
        }
        for (int i = 0; i < items.size(); i++)
        {
            item = (CarouselItem)items.get(i);

            // Items sit itemSpacing / count apart, counted from the selected one. In the example
            // steps are 288 px, and an item 6 places after the selection at 1728 px wraps to -1152
            // px, so items fill about half a strip each side of the centre.
            float x = ((i - offsetIndex) * itemSpacing) / items.size();
            // Wraps x by one strip width. This keeps items within about half a strip of the
            // centre.
            if (x < -itemSpacing / 2) {
                x += itemSpacing;
            } else if (x > itemSpacing / 2) {
                x -= itemSpacing;
            }
            x += area.width() / 2;
            float y = (float)Math.random() * (area.height() - 2 * albumSize);
            y += area.top + albumSize;

            item.setPosition(x, y);
        }

        // Now our layout is arbitrary... we need to resolve collisions.
        // Since the display wraps on the x axis, we need two comparisons:
        // |0 0 1 2 3 4 5 6 7 8
        //  6 7 8 0 0 1 2 3 4 5|
        // For every item, try up to 200 random placements, and take the one
        // with the furthest nearest conflict.

        // Each item needs 2*r+s space next to it. So there should be (r+s/2) from the nearest neighbor.
        float margin = itemRadius * area.height() * 1.8f;
        // Each item keeps its x and tries up to 200 random y values, keeping the one whose nearest
        // neighbour is farthest and stopping once that distance exceeds margin. With a single item
        // no neighbour exists, so the first try scores 10 * margin and ends the loop.
        for (Object obj : items)
        {
            item = (CarouselItem) obj;

            float nearestDist = 0;

            tmpPoint.x = item.getPositionX();

            int attemptIndex = 0;
            while (attemptIndex < 200 && nearestDist <= margin)
            {
                tmpPoint.y = (float)Math.random() * (area.height() - 2 * albumSize);
                tmpPoint.y += area.top + albumSize;
                // Find the nearest collision
                // Check every item
                // Find the distance
                // Check all the comparison candidates for collision
                float tmpMinDistance = 10 * margin;
                for (Object tmpObj : items)
                {
                    CarouselItem other = (CarouselItem) tmpObj;
                    if (other != item)
                    {
                        // Compensate x
                        Vector2 tmp = other.getAnchor();

                        float tmpX = tmp.x;
                        float tmpY = tmp.y;
                        // Neighbours more than half a strip away are shifted by one strip, so
                        // items across the wrap seam count as close.
                        if (tmpX < tmpPoint.x - itemSpacing / 2)
                        {
                            tmpX += itemSpacing;
                        } else if (tmpX > tmpPoint.x + itemSpacing / 2) {
                            tmpX -= itemSpacing;
                        }

                        float tmpD = tmpPoint.distanceTo(tmpX, tmpY);
                        if (tmpD < tmpMinDistance)
                        {
                            tmpMinDistance = tmpD;
                        }
                    }
                }

                // If this is better than our previous best, pick it
                if (tmpMinDistance > nearestDist) {
                    item.setPosition(tmpPoint.x, tmpPoint.y);
                    nearestDist = tmpMinDistance;
                }

                attemptIndex += 1;
            }
        }

        layoutDone = true;
        updateRotation();
    }

    /**
     * A first call after a reload lays the items out and sets their scale; then the simulation
     * runs in fixed steps. E.g. 0.12 s gives steps of 0.05, 0.05 and 0.02, and the loop ends once
     * remaining reaches zero or below.
     */
    void advance(RectF area, float time) {
        // Cap the simulated time
        float remaining = Math.min(time, 5.0f);
        if (!layoutDone) {
            layoutItems(area);
            for (Object obj: items) {
                CarouselItem item = (CarouselItem)obj;
                item.updateScale(area);
                item.onMoved();
            }
        }

        while (remaining > 0)
        {
            float step = Math.min(remaining, stepSize);

            for (Object obj: items)
            {
                CarouselItem item = (CarouselItem)obj;
                item.update(items.size(), area, step, false);
            }
            remaining -= stepSize;
        }

        // Wakes the loader every frame; the loader drains its permits on each pass, so many wakes
        // cost one pass.
        if (loaderThread != null) loader.wake();

        // Dampen velocity
        velocity.x *= Math.pow(0.05f, time);
        velocity.y = 0;
    }

    @Override
    public void onPreferenceChanged(Preference preference, int flags)
    {
        // A display mode change reloads items only while visible and when the flag bit with value
        // 4 is set.
        if (preference == displayMode) {
            if (getVisibility() == View.VISIBLE && (flags & 4) != 0) {
                startLoader();
            }
        } else if (preference == smoothRotation) {
            if (Math.abs(smoothRotation.getCurrent() - lastSmoothRotation) > 0.0015707963267948967
            ) {
                invalidate();
            }
        } else if (preference == uiRotation) {
            updateRotation();
        }
    }

    @Override
    public void onAnimationUpdate(ValueAnimator valueAnimator) {
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {

        long time = System.currentTimeMillis();
        // Seconds since the last frame, capped at 1; the first frame, with lastFrameTime still 0,
        // gets exactly 1.
        float delta = Math.min((time - lastFrameTime) / 1000.0f, 1);
        lastFrameTime = time;

        float fadeFactor = 1;
        float logoSize = canvas.getHeight() / 8.0f;
        float bottomInset = 0, topInset = 0, leftInset = 0, rightInset = 0;

        // When not animating, fadeFactor is 1 and amount 0, a full band on the current edge. An
        // animated value of -0.3 gives amount 0.3 and fadeFactor 0, the old band at 30% of
        // logoSize.
        float amount = 0;
        if (rotationAnimator.isRunning()) {
            fadeFactor = (float)rotationAnimator.getAnimatedValue();
            if (fadeFactor > 0)
                amount = 0;
            else {
                amount = -fadeFactor;
                fadeFactor = 0;
            }
        }

        // The band slides out on the side of the previous rotation (0..3)
        if (amount > 0)
        {
            switch (previousOrientation)
            {
                case 0:
                    bottomInset = amount * logoSize;
                    break;
                case 1:
                    leftInset = amount * logoSize;
                    break;
                case 2:
                    topInset = amount * logoSize;
                    break;
                case 3:
                    rightInset = amount * logoSize;
                    break;
            }
        }


        // ... and slides in on the side of the current rotation
        if (fadeFactor > 0)
        {

            switch (orientation)
            {
                case 0:
                    bottomInset = fadeFactor * logoSize;
                    break;
                case 1:
                    leftInset = fadeFactor * logoSize;
                    break;
                case 2:
                    topInset = fadeFactor * logoSize;
                    break;
                case 3:
                    rightInset = fadeFactor * logoSize;
                    break;
            }
        }

        // Canvas pixels per background bitmap pixel; the background spans the full canvas width.
        float scale = canvas.getWidth() / (float)previewBitmap.getWidth();

        // Gallery height is half the canvas width, limited to leave room for a band and a 1%
        // margin, then centred and nudged by half the inset difference. E.g. 1920x1080: 960 is cut
        // to 925.8, so top is 77.1, or 9.6 with a full bottom band of 135.
        float horizontalExtent = canvas.getWidth() / 2.0f;
        float margin = canvas.getWidth() / 100.0f;
        if (horizontalExtent > canvas.getHeight() - logoSize - margin)
            horizontalExtent = canvas.getHeight() - logoSize - margin;
        float top = (canvas.getHeight() - horizontalExtent) / 2.0f;

        top += (topInset - bottomInset) / 2.0f;

        RectF galleryRect = new RectF(0, top, canvas.getWidth(), top + horizontalExtent);

        // Compute a source rect that matches the preview frame
        float dst_height = canvas.getHeight() * previewBitmap.getWidth() / (float)canvas.getWidth();
        float dst_top = previewBitmap.getHeight() / 2.0f - (top + horizontalExtent / 2.0f) * previewBitmap.getWidth() / (float)canvas.getWidth();
        Rect srcRect = new Rect(0, (int)dst_top, previewBitmap.getWidth(), (int)(dst_height + dst_top));

        Rect dstRect = new Rect(0, 0, canvas.getWidth(), canvas.getHeight());

        canvas.drawBitmap(previewBitmap, srcRect, dstRect, shadePaint);

        // Slight upscale
        canvas.scale(1.0001f, 1.0001f);

        boolean moving = false;
        if (!items.isEmpty()) {
            advance(galleryRect, delta);

            for (Object obj : items)
            {
                CarouselItem item = (CarouselItem) obj;

                // Synchronize so that we don't accidentally drop the bitmap while we are rendering it
                synchronized (item)
                {
                    if (item.getBitmap() != null)
                    {
                        float x = item.getPositionX();
                        float y = item.getPositionY();
                        float r = item.getScale();
                        // Check if visible
                        if (x + r >= 0 && x - r < canvas.getWidth()) {
                            // Label and ring sizes scale with the ring: ringRadius 0.3 on a 1080
                            // px canvas gives text 324/7.2 = 45 px and ring 11.25 px. The picture
                            // then gets r minus one text size and 0.85 ring widths.
                            float textSize = ringRadius * canvas.getHeight() / 7.2000003f;
                            // Just another heuristic to get the layout decent
                            float ringSize = ringRadius * canvas.getHeight() / 28.800001f;
                            textPaint.setTextSize(textSize);
                            ringPaint.setStrokeWidth(ringSize);
                            float imageRadius = r - 1.0f * textSize - ringSize * 0.85f;

                            // Carve a circle
                            canvas.drawCircle(x, y, imageRadius, clearPaint);

                            // Calculate bitmap rect
                            Rect bitmapRect = new Rect((int)((x - imageRadius) / scale), (int)((y - imageRadius) / scale), (int)((x + imageRadius) / scale), (int)((y + imageRadius) / scale));
                            if (bitmapRect.left < 0) bitmapRect.left = 0;
                            if (bitmapRect.right > previewBitmap.getWidth()) bitmapRect.right = previewBitmap.getWidth();
                            RectF targetRect = new RectF(bitmapRect.left * scale, bitmapRect.top * scale, bitmapRect.right * scale, bitmapRect.bottom * scale);

                            // Offset for uirotation
                            bitmapRect.offset(0, (int)(-top / scale));

                            // Fill with the item's preview
                            canvas.drawBitmap(item.getBitmap(), bitmapRect, targetRect, overlayPaint);

                            // Draw outer gradient
                            if (r > 0) {
                                // Stops are in ring widths from the image edge, remapped to 0..1
                                // over radius imageRadius + 2*ringSize. With imageRadius 100 and
                                // ringSize 10, -0.5 and 0.5 map to 95 and 105 px (0.79 and 0.875),
                                // a white band 10 px wide; the 4*ringSize stroke covers 80 to 120
                                // px.
                                int tmpIndex = 0;
                                int colors[] = {Color.TRANSPARENT, 0x10000000, 0xffffffff, 0xffffffff, 0x10000000, 0x0a000000, 0x02000000, Color.TRANSPARENT};
                                float positions[] = {-2, -0.5f, -0.5f, 0.5f, 0.5f, 1, 1.5f, 2};

                                // Fix positions
                                for (tmpIndex = 0; tmpIndex < positions.length; tmpIndex++)
                                {
                                    positions[tmpIndex] = (positions[tmpIndex] * ringSize + imageRadius) / (imageRadius + 2 * ringSize);
                                }

                                // Gradient
                                RadialGradient gradient = new RadialGradient(x, y, imageRadius + 2 * ringSize, colors, positions, Shader.TileMode.CLAMP);
                                ringPaint.setShader(gradient);
                                ringPaint.setStrokeWidth(4 * ringSize);
                                ringPaint.setStyle(Paint.Style.STROKE);
                                canvas.drawCircle(x, y, imageRadius + 0 * ringSize, ringPaint);
                            }

                            // Draw the text next to it
                            float rad = r - 0.7f * textSize;
                            float cx = x;
                            float cy = y;
                            RectF oval = new RectF(cx - rad, cy - rad, cx + rad, cy + rad);
                            Path p = new Path();

                            // Half-circle arc starting at the rotation in degrees minus 180: at
                            // rotation 0 it runs from 180 to 360 degrees, which on screen goes
                            // from the left over the top to the right, so labels read along the
                            // top and turn with smoothRotation.
                            p.addArc(oval, smoothRotation.getCurrent() * 180 / (float)Math.PI - 180, 180);
                            canvas.drawTextOnPath(item.getLabel(), p, 0, 0, textPaint);

                            lastSmoothRotation = smoothRotation.getCurrent();
                        }
                    }
                }
                if (item.isMoving())
                    moving = true;
            }
        }

        // Draw the logo bands
        float albumLogoW = logoSize * logoBitmap.getWidth() * 0.8f / logoBitmap.getHeight();
        float albumLogoH = logoSize * 0.8f;

        // Each band is a white strip inset deep, a faint shadow 10% of the inset beyond it, and
        // the logo centred; the whole band grows from the edge as the inset animates.
        if (bottomInset > 0) {
            canvas.drawRect(new RectF(0, canvas.getHeight() - bottomInset, canvas.getWidth(), canvas.getHeight()), whitePaint);
            gradientPaint.setShader(new LinearGradient(0, canvas.getHeight() - bottomInset, 0, canvas.getHeight() - 1.1f * bottomInset, 0x0f000000, 0x00000000, Shader.TileMode.CLAMP));
            canvas.drawRect(new RectF(0, canvas.getHeight() - 1.1f * bottomInset, canvas.getWidth(), canvas.getHeight() - bottomInset), gradientPaint);
            canvas.drawBitmap(logoBitmap, new Rect(0, 0, logoBitmap.getWidth(), logoBitmap.getHeight()), new RectF((canvas.getWidth() - albumLogoW) / 2.0f, canvas.getHeight() - bottomInset + (logoSize - albumLogoH) * 0.5f, (canvas.getWidth() + albumLogoW) / 2.0f, canvas.getHeight() - bottomInset + (logoSize - albumLogoH) * 0.5f + albumLogoH), logoPaint);
        }
        if (leftInset > 0) {
            // Turning 90 degrees about the bitmap centre swaps width and height around that
            // centre, shifting the image's box by half their difference; pivotOffset undoes that.
            // The x term starts the logo logoSize off the edge and brings it in with leftInset.
            float pivotOffset = (albumLogoW - albumLogoH) / 2;
            Matrix matrix = new Matrix();
            matrix.setScale(albumLogoH / logoBitmap.getHeight(), albumLogoH / logoBitmap.getHeight());
            matrix.preRotate(90, logoBitmap.getWidth() / 2.0f, logoBitmap.getHeight() / 2.0f);
            matrix.postTranslate(leftInset - logoSize + (logoSize - albumLogoH) * 0.5f - pivotOffset, pivotOffset + (canvas.getHeight() - albumLogoW) / 2.0f);
            canvas.drawRect(new RectF(0, 0, leftInset, canvas.getHeight()), whitePaint);
            gradientPaint.setShader(new LinearGradient(leftInset, 0, leftInset * 1.1f, 0, 0x0f000000, 0x00000000, Shader.TileMode.CLAMP));
            canvas.drawRect(new RectF(leftInset, 0, 1.1f * leftInset, canvas.getHeight()), gradientPaint);
            canvas.drawBitmap(logoBitmap, matrix, logoPaint);
        }
        if (topInset > 0) {
            // A half turn about the centre leaves the box where it was, so no pivot offset is
            // needed.
            Matrix matrix = new Matrix();
            matrix.setScale(albumLogoH / logoBitmap.getHeight(), albumLogoH / logoBitmap.getHeight());
            matrix.preRotate(180, logoBitmap.getWidth() / 2.0f, logoBitmap.getHeight() / 2.0f);
            matrix.postTranslate((canvas.getWidth() - albumLogoW) / 2.0f, topInset - logoSize + (logoSize - albumLogoH) * 0.5f);
            canvas.drawRect(new RectF(0, 0, canvas.getWidth(), topInset), whitePaint);
            gradientPaint.setShader(new LinearGradient(0, topInset, 0, topInset * 1.1f, 0x0f000000, 0x00000000, Shader.TileMode.CLAMP));
            canvas.drawRect(new RectF(0, topInset, canvas.getWidth(), 1.1f * topInset), gradientPaint);
            canvas.drawBitmap(logoBitmap, matrix, logoPaint);

        }
        if (rightInset > 0) {
            // Same pivot correction as the left band, with a 270 degree turn and the strip
            // measured in from the right edge.
            float pivotOffset = (albumLogoW - albumLogoH) / 2;
            Matrix matrix = new Matrix();
            matrix.setScale(albumLogoH / logoBitmap.getHeight(), albumLogoH / logoBitmap.getHeight());
            matrix.preRotate(270, logoBitmap.getWidth() / 2.0f, logoBitmap.getHeight() / 2.0f);
            matrix.postTranslate(canvas.getWidth() - rightInset + (logoSize - albumLogoH) * 0.5f - pivotOffset, pivotOffset + (canvas.getHeight() - albumLogoW) / 2.0f);
            canvas.drawRect(new RectF(canvas.getWidth() - rightInset, 0, canvas.getWidth(), canvas.getHeight()), whitePaint);
            gradientPaint.setShader(new LinearGradient(canvas.getWidth() - rightInset, 0, canvas.getWidth() - 1.1f * rightInset, 0, 0x0f000000, 0x00000000, Shader.TileMode.CLAMP));
            canvas.drawRect(new RectF(canvas.getWidth() - 1.1f * rightInset, 0, canvas.getWidth() - rightInset, canvas.getHeight()), gradientPaint);
            canvas.drawBitmap(logoBitmap, matrix, logoPaint);
        }

        // Keeps redrawing about every 15 ms while any item is moving; once all settle, drawing
        // stops until something invalidates.
        if (moving)
            postInvalidateDelayed(15);
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        boolean result = true;

        Vector2 p = new Vector2(motionEvent.getRawX(), motionEvent.getRawY());
        CarouselItem newItem;

        switch(motionEvent.getAction()) {
            case MotionEvent.ACTION_UP:
                // If this is a tap...
                if (pressDistance < tapRadius) {
                    view.performClick();
                    newItem = findItemAt(motionEvent.getRawX(), motionEvent.getRawY());
                    if (newItem != null) {
                        // See if the event happened inside the circle
                        if (newItem.getPosition().distanceTo(motionEvent.getRawX(), motionEvent.getRawY()) <= newItem.getScale()) {
                            filterSetting.select(newItem.getKey());
                            displayMode.select("display_live");
                        }
                    }
                }
                pressedItem = null;
                break;
            case MotionEvent.ACTION_MOVE:
                if (pressedItem != null && items.size() != 0) {
                    // touchDownTime is reused as the time of the last tracked move, so velocity is
                    // the change since the previous move over that interval; equal times skip the
                    // update and avoid dividing by zero.
                    float dT = (float)(motionEvent.getEventTime() - touchDownTime) / 1000.0f;
                    if (dT > 0) {
                        velocity.x = (p.x - lastTouchPoint.x) / dT;
                        velocity.y = (p.y - lastTouchPoint.y) / dT;
                        lastTouchPoint.copyFrom(p);
                        touchDownTime = motionEvent.getEventTime();
                    }
                    // Keeps the largest distance reached, so a drag that returns to its start is
                    // still not a tap.
                    pressDistance = Math.max(p.distanceTo(touchDownPoint), pressDistance);
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_DOWN:
                // Down resets travel and timing; pressedItem stays null when there are no items,
                // which disables move tracking.
                touching = true;
                touchDownPoint.copyFrom(p);
                lastTouchPoint.copyFrom(touchDownPoint);
                touchDownTime = motionEvent.getEventTime();
                pressOffsetX = 0;
                pressDistance = 0;

                // Decide if the event applies to us or not
                newItem = findItemAt(motionEvent.getRawX(), motionEvent.getRawY());
                pressedItem = newItem;
                break;
            case MotionEvent.ACTION_CANCEL:
                // Ignore the touch
                pressedItem = null;
                break;
            default:
                result = false;
                break;
        }
        return result;
    }

    @Override
    public void onViewAttachedToWindow(View view) {
        // Match our rotation to the screen rotation
        updateRotation();
    }

    @Override
    public void onViewDetachedFromWindow(View view) {

    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);

        // Drop the items when hidden, reload them otherwise
        if (visibility == View.INVISIBLE) {
            clearItems();
        } else {
            startLoader();
        }
    }
}
