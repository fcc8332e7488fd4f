package com.calvano.lib.ui.fresco;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.view.GenericDraweeView;

/***********
 * desc:
 *   可缩放的图片: pinch to zoom between 1x and 3x, drag to pan while zoomed. At 1x, or at an edge,
 *   horizontal swipes are left to a parent ViewPager.
 */
public class ZoomableDraweeView extends GenericDraweeView {
    private static final float MAX_SCALE = 3f;

    private final Matrix mMatrix = new Matrix();
    private final float[] mMatrixValues = new float[9];
    private final RectF mBounds = new RectF();
    private ScaleGestureDetector mScaleDetector;
    private GestureDetector mGestureDetector;

    public ZoomableDraweeView(Context context, GenericDraweeHierarchy hierarchy) {
        super(context, hierarchy);
        init();
    }

    public ZoomableDraweeView(Context context) {
        super(context);
        init();
    }

    public ZoomableDraweeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ZoomableDraweeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        mScaleDetector = new ScaleGestureDetector(getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The factor is cut so the total scale stays within 1 and MAX_SCALE.
                float scale = getScale();
                float factor = Math.max(1f / scale, Math.min(MAX_SCALE / scale, detector.getScaleFactor()));
                mMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                limitTranslation();
                return true;
            }
        });
        mGestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (getScale() > 1f) {
                    mMatrix.postTranslate(-distanceX, -distanceY);
                    limitTranslation();
                }
                return true;
            }
        });
    }

    private float getScale() {
        mMatrix.getValues(mMatrixValues);
        return mMatrixValues[Matrix.MSCALE_X];
    }

    /**
     * The image's bounds on screen after zooming; the whole view until an image has bounds.
     */
    private RectF getTransformedBounds() {
        getHierarchy().getActualImageBounds(mBounds);
        if (mBounds.isEmpty()) mBounds.set(0, 0, getWidth(), getHeight());
        mMatrix.mapRect(mBounds);
        return mBounds;
    }

    /**
     * Centres the image on an axis where it is smaller than the view, and otherwise keeps it
     * covering the view, so no gap opens at an edge.
     */
    private void limitTranslation() {
        RectF rect = getTransformedBounds();
        float dx = 0;
        float dy = 0;
        if (rect.width() <= getWidth()) {
            dx = (getWidth() - rect.width()) / 2 - rect.left;
        } else if (rect.left > 0) {
            dx = -rect.left;
        } else if (rect.right < getWidth()) {
            dx = getWidth() - rect.right;
        }
        if (rect.height() <= getHeight()) {
            dy = (getHeight() - rect.height()) / 2 - rect.top;
        } else if (rect.top > 0) {
            dy = -rect.top;
        } else if (rect.bottom < getHeight()) {
            dy = getHeight() - rect.bottom;
        }
        mMatrix.postTranslate(dx, dy);
        invalidate();
    }

    /**
     * ViewPager asks this before taking a horizontal drag: true while the zoomed image can still
     * pan that way.
     */
    @Override
    public boolean canScrollHorizontally(int direction) {
        if (getScale() <= 1f) return false;
        RectF rect = getTransformedBounds();
        return direction < 0 ? rect.left < -0.5f : rect.right > getWidth() + 0.5f;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A second finger means a pinch, which the parent must not take over.
        if (event.getPointerCount() > 1 && getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        mScaleDetector.onTouchEvent(event);
        mGestureDetector.onTouchEvent(event);
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int saveCount = canvas.save();
        canvas.concat(mMatrix);
        super.onDraw(canvas);
        canvas.restoreToCount(saveCount);
    }
}
