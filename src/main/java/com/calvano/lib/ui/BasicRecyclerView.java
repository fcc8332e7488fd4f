/*
 * RecyclerView with pull-to-refresh and load-more, fed by onOverScroll when it is set as a
 * BasicGridLayoutManager's listener and by a BasicRecyclerViewAdapter that supplies the header and
 * footer views. Over-scroll distance grows or shrinks the header's height through a Handler. When
 * scrolling goes idle, checkRefresh either snaps the header open and starts a refresh or collapses
 * it, and a bottom over-scroll starts load-more if the last item is fully visible.
 * LoadDataListeners are notified, and the caller must end each cycle with stopRefresh or
 * stopLoadMore, because each action is blocked while its busy flag is set.
 */
package com.calvano.lib.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.calvano.lib.R;

import java.util.ArrayList;
import java.util.List;

public class BasicRecyclerView extends RecyclerView implements BasicGridLayoutManager.OnVerticalOverScrollListener {
    private final static int WHAT_SCROLLING = 1;
    private final static int WHAT_SCROLLED = 2;
    private final static int WHAT_INIT = 3;

    private List<LoadDataListener> mLoadDataListenerList;

    /**
     * Every header height change goes through this handler in message order, and each message ends
     * with requestLayout so the new height takes effect. The header's layout params must be
     * LinearLayout.LayoutParams.
     */
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mRefreshHeaderView.getLayoutParams();
            switch (msg.what) {
                case WHAT_SCROLLING: {
                    int y = msg.arg1;
                    // Adds the damped drag distance and clamps at 0, so pulling back can close the
                    // header but never make its height negative.
                    params.height += y;
                    if (params.height < 0) params.height = 0;
                    break;
                }
                case WHAT_SCROLLED: {
                    int firstPos = msg.arg1;
                    if (params.height > 0) {
                        // A refresh starts only when the header was pulled to at least 1.5 times
                        // its natural height and position 0 is fully visible. For example, with an
                        // 80 px header, a pull of 120 px or more opens it at 80 px and refreshes,
                        // while 100 px snaps it to 0.
                        if (params.height >= mMinRefreshHeight && firstPos == 0) {
                            params.height = mRefreshHeaderHeight;
                            onRefresh();
                        } else {
                            params.height = 0;
                        }
                    }
                    break;
                }
                case WHAT_INIT : {
                    params.height = 0;
                    break;
                }
            }
            mRefreshHeaderView.requestLayout();
        }
    };

    public BasicRecyclerView(Context context) {
        super(context);
        init();
    }

    public BasicRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BasicRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        mLoadDataListenerList = new ArrayList<>();
    }

    private boolean mOverScrollBottom;
    @Override
    public void onOverScroll(int dy) {
        // Set on each callback, so only the last over-scroll before idle decides whether load-more
        // is checked.
        this.mOverScrollBottom = dy < 0;
        if (dy != 0 && !mIsRefreshing && mRefreshEnable && mRefreshHeaderView != null) {
            // Pulling down (positive dy) is damped by 4 below 50 and by 6 from 50 up; negative dy
            // is not damped. For example, dy 40 and dy 60 both add 10 px, and dy -30 removes 30.
            // Integer division makes dy 3 add 0.
            int damping = dy > 0? dy < 50? 4 : 6 : 1;
            mHandler.sendMessage(mHandler.obtainMessage(WHAT_SCROLLING, dy / damping, 0));
        }
    }

    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);
        // On idle, the header is settled first. Load-more runs only after a bottom over-scroll,
        // and the flag is cleared so that one pull gives one check.
        if (state == SCROLL_STATE_IDLE) {
            checkRefresh();
            if (mOverScrollBottom) {
                mOverScrollBottom = false;
                checkLoadMore();
            }
        }
    }

    private void checkLoadMore() {
        if (hasDataItem() && !mIsLoadingMore && mLoadMoreEnable && mLoadMoreFooterView != null) {
            RecyclerView.LayoutManager layoutManager = getLayoutManager();
            int lastPos = -1;
            if (layoutManager instanceof GridLayoutManager) {
                lastPos = ((GridLayoutManager) getLayoutManager()).findLastCompletelyVisibleItemPosition();
            } else if (layoutManager instanceof StaggeredGridLayoutManager) {
                int[] lastPosArray = ((StaggeredGridLayoutManager) layoutManager).findLastCompletelyVisibleItemPositions(null);
                if (lastPosArray.length > 0) lastPos = lastPosArray[0];
            } else if (layoutManager instanceof LinearLayoutManager) {
                lastPos = ((LinearLayoutManager) layoutManager).findLastCompletelyVisibleItemPosition();
            }
            // -1 means no fully visible item was found. For staggered grids only the first span's
            // value is used. For example, with 20 items a last fully visible position of 19 starts
            // load-more.
            if (lastPos > -1 && lastPos >= (layoutManager.getItemCount() - 1)) {
                onLoadMore();
            }
        }
    }

    private void checkRefresh() {
        if (hasChildItem() && !mIsRefreshing && mRefreshEnable && mRefreshHeaderView != null) {
            RecyclerView.LayoutManager layoutManager = getLayoutManager();
            int firstPos = -1;
            if (layoutManager instanceof GridLayoutManager) {
                firstPos = ((GridLayoutManager) getLayoutManager()).findFirstCompletelyVisibleItemPosition();
            } else if (layoutManager instanceof StaggeredGridLayoutManager) {
                int[] firstPosArray = ((StaggeredGridLayoutManager) layoutManager).findFirstCompletelyVisibleItemPositions(null);
                if (firstPosArray.length > 0) firstPos = firstPosArray[0];
            } else if (layoutManager instanceof LinearLayoutManager) {
                firstPos = ((LinearLayoutManager) getLayoutManager()).findFirstCompletelyVisibleItemPosition();
            }
            // firstPos is sent even when it is -1, in which case the handler collapses any open
            // header.
            mHandler.sendMessage(mHandler.obtainMessage(WHAT_SCROLLED, firstPos, 0));
        }
    }

    private View mLoadMoreFooterView;
    private boolean mLoadMoreEnable, mIsLoadingMore;

    private View mRefreshHeaderView;
    private boolean mRefreshEnable, mIsRefreshing;
    private int mMinRefreshHeight, mRefreshHeaderHeight;//最小高度、headerView高度

    @Override
    public void setAdapter(Adapter adapter) {
        super.setAdapter(adapter);
        // Header, footer and their flags are set up only from a BasicRecyclerViewAdapter; for
        // other adapters this block does not run.
        if (adapter != null && adapter instanceof BasicRecyclerViewAdapter) {
            BasicRecyclerViewAdapter listAdapter = (BasicRecyclerViewAdapter) adapter;
            mLoadMoreFooterView = listAdapter.getLoadMoreView();
            setLoadMoreEnable(listAdapter.canLoadMore());

            mRefreshHeaderView = listAdapter.getRefreshView();
            setRefreshEnable(listAdapter.canRefresh());

            if (mRefreshHeaderView != null) {
                // The header's inner view with id content is the one resized. measure(0, 0) is an
                // unspecified measure, so it gives the view's natural height.
                mRefreshHeaderView = mRefreshHeaderView.findViewById(R.id.content);
                mRefreshHeaderView.measure(0, 0);
                mRefreshHeaderHeight = mRefreshHeaderView.getMeasuredHeight();
                mMinRefreshHeight = (int) (mRefreshHeaderHeight * 1.5);
                // Collapses the header and shows the title instead of the progress view.
                stopRefresh();
            }

            stopLoadMore();
        }
    }

    public void setLoadMoreEnable(boolean loadMoreEnable) {
        this.mLoadMoreEnable = loadMoreEnable;
    }

    public void setRefreshEnable(boolean refreshEnable) {
        this.mRefreshEnable = refreshEnable;
    }

    /**
     * Until this is called, no new refresh can start and over-scroll does not move the header.
     */
    public void stopRefresh() {
        mIsRefreshing = false;
        if (mRefreshHeaderView != null) {
            mHandler.sendEmptyMessage(WHAT_INIT);
            mRefreshHeaderView.findViewById(R.id.progress).setVisibility(View.GONE);
            mRefreshHeaderView.findViewById(R.id.title).setVisibility(View.VISIBLE);
        }
    }

    public void stopLoadMore() {
        // Until this is called, checkLoadMore starts no new load.
        mIsLoadingMore = false;
        if (mLoadMoreFooterView != null) mLoadMoreFooterView.setVisibility(View.GONE);
    }

    public interface LoadDataListener {
        void onRefresh(BasicRecyclerView recyclerView);

        void onLoadMore(BasicRecyclerView recyclerView);
    }

    public void addLoadDataListener(LoadDataListener loadDataListener) {
        // A listener already in the list, by equals, is ignored, so each listener is called once
        // per event.
        if(!mLoadDataListenerList.contains(loadDataListener))
            this.mLoadDataListenerList.add(loadDataListener);
    }

    public void removeLoadDataListener(LoadDataListener loadDataListener) {
        this.mLoadDataListenerList.remove(loadDataListener);
    }

    private void onRefresh() {
        mIsRefreshing = true;
        mRefreshHeaderView.findViewById(R.id.progress).setVisibility(View.VISIBLE);
        mRefreshHeaderView.findViewById(R.id.title).setVisibility(View.GONE);
        // Listeners run right away on the handler's thread, from inside the message that opened
        // the header.
        for (LoadDataListener listener : mLoadDataListenerList) {
            listener.onRefresh(this);
        }
    }

    private void onLoadMore() {
        mIsLoadingMore = true;
        mLoadMoreFooterView.setVisibility(View.VISIBLE);
        for (LoadDataListener listener : mLoadDataListenerList) {
            listener.onLoadMore(this);
        }
    }

    /**
     * For BasicRecyclerViewAdapter only data items count, so the header and footer alone never
     * trigger load-more. hasChildItem below counts every item.
     */
    private boolean hasDataItem() {
        Adapter adapter = getAdapter();
        if (adapter != null) {
            return adapter instanceof BasicRecyclerViewAdapter? ((BasicRecyclerViewAdapter) adapter).getDataItemCount() > 0 : adapter.getItemCount() > 0;
        }
        return false;
    }

    private boolean hasChildItem() {
        Adapter adapter = getAdapter();
        if (adapter != null) {
            return adapter.getItemCount() > 0;
        }
        return false;
    }
}
