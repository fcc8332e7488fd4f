/*
 * Pager adapter over a fixed list of views, with optional looping: in loop mode with two or more
 * views it reports Integer.MAX_VALUE pages and maps each page to a view by remainder. Views are
 * moved into the container when a page is created and are never removed when a page is destroyed.
 * In loop mode one view instance serves many pages.
 */
package com.calvano.lib.ui;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public class BasicPagerAdapter extends PagerAdapter {
    private List<? extends View> mViewList;
    private boolean mNeedLoop;

    public BasicPagerAdapter(List<? extends View> viewList) {
        this(viewList, false);
    }

    public BasicPagerAdapter(List<? extends View> viewList, boolean needLoop) {
        this.mViewList = viewList;
        this.mNeedLoop = needLoop;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view;
        if (mNeedLoop) {
            // For example, with 3 views, position 7 gives 7 % 3 = 1, the second view.
            int realPosition = position % mViewList.size();
            view = mViewList.get(realPosition);
        } else {
            view = mViewList.get(position);
        }
        // A view still attached to a pager is detached first, because addView rejects a child that
        // already has a parent.
        if (view.getParent() != null) ((ViewPager) view.getParent()).removeView(view);
        container.addView(view);
        return view;
    }

    public int getRealCount() {
        // Number of distinct views, unlike getCount, which can be Integer.MAX_VALUE.
        return mViewList == null ? 0 : mViewList.size();
    }

    @Override
    public int getCount() {
        if (mNeedLoop) {
            // With 0 or 1 views the count is just the list size, so looping has no effect.
            return mViewList == null ? 0 : mViewList.size() <= 1 ? mViewList.size() : Integer.MAX_VALUE;
        } else {
            return mViewList == null ? 0 : mViewList.size();
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {

    }
}
