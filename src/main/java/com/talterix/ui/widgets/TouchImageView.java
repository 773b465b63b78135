/*
 * Handles pinch zoom and one-finger pan by switching the image to matrix scaling while it is
 * zoomed. The scale detector multiplies the zoom by each gesture step, clamps it to the range 1 to
 * 4, and scales the matrix about the fingers' focus point; mZoom tracks the total zoom. Every
 * touch goes to the detector first, then either to ImageView's normal handling at 1x or to
 * panning.
 */
package com.talterix.ui.widgets;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView the user zooms with two fingers (1x to 4x) and pans with one while zoomed; a tap
 * at 1x is an ordinary click.
 */
public class TouchImageView extends ImageView {

    private static final float MAX_ZOOM = 4f;
    private final Matrix mMatrix = new Matrix();
    private final ScaleGestureDetector mScaleDetector;
    private float mZoom = 1f;
    private float mLastX, mLastY;

    public TouchImageView(Context context) {
        this(context, null);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Copies the matrix the fitted image is drawn with, so switching to MATRIX causes
                // no jump.
                if (mZoom == 1f) {
                    // Zooming starts from the fitted image that the scale type shows.
                    mMatrix.set(getImageMatrix());
                    setScaleType(ScaleType.MATRIX);
                }
                // Example: at zoom 3 a step factor of 1.5 gives 4.5, which is clamped to 4, so the
                // matrix is scaled by 4/3.
                float zoom = Math.max(1f, Math.min(MAX_ZOOM, mZoom * detector.getScaleFactor()));
                mMatrix.postScale(zoom / mZoom, zoom / mZoom, detector.getFocusX(), detector.getFocusY());
                mZoom = zoom;
                // Back at 1x the view returns to fit-center, which drops any pan offset. The next
                // zoom starts again from the fitted matrix.
                if (mZoom == 1f) {
                    setScaleType(ScaleType.FIT_CENTER);
                } else {
                    setImageMatrix(mMatrix);
                }
                return true;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mScaleDetector.onTouchEvent(event);
        // While a pinch is in progress the event is kept even at 1x, so a two-finger gesture does
        // not end as a click.
        if (mZoom == 1f && !mScaleDetector.isInProgress()) {
            return super.onTouchEvent(event);
        }
        // Pans only with one finger down. A pinch moves the image only through the scale step.
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE && event.getPointerCount() == 1) {
            mMatrix.postTranslate(event.getX() - mLastX, event.getY() - mLastY);
            setImageMatrix(mMatrix);
        }
        // Updated on every event, ACTION_DOWN included, so the first move measures its delta from
        // where the finger landed.
        mLastX = event.getX();
        mLastY = event.getY();
        return true;
    }
}
