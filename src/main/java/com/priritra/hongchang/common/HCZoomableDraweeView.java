package com.priritra.hongchang.common;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.calvano.lib.ui.fresco.ZoomableDraweeView;
import com.facebook.drawee.generic.GenericDraweeHierarchy;

/**
 * Zoomable image view that closes its activity when tapped
 *
 */
public class HCZoomableDraweeView extends ZoomableDraweeView {
    
    //记录触屏坐标的变量
    private float mPreviousX;
    private float mPreviousY;

    public HCZoomableDraweeView(Context context, GenericDraweeHierarchy hierarchy) {
        super(context, hierarchy);
    }

    public HCZoomableDraweeView(Context context) {
        super(context);
    }

    public HCZoomableDraweeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HCZoomableDraweeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    /**
     * A one-finger press that ends within 10 px of where it went down counts as a tap and closes
     * the hosting activity; longer moves and pinches fall through to the zoom and pan handling.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch(ev.getActionMasked()){
        case MotionEvent.ACTION_DOWN:
            mPreviousX = ev.getX();
            mPreviousY = ev.getY();
            break;
        case MotionEvent.ACTION_POINTER_DOWN:
            // A second finger makes it a pinch: with no start point the distance below is NaN,
            // which is never a tap.
            mPreviousX = Float.NaN;
            break;
        case MotionEvent.ACTION_UP:
            // The distance is measured from the last ACTION_DOWN, e.g. 6 px across and 8 px down
            // gives 10, which is not a tap.
            float sx = Math.abs(mPreviousX-ev.getX());
            float sy = Math.abs(mPreviousY-ev.getY());
            double distance = Math.sqrt(sx*sx+sy*sy);
            if(distance<10){
                ((Activity)getContext()).finish();
                return true;
            }
            break;
        }
        
        return super.dispatchTouchEvent(ev);
    }

}
