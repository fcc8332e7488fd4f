/*
 * A vertical index bar that draws the LETTERS entries in equal rows filling its height and turns
 * touches into row selections. onTouchEvent maps the finger's y to a row, stores it in
 * mSelectedIndex and redraws. onDraw colours that row and shades the whole bar while a finger is
 * down. The listener hears each newly touched row and, on release or cancel, that selection ended.
 */
package com.calvano.lib.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

/***********
 * desc:
 *   字母索引条: LETTERS drawn top to bottom in equal rows; touching a row reports its index.
 */
public class SlideBar extends View {
    /**
     * Two header entries (定位, 热门), then A to Z in upper case.
     */
    public static final String[] LETTERS = {"定位", "热门",
            "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M",
            "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z"};

    private static final int COLOR_NORMAL   = 0xFF666666;
    private static final int COLOR_SELECTED = 0xFFFF5A5F;
    private static final int COLOR_PRESSED  = 0x22000000;

    public interface OnSelectLetterChangedListener {
        void onLetterSelectChanged(int index, String letter);

        void onLetterSelectDone();
    }

    private OnSelectLetterChangedListener mListener;
    private Paint mPaint;
    private float mMaxTextSize;
    /**
     * -1 means no finger is down; any other value is a row index into LETTERS.
     */
    private int   mSelectedIndex = -1;

    public SlideBar(Context context) {
        super(context);
        init();
    }

    public SlideBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SlideBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setTextAlign(Paint.Align.CENTER);
        mMaxTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 11, getResources().getDisplayMetrics());
        mPaint.setTextSize(mMaxTextSize);
    }

    public void setOnSelectLetterChangedListener(OnSelectLetterChangedListener listener) {
        this.mListener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // wrap_content is as wide as the widest entry plus a little room on each side.
        mPaint.setTextSize(mMaxTextSize);
        // Only LETTERS[0] is measured, and the extra room is one text size. Height takes the size
        // the parent offers, or the minimum height when the spec is unspecified.
        int width = (int) (mPaint.measureText(LETTERS[0]) + mMaxTextSize) + getPaddingLeft() + getPaddingRight();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
    }

    private float getItemHeight() {
        // Rows share the padded height equally, e.g. 560 px for 28 entries gives 20 px rows.
        return (float) (getHeight() - getPaddingTop() - getPaddingBottom()) / LETTERS.length;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mSelectedIndex >= 0) canvas.drawColor(COLOR_PRESSED);
        float itemHeight = getItemHeight();
        // Shrinks the text when the rows are too short for it.
        mPaint.setTextSize(Math.min(mMaxTextSize, itemHeight * 0.8f));
        float x = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
        // ascent is negative, so this places the baseline where the text's box is centred in the
        // row.
        float baselineOffset = (itemHeight - mPaint.ascent() - mPaint.descent()) / 2;
        for (int i = 0; i < LETTERS.length; i++) {
            mPaint.setColor(i == mSelectedIndex ? COLOR_SELECTED : COLOR_NORMAL);
            canvas.drawText(LETTERS[i], x, getPaddingTop() + i * itemHeight + baselineOffset, mPaint);
        }
    }

    /**
     * DOWN and MOVE report the touched entry when it changes; UP and CANCEL report the end.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                // Truncating gives the row under the finger: with 20 px rows and no padding, y =
                // 105 is row 5, which is D.
                int index = (int) ((event.getY() - getPaddingTop()) / getItemHeight());
                // Clamped so a finger dragged above or below the bar keeps selecting the first or
                // last entry.
                index = Math.max(0, Math.min(LETTERS.length - 1, index));
                if (index != mSelectedIndex) {
                    mSelectedIndex = index;
                    invalidate();
                    if (mListener != null) mListener.onLetterSelectChanged(index, LETTERS[index]);
                }
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mSelectedIndex = -1;
                invalidate();
                if (mListener != null) mListener.onLetterSelectDone();
                break;

            default:
                break;
        }
        // Consuming every event, DOWN included, keeps the MOVE, UP and CANCEL of the gesture
        // coming to this view.
        return true;
    }
}
