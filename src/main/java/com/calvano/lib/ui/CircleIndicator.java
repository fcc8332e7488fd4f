/*
 * Draws a row of dots for a ViewPager and highlights the dot for the current page. Nothing shows
 * until setViewPager is called: it attaches a listener that redraws on each page change. Both
 * measuring and drawing read the dot count from the pager's adapter through getRealCount. Dot size
 * and gap are set in dp at construction and scaled by screen density.
 */
package com.calvano.lib.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/***********
 * desc:
 *   ViewPager圆点指示器, one dot per real page; the current page's dot is white, the others grey
 */
public class CircleIndicator extends View {
    private static final int COLOR_SELECTED = 0xFFFFFFFF;
    private static final int COLOR_NORMAL   = 0x99808080;

    private ViewPager mViewPager;
    private Paint     mPaint;
    private float     mRadius;
    private float     mSpacing;

    private ViewPager.SimpleOnPageChangeListener mPageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            invalidate();
        }
    };

    public CircleIndicator(Context context) {
        super(context);
        init();
    }

    public CircleIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CircleIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        float density = getResources().getDisplayMetrics().density;
        // At density 2 this gives a 6 px radius and a 16 px gap.
        mRadius = 3 * density;
        mSpacing = 8 * density;
    }

    /**
     * May be called again, e.g. after the adapter changed; the listener is never added twice.
     */
    public void setViewPager(ViewPager viewPager) {
        if (mViewPager != null) mViewPager.removeOnPageChangeListener(mPageChangeListener);
        mViewPager = viewPager;
        // viewPager must not be null; requestLayout follows because the measured width depends on
        // the new adapter's page count.
        mViewPager.addOnPageChangeListener(mPageChangeListener);
        requestLayout();
        invalidate();
    }

    /**
     * A looping BasicPagerAdapter reports Integer.MAX_VALUE pages, so its real count is used.
     */
    private int getRealCount() {
        PagerAdapter adapter = mViewPager == null ? null : mViewPager.getAdapter();
        if (adapter == null) return 0;
        if (adapter instanceof BasicPagerAdapter) return ((BasicPagerAdapter) adapter).getRealCount();
        return adapter.getCount();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int count = getRealCount();
        // Dots plus the gaps between them, with no gap when count is 0: 3 pages at density 2 give
        // 3 * 12 + 2 * 16 = 68 px plus padding.
        int width = (int) (count * 2 * mRadius + Math.max(0, count - 1) * mSpacing) + getPaddingLeft() + getPaddingRight();
        int height = (int) (2 * mRadius) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int count = getRealCount();
        if (count == 0) return;
        // The modulo maps a looping pager's position onto the real pages, e.g. item 7 of 3 pages
        // lights dot 1.
        int selected = mViewPager.getCurrentItem() % count;
        // The row of dots is centred in the view.
        float rowWidth = count * 2 * mRadius + (count - 1) * mSpacing;
        // x starts at the centre of the first dot; each loop step moves it one diameter plus the
        // gap.
        float x = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - rowWidth) / 2 + mRadius;
        float y = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        for (int i = 0; i < count; i++) {
            mPaint.setColor(i == selected ? COLOR_SELECTED : COLOR_NORMAL);
            canvas.drawCircle(x, y, mRadius, mPaint);
            x += 2 * mRadius + mSpacing;
        }
    }
}
