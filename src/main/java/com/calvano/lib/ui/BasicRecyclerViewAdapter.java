/*
 * Base adapter that lays a typed data list out in a grid, with header views before the data and
 * footer views after it, all counted as one sequence of adapter positions. The constructor
 * installs a grid layout manager whose span lookup gives headers and footers the full row width;
 * the column, orientation and divider setters then change that manager. View types encode a
 * header's or footer's index, so onCreateViewHolder can fetch the matching view, while
 * onBindViewHolder subtracts the header count before handing the item to the subclass's
 * onViewBindData. Data changes notify at shifted positions and call checkDataSize, which swaps
 * between the optional empty view and the list.
 */
package com.calvano.lib.ui;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calvano.lib.R;

import java.util.ArrayList;
import java.util.List;

/***********
 * desc:
 *   列表适配器基类
 */
public abstract class BasicRecyclerViewAdapter<T> extends RecyclerView.Adapter {
    /**
     * Orientation values accepted by setOrientation, taken from the linear layout manager's
     * constants.
     */
    public static final int                HORIZONTAL      = LinearLayoutManager.HORIZONTAL;
    public static final int                VERTICAL        = LinearLayoutManager.VERTICAL;

    /**
     * ITEM_NORMAL is the single type for data rows. Header types run upward from ITEM_HEADER and
     * footer types from ITEM_FOOTER, each offset by the view's index in its list.
     */
    protected static final int            ITEM_NORMAL      = 0;
    protected static final int            ITEM_HEADER      = 10000;
    protected static final int            ITEM_FOOTER      = 20000;

    /**
     * Mirrors the span count last passed to setColumns, so getColumns can answer without querying
     * the layout manager.
     */
    protected int                         mColumn          = 1;

    protected Context                     mContext;
    protected BasicRecyclerView           mRecyclerView;
    protected List<T>                     mDataList;

    private View.OnClickListener          mItemClickListener;
    private View.OnLongClickListener      mItemLongClickListener;
    private int                           mItemLayoutId;
    /**
     * Headers and footers are whole views owned by the adapter, not layouts to inflate. The same
     * instances become the rows' item views.
     */
    private List<View>                    mHeaderViewList;
    private List<View>                    mFooterViewList;

    private View                          mEmptyView;
    private View                          mRefreshView, mLoadMoreView;
    private boolean                       mCanRefresh, mCanLoadMore;


    /**
     * constructor
     *
     * @param context
     * @param recyclerView
     * @param itemLayoutId
     * @param dataList
     */
    public BasicRecyclerViewAdapter(Context context, BasicRecyclerView recyclerView, int itemLayoutId, List<T> dataList) {
        mContext = context;
        mRecyclerView = recyclerView;
        mItemLayoutId = itemLayoutId;
        mDataList = dataList;
        mHeaderViewList = new ArrayList<>();
        mFooterViewList = new ArrayList<>();

        // Starts with one span. setColumns raises it later, and the lookup reads the current span
        // count on each call.
        final BasicGridLayoutManager manager = new BasicGridLayoutManager(mContext, 1);
        manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Headers and footers take every span so they stretch across the row. With 3
                // columns a header returns 3 and each data cell returns 1.
                if (isHeaderPosition(position) || isFooterPosition(position)) {
                    return manager.getSpanCount();
                }
                return 1;
            }
        });

        mRecyclerView.setLayoutManager(manager);
        // The recycler view receives the manager's over-scroll callbacks.
        manager.setOverScrollListener(recyclerView);
    }

    /**
     * constructor
     *
     * @param context
     * @param recyclerView
     * @param itemLayoutId
     */
    public BasicRecyclerViewAdapter(Context context, BasicRecyclerView recyclerView, int itemLayoutId) {
        this(context, recyclerView, itemLayoutId, null);
    }

    /**
     * 设置列表数据
     *
     * @param dataList
     */
    public void setDataList(List<T> dataList) {
        mDataList = dataList;
        checkDataSize();
        notifyDataSetChanged();
    }

    /**
     * 设置空布局
     *
     * @param emptyView
     */
    public void setEmptyView(View emptyView) {
        mEmptyView = emptyView;
        checkDataSize();
    }

    /**
     * 检查数据长度
     */
    public void checkDataSize() {
        if (mEmptyView != null) {
            mEmptyView.setVisibility(getDataItemCount() == 0 ? View.VISIBLE : View.GONE);

            int count = getDataItemCount();
            for (int i = 0; i < mHeaderViewList.size(); i++) {
                if (mHeaderViewList.get(i).getVisibility() == View.VISIBLE)
                    count++;
            }
            for (int i = 0; i < mFooterViewList.size(); i++) {
                if (mFooterViewList.get(i).getVisibility() == View.VISIBLE)
                    count++;
            }

            mRecyclerView.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * 获取刷新布局
     *
     * @return
     */
    public View getRefreshView() {
        return mRefreshView;
    }

    /**
     * 获取加载布局
     *
     * @return
     */
    public View getLoadMoreView() {
        return mLoadMoreView;
    }

    /**
     * 设置是否可刷新
     *
     * @param enable
     */
    public void setCanRefresh(boolean enable) {
        mCanRefresh = enable;
        mRecyclerView.setRefreshEnable(enable);

        if (enable && mRefreshView == null) {
            mRefreshView = createRefreshView();
            // A subclass may return null from createRefreshView. Then only the flag and the
            // recycler view's refresh setting change.
            if (mRefreshView != null) {
                mHeaderViewList.add(0, mRefreshView);
            }
        } else if (!enable && mRefreshView != null) {
            mHeaderViewList.remove(mRefreshView);
            mRefreshView = null;
        }
    }

    /**
     * 创建刷新布局
     * 子类可覆写此方法创建自定义的刷新布局
     *
     * @return
     */
    protected View createRefreshView() {
        return View.inflate(mContext, R.layout.lib_list_load_header, null);
    }

    /**
     * 设置是否可加载更多
     *
     * @param enable
     */
    public void setCanLoadMore(boolean enable) {
        mCanLoadMore = enable;
        mRecyclerView.setLoadMoreEnable(enable);

        if (enable && mLoadMoreView == null) {
            mLoadMoreView = createLoadMoreView();
            if (mLoadMoreView != null) {
                mLoadMoreView.setVisibility(View.GONE);
                mFooterViewList.add(mLoadMoreView);
            }
        } else if (!enable && mLoadMoreView != null) {
            mFooterViewList.remove(mLoadMoreView);
            mLoadMoreView = null;
        }
    }

    /**
     * 创建加载布局
     * 子类可覆写此方法创建自定义的加载布局
     *
     * @return
     */
    protected View createLoadMoreView() {
        return View.inflate(mContext, R.layout.lib_list_load_footer, null);
    }

    /**
     * 注册加载更多监听器
     *
     * @param loadDataListener
     */
    public final void addLoadDataListener(BasicRecyclerView.LoadDataListener loadDataListener) {
        mRecyclerView.addLoadDataListener(loadDataListener);
    }

    /**
     * 反注册加载更多监听器
     *
     * @param loadDataListener
     */
    public final void removeLoadDataListener(BasicRecyclerView.LoadDataListener loadDataListener) {
        mRecyclerView.removeLoadDataListener(loadDataListener);
    }

    /**
     * 是否可加载更多
     *
     * @return
     */
    public boolean canLoadMore() {
        return mCanLoadMore;
    }

    /**
     * 是否可刷新
     *
     * @return
     */
    public boolean canRefresh() {
        return mCanRefresh;
    }

    /**
     * 停止刷新
     */
    public void stopRefresh() {
        mRecyclerView.stopRefresh();
    }

    /**
     * 停止加载
     */
    public void stopLoadMore() {
        mRecyclerView.stopLoadMore();
    }

    /**
     * 添加头布局
     *
     * @param headerView
     */
    public void addHeaderView(View headerView) {
        mHeaderViewList.add(headerView);
    }

    /**
     * 添加尾布局
     *
     * @param view
     */
    public void addFooterView(View view) {
        mFooterViewList.add(view);
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        super.onViewAttachedToWindow(holder);
    }

    /**
     * 获取头布局数量
     *
     * @return
     */
    public int getHeaderViewSize() {
        return mHeaderViewList.size();
    }

    /**
     * 获取尾布局数量
     *
     * @return
     */
    public int getFooterViewSize() {
        return mFooterViewList.size();
    }

    /**
     * 是否头布局
     *
     * @param position
     * @return
     */
    public boolean isHeaderPosition(int position) {
        return position < getHeaderViewSize();
    }

    /**
     * 是否尾部局
     *
     * @param position
     * @return
     */
    public boolean isFooterPosition(int position) {
        int footerViewSize = getFooterViewSize();
        return footerViewSize > 0 && position >= getItemCount() - footerViewSize;
    }

    @Override
    public int getItemViewType(int position) {
        if (isHeaderPosition(position)) {
            return position + ITEM_HEADER;
        } else if (isFooterPosition(position)) {
            return position + ITEM_FOOTER - (getItemCount() - getFooterViewSize());
        }
        return ITEM_NORMAL;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = null;
        if (viewType == ITEM_NORMAL) {
            view = LayoutInflater.from(mContext).inflate(mItemLayoutId, parent, false);
        } else if (viewType >= ITEM_HEADER && viewType < ITEM_FOOTER) {
            view = mHeaderViewList.get(viewType - ITEM_HEADER);
        } else if (viewType >= ITEM_FOOTER) {
            view = mFooterViewList.get(viewType - ITEM_FOOTER);
        }
        return new BasicRecyclerViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Header and footer views come ready-made, so there is nothing to bind.
        if (isHeaderPosition(position) || isFooterPosition(position))
            return;

        // The listeners are set only when present. Rows bound earlier keep any listener they
        // already had.
        if (mItemClickListener != null) {
            holder.itemView.setOnClickListener(mItemClickListener);
        }
        if (mItemLongClickListener != null) {
            holder.itemView.setOnLongClickListener(mItemLongClickListener);
        }

        // Converts the adapter position to a data index. With 2 headers, position 3 binds
        // mDataList item 1.
        position -= mHeaderViewList.size();
        onViewBindData((BasicRecyclerViewHolder) holder, mDataList.get(position), position);
    }

    /**
     * 设置长按监听器
     *
     * @param onLongClickListener
     */
    public void setOnItemLongClickListener(View.OnLongClickListener onLongClickListener) {
        mItemLongClickListener = onLongClickListener;
    }

    /**
     * 设置点击监听器
     *
     * @param onClickListener
     */
    public void setOnItemClickListener(View.OnClickListener onClickListener) {
        mItemClickListener = onClickListener;
    }

    /**
     * 绑定数据监听
     *
     * @param holder
     * @param bean
     * @param position 绑定数据的位置，此位置是数据列表真实的数据位置，比getItemCount小Header和Footer的总个数
     */
    public abstract void onViewBindData(BasicRecyclerViewHolder holder, T bean, int position);

    @Override
    public int getItemCount() {
        // Headers and footers count even when the data list is null.
        int headerAndFooterCount = getHeaderViewSize() + getFooterViewSize();
        return (mDataList == null ? 0 : mDataList.size()) +
               headerAndFooterCount;
    }

    /**
     * 获取实际数据的数量：getItemCount - HeaderCount - FooterCount
     *
     * @return
     */
    public int getDataItemCount() {
        return mDataList == null ? 0 : mDataList.size();
    }

    /**
     * 添加数据
     *
     * @param data
     */
    public void addData(int position, T data) {
        if (data != null) {
            if (mDataList == null)
                mDataList = new ArrayList<>();
            int size = mDataList.size();
            // The insertion is reported where the item went.
            position = Math.max(0, Math.min(position, size));
            if (position < 0) {
                mDataList.add(0, data);
            } else if (position >= size) {
                mDataList.add(data);
            } else {
                mDataList.add(position, data);
            }
            // The notified position is shifted by the header count so the animation targets the
            // right row.
            notifyItemInserted(position + getHeaderViewSize());
            checkDataSize();
        }
    }

    /**
     * 添加数据列表
     *
     * @param dataList
     */
    public void addDataList(int position, List<T> dataList) {
        if (dataList != null) {
            if (mDataList == null)
                mDataList = new ArrayList<>();
            int size = mDataList.size();
            if (position < 0) {
                mDataList.addAll(0, dataList);
            } else if (position >= size) {
                mDataList.addAll(dataList);
            } else {
                mDataList.addAll(position, dataList);
            }
            checkDataSize();
            notifyDataSetChanged();
        }
    }

    /**
     * 移除数据
     *
     * @param position 数据索引
     */
    public void removeData(int position) {
        // Out-of-range indexes are ignored. With 1 header, removing data index 0 notifies adapter
        // position 1.
        if (mDataList != null && position >= 0 && position < mDataList.size()) {
            mDataList.remove(position);
            notifyItemRemoved(position + getHeaderViewSize());
            checkDataSize();
        }
    }

    /**
     * 获取数据列表
     *
     * @return
     */
    public final List<T> getDataList() {
        return mDataList;
    }

    /**
     * 设置列表方向
     *
     * @param orientation
     */
    public void setOrientation(int orientation) {
        if (orientation == VERTICAL || orientation == HORIZONTAL) {
            BasicGridLayoutManager manager = (BasicGridLayoutManager) mRecyclerView.getLayoutManager();
            manager.setOrientation(orientation);
        }
    }

    /**
     * 设置动效
     *
     * @param animator
     */
    public void setItemAnimator(RecyclerView.ItemAnimator animator) {
        mRecyclerView.setItemAnimator(animator);
    }

    /**
     * 设置列的数量
     *
     * @param columns
     */
    public void setColumns(int columns) {
        if (columns == 0) {
            columns = 1;
        }

        GridLayoutManager manager = (GridLayoutManager) mRecyclerView.getLayoutManager();
        manager.setSpanCount(columns);
        mColumn = columns;
    }

    /**
     * 获取列的个数
     *
     * @return
     */
    public int getColumns() {
        return mColumn;
    }

    /**
     * 添加分隔条
     *
     * @param itemDecoration
     */
    public void setDivider(RecyclerView.ItemDecoration itemDecoration) {
        mRecyclerView.addItemDecoration(itemDecoration);
    }
}
