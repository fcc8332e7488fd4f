/*
 * Grid layout manager that, after each vertical scroll, reports to a listener how much of the
 * requested distance it could not consume. A BasicRecyclerView uses this to react to pulls past
 * either end of the list.
 */
package com.calvano.lib.ui;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class BasicGridLayoutManager extends GridLayoutManager {
    public interface OnVerticalOverScrollListener {
        void onOverScroll(int dy);
    }

    private OnVerticalOverScrollListener mOverScrollListener;

    public BasicGridLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public BasicGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    public void setOverScrollListener(OnVerticalOverScrollListener onOverScrollListener) {
        this.mOverScrollListener = onOverScrollListener;
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        int result = super.scrollVerticallyBy(dy, recycler, state);
        if (mOverScrollListener != null) {
            // super returns the distance actually scrolled. For example, dy -30 at the top with 0
            // scrolled gives overY 30, and dy 40 near the bottom with 10 scrolled gives -30. The
            // listener is called even when overY is 0.
            int overY = result - dy;
            mOverScrollListener.onOverScroll(overY);
        }
        return result;
    }
}
