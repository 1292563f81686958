/*
 * Shows an image through a matrix that combines a fit-to-view scale with user zoom and pan. The
 * scale detector and the touch listener both change the same matrix. After each change,
 * fixTranslation pulls the image back so it stays centred while smaller than the view and leaves
 * no gap at an edge while larger. zoom holds only the user factor, clamped to 1..5; the fitted
 * scale is kept in baseScale. fitImage resets both whenever the drawable or the view size changes.
 */
package com.fenvidex.businesscardreader;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

/**
 * ImageView for the card photo that the user can zoom with two fingers and drag with one.
 * The image starts fitted to the view; setting a new bitmap resets zoom and position.
 */
public class TouchImageView extends ImageView {

    /**
     * Bounds for zoom relative to the fitted size: the image never gets smaller than the fit and
     * never larger than five times the fit.
     */
    private static final float MIN_SCALE = 1f;
    private static final float MAX_SCALE = 5f;

    /**
     * ImageView can call setImageDrawable from its own constructor, before this field is
     * initialised; that is why fitImage checks matrix for null.
     */
    private final Matrix matrix = new Matrix();
    private final PointF last = new PointF();
    private ScaleGestureDetector scaleDetector;

    private float baseScale = 1f;   // scale that fits the image into the view
    private float zoom = 1f;        // user zoom on top of baseScale
    private boolean dragging = false;

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // With MATRIX, the view draws the image through the image matrix instead of its own
        // scaling.
        setScaleType(ScaleType.MATRIX);
        setImageMatrix(matrix);

        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float factor = detector.getScaleFactor();
                // The new zoom is clamped first, then the factor is recomputed as the ratio
                // actually applied, so the matrix and zoom stay in step. Example: zoom 4.5 and
                // gesture factor 1.2 give 5.4, clamped to 5, so the factor becomes 5 / 4.5 ≈ 1.11.
                float newZoom = Math.max(MIN_SCALE, Math.min(MAX_SCALE, zoom * factor));
                factor = newZoom / zoom;
                zoom = newZoom;
                // Scaling around the gesture's focus point keeps the spot between the fingers in
                // place.
                matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                fixTranslation();
                setImageMatrix(matrix);
                return true;
            }
        });

        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Each event goes to the scale detector first, so it can follow two-finger
                // gestures alongside the drag handling.
                scaleDetector.onTouchEvent(event);
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        last.set(event.getX(), event.getY());
                        dragging = true;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Pans only with a single pointer and no pinch in progress.
                        if (dragging && !scaleDetector.isInProgress() && event.getPointerCount() == 1) {
                            matrix.postTranslate(event.getX() - last.x, event.getY() - last.y);
                            fixTranslation();
                            setImageMatrix(matrix);
                        }
                        // last is updated on every move, even when not panning, so the first pan
                        // step after a pinch does not jump.
                        last.set(event.getX(), event.getY());
                        break;
                    // Lifting one of two fingers ends dragging, so the remaining finger does not
                    // pan until a new gesture starts with ACTION_DOWN.
                    case MotionEvent.ACTION_POINTER_UP:
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        dragging = false;
                        break;
                }
                // Consumes every touch so that the whole gesture keeps coming to this view.
                return true;
            }
        });
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // A new drawable is fitted to the view again, which resets the user zoom.
        fitImage();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A resized view fits the image again; before the first layout the size is 0 and fitImage
        // does nothing.
        fitImage();
    }

    // Scales the image to fit the view and centres it; the user zoom starts again at 1.
    private void fitImage() {
        Drawable d = getDrawable();
        // Nothing can be fitted without a drawable, a matrix, a measured view and a positive image
        // size.
        if (d == null || matrix == null || getWidth() == 0 || getHeight() == 0
                || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) {
            return;
        }
        float dw = d.getIntrinsicWidth();
        float dh = d.getIntrinsicHeight();
        // The smaller ratio makes the whole image fit. Example: a 1000x500 view and a 2000x800
        // image give min(0.5, 0.625) = 0.5. The image becomes 1000x400 and is moved down by (500 -
        // 400) / 2 = 50.
        baseScale = Math.min(getWidth() / dw, getHeight() / dh);
        zoom = 1f;
        matrix.reset();
        matrix.postScale(baseScale, baseScale);
        matrix.postTranslate((getWidth() - dw * baseScale) / 2, (getHeight() - dh * baseScale) / 2);
        setImageMatrix(matrix);
    }

    // Keeps the image inside the view: centred when smaller than the view, edges never pulled in.
    private void fixTranslation() {
        Drawable d = getDrawable();
        if (d == null) {
            return;
        }
        float[] m = new float[9];
        matrix.getValues(m);
        // Only uniform scaling and translation are applied, so MSCALE_X is the whole current scale
        // (baseScale × zoom).
        float scale = m[Matrix.MSCALE_X];
        float imgW = d.getIntrinsicWidth() * scale;
        float imgH = d.getIntrinsicHeight() * scale;
        float dx = fixOffset(m[Matrix.MTRANS_X], getWidth(), imgW);
        float dy = fixOffset(m[Matrix.MTRANS_Y], getHeight(), imgH);
        matrix.postTranslate(dx, dy);
    }

    /**
     * Returns the shift to add along one axis. Example with a 1000-px view: content 800 → shift to
     * (1000 - 800) / 2 = 100 minus trans; content 1500 at trans 100 → -100, so the left edge is
     * pinned at 0; content 1500 at trans -600 → its end at 900 < 1000, so +100; content 1500 at
     * trans -200 → 0.
     */
    private static float fixOffset(float trans, float viewSize, float contentSize) {
        if (contentSize <= viewSize) {
            return (viewSize - contentSize) / 2 - trans;
        }
        if (trans > 0) {
            return -trans;
        }
        if (trans + contentSize < viewSize) {
            return viewSize - (trans + contentSize);
        }
        return 0;
    }
}
