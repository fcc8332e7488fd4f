/*
 * Paging view that can advance one page at a time on a timer. Each timer tick through the handler
 * cancels pending ticks, moves one page forward and schedules the next. A page-change listener
 * pauses the timer while the user drags and restarts it when scrolling settles. startPlay begins
 * from the middle of the adapter's count so there are many pages ahead. For a BasicPagerAdapter
 * the real item count, not the adapter count, decides whether there is more than one page.
 */
package com.calvano.lib.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/***********
 * desc:
 *   轮播组件
 */
public class BasicViewPager extends ViewPager {
    private boolean                    mAutoPlay;
    private long                       mAutoPlayDuration = 2000;

    /**
     * Clearing the queue first keeps one pending tick, even if the idle listener also scheduled
     * one. On the adapter's last page no next tick is scheduled, so playback stops there.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            stopPlay();

            if (getRealChildCount() > 1 && mAutoPlay) {
                int currentItem = getCurrentItem();
                if (currentItem < getAdapter().getCount() - 1) {
                    setCurrentItem(getCurrentItem() + 1);
                    resumePlay();
                }
            }
        }
    };

    public BasicViewPager(Context context) {
        super(context);
        init();
    }

    public BasicViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        //加监听，判断何时轮播，何时停止轮播
        addOnPageChangeListener(new OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
                // Only acts when auto-play is on, so a drag on a static pager leaves the handler
                // alone.
                if (mAutoPlay) {
                    switch (state) {
                        case SCROLL_STATE_DRAGGING:// 手势拖动中
                            stopPlay();
                            break;

                        case SCROLL_STATE_IDLE:// 空闲中
                            resumePlay();
                            break;

                        default:
                            break;
                    }
                }

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
            }
        });
    }

    /**
     * 设置是否自动播放
     *
     * @param autoPlay
     */
    public void setAutoPlay(boolean autoPlay) {
        this.mAutoPlay = autoPlay;
    }

    /**
     * 设置轮播暂停时间，即没多少秒切换到下一张,单位:ms, 默认2000ms
     *
     * @param autoPlayDuration
     */
    public void setAutoPlayDuration(long autoPlayDuration) {
        // Zero or negative values are ignored, keeping the previous delay.
        if (autoPlayDuration > 0)
            this.mAutoPlayDuration = autoPlayDuration;
    }

    /**
     * 获取真实的item个数
     *
     * @return
     */
    private int getRealChildCount() {
        int count = 0;
        if (getAdapter() != null) {
            // Uses the real count for a BasicPagerAdapter, since its getCount may be larger than
            // the number of distinct pages.
            if (getAdapter() instanceof BasicPagerAdapter) {
                count = ((BasicPagerAdapter) getAdapter()).getRealCount();
            } else {
                count = getAdapter().getCount();
            }
        }
        return count;
    }

    /**
     * 开始轮播
     */
    public void startPlay() {
        if (mAutoPlay) {
            int count = 0;
            if (getAdapter() != null) {
                count = getAdapter().getCount();
            }
            if (count > 1) {
                setCurrentItem(count / 2);
                resumePlay();
            }
        }
    }

    /**
     * 唤醒轮播
     */
    private void resumePlay() {
        mHandler.sendEmptyMessageDelayed(0, mAutoPlayDuration);
    }

    /**
     * 停止轮播
     */
    public void stopPlay() {
        mHandler.removeCallbacksAndMessages(null);
    }

    /**
     * 销毁
     */
    public void destroy() {
        mHandler.removeCallbacksAndMessages(null);
        mHandler = null;
    }
}
