/*
 * Turns an ImageView into a zoomable picture: the constructor switches it to matrix drawing and
 * takes over its touches and layout callbacks. The shown transform is baseMatrix, which fits the
 * drawable into the padded area, followed by suppMatrix, which holds the zoom and pan. Pinches and
 * double taps go through zoomBy, drags translate suppMatrix directly, and each change ends in
 * checkAndDisplay, which clamps suppMatrix and hands the combined matrix to the view. A new view
 * size or drawable makes update refit and reset.
 */
package cn.madeapps.android.library.movingdoctor.utils.photoview;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

/**
 * Adds zoom to an ImageView showing a drawable: pinch to zoom (1x-3x of the fitted size), drag to pan a
 * zoomed picture, double tap to zoom in or back. The picture is fitted to the view and kept within it.
 */
public class PhotoViewAttacher implements View.OnTouchListener, ViewTreeObserver.OnGlobalLayoutListener {
    /**
     * Zoom limits relative to the fitted picture: pinches stay within MIN..MAX, and a double tap
     * toggles between MIN and MID.
     */
    private static final float MIN_SCALE = 1.0f;
    private static final float MID_SCALE = 2.0f;
    private static final float MAX_SCALE = 3.0f;

    private final ImageView imageView;
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;

    /** Fits the drawable into the view. */
    private final Matrix baseMatrix = new Matrix();
    /** The user's zoom and pan on top of it. */
    private final Matrix suppMatrix = new Matrix();
    /**
     * Scratch matrix for base followed by supp, reused by every checkAndDisplay call.
     */
    private final Matrix drawMatrix = new Matrix();
    private final float[] values = new float[9];
    private final RectF displayRect = new RectF();

    /**
     * Size and drawable last fitted by update; onGlobalLayout compares against them so it refits
     * only when one changed.
     */
    private int viewWidth = -1;
    private int viewHeight = -1;
    private Drawable fittedDrawable = null;

    public PhotoViewAttacher(ImageView imageView) {
        this.imageView = imageView;
        // Only under MATRIX does the view draw with setImageMatrix; under any other scale type
        // checkAndDisplay's matrix would be ignored.
        imageView.setScaleType(ImageView.ScaleType.MATRIX);
        // Replaces any touch listener already set on the view.
        imageView.setOnTouchListener(this);
        imageView.getViewTreeObserver().addOnGlobalLayoutListener(this);

        scaleDetector = new ScaleGestureDetector(imageView.getContext(),
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    @Override
                    public boolean onScale(ScaleGestureDetector detector) {
                        float factor = detector.getScaleFactor();
                        // A NaN or infinite factor would corrupt suppMatrix for good, so the event
                        // is ignored.
                        if (Float.isNaN(factor) || Float.isInfinite(factor)) {
                            return false;
                        }
                        float scale = getScale();
                        // The resulting scale is clamped, not the factor: at scale 2.8 a factor
                        // 1.2 would give 3.36, so the target is 3.0 and zoomBy gets 3.0/2.8 ≈
                        // 1.071.
                        float target = Math.max(MIN_SCALE, Math.min(MAX_SCALE, scale * factor));
                        zoomBy(target / scale, detector.getFocusX(), detector.getFocusY());
                        return true;
                    }
                });
        gestureDetector = new GestureDetector(imageView.getContext(),
                new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                        if (scaleDetector.isInProgress()) {
                            return false;
                        }
                        // dx and dy are the distance from the new position back to the last one,
                        // so a finger moving 10 px right gives dx = -10 and the picture moves +10.
                        suppMatrix.postTranslate(-dx, -dy);
                        checkAndDisplay();
                        return true;
                    }

                    @Override
                    public boolean onDoubleTap(MotionEvent e) {
                        float scale = getScale();
                        // Below MID, e.g. at 1.0 or 1.5, a double tap zooms to 2x at the tap; at
                        // 2x or more it returns to 1x, e.g. from 3.0 with factor 1/3.
                        float target = scale < MID_SCALE ? MID_SCALE : MIN_SCALE;
                        zoomBy(target / scale, e.getX(), e.getY());
                        return true;
                    }
                });
        update();
    }

    /** The zoom relative to the fitted picture (1 = fitted). */
    private float getScale() {
        suppMatrix.getValues(values);
        // Length of the first matrix column; suppMatrix only ever scales and translates, so this
        // equals MSCALE_X.
        return (float) Math.sqrt(values[Matrix.MSCALE_X] * values[Matrix.MSCALE_X]
                + values[Matrix.MSKEW_Y] * values[Matrix.MSKEW_Y]);
    }

    private void zoomBy(float factor, float focusX, float focusY) {
        suppMatrix.postScale(factor, factor, focusX, focusY);
        checkAndDisplay();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (imageView.getDrawable() == null) {
            return false;
        }
        ViewParent parent = v.getParent();
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && parent != null) {
            parent.requestDisallowInterceptTouchEvent(true);
        }
        // The scale detector runs first so isInProgress is current when onScroll checks it.
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        int action = event.getActionMasked();
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && parent != null) {
            parent.requestDisallowInterceptTouchEvent(false);
        }
        // Consuming from ACTION_DOWN on is needed for the view to keep receiving the move and up
        // events the detectors rely on.
        return true;
    }

    @Override
    public void onGlobalLayout() {
        // Layout fires often; refitting only on a size or drawable change keeps the zoom through
        // unrelated layouts.
        if (imageView.getWidth() != viewWidth || imageView.getHeight() != viewHeight
                || imageView.getDrawable() != fittedDrawable) {
            update();
        }
    }

    /** Fits the current drawable to the view again and drops the user's zoom. */
    private void update() {
        viewWidth = imageView.getWidth();
        viewHeight = imageView.getHeight();
        fittedDrawable = imageView.getDrawable();
        baseMatrix.reset();
        suppMatrix.reset();
        Drawable d = fittedDrawable;
        int vw = viewWidth - imageView.getPaddingLeft() - imageView.getPaddingRight();
        int vh = viewHeight - imageView.getPaddingTop() - imageView.getPaddingBottom();
        // With no drawable, a zero-sized view or a drawable without intrinsic size, baseMatrix
        // stays identity.
        if (d != null && vw > 0 && vh > 0 && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0) {
            // CENTER scales uniformly to fit and centres: a 2000x1000 picture in a 1000x1000 area
            // gets scale 0.5, showing 1000x500 placed 250 down.
            baseMatrix.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
                    new RectF(0, 0, vw, vh), Matrix.ScaleToFit.CENTER);
        }
        checkAndDisplay();
    }

    /** Keeps the picture inside the view (centred when smaller) and shows it. */
    private void checkAndDisplay() {
        Drawable d = imageView.getDrawable();
        int vw = imageView.getWidth() - imageView.getPaddingLeft() - imageView.getPaddingRight();
        int vh = imageView.getHeight() - imageView.getPaddingTop() - imageView.getPaddingBottom();
        if (d != null && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0 && vw > 0 && vh > 0) {
            drawMatrix.set(baseMatrix);
            drawMatrix.postConcat(suppMatrix);
            displayRect.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            drawMatrix.mapRect(displayRect);
            float dx = 0;
            float dy = 0;
            // Per axis, a picture no larger than the view is centred, and a larger one moves only
            // to close a gap at an edge. With vh 1000, a 2000-tall picture with top at 50 gets dy
            // = -50, and a 500-tall one with top at 100 gets dy = 250 - 100 = 150.
            if (displayRect.height() <= vh) {
                dy = (vh - displayRect.height()) / 2 - displayRect.top;
            } else if (displayRect.top > 0) {
                dy = -displayRect.top;
            } else if (displayRect.bottom < vh) {
                dy = vh - displayRect.bottom;
            }
            if (displayRect.width() <= vw) {
                dx = (vw - displayRect.width()) / 2 - displayRect.left;
            } else if (displayRect.left > 0) {
                dx = -displayRect.left;
            } else if (displayRect.right < vw) {
                dx = vw - displayRect.right;
            }
            // The correction goes into suppMatrix, so the next gesture starts from the clamped
            // position.
            suppMatrix.postTranslate(dx, dy);
        }
        drawMatrix.set(baseMatrix);
        drawMatrix.postConcat(suppMatrix);
        imageView.setImageMatrix(drawMatrix);
    }
}
