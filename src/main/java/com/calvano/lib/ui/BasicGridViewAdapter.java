/*
 * GridView adapter that inflates the item layout once for each recycled cell, wraps the view in a
 * BasicGridViewHolder kept as the view's tag, and passes each holder with its data item to the
 * subclass's onViewBindData. A null data list shows no cells, and setData swaps the list and
 * redraws. Click and long-click listeners are shared by all cells and attached on each bind.
 */
package com.calvano.lib.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;

import java.util.List;

public abstract class BasicGridViewAdapter<T> extends BaseAdapter {
    protected Context mContext;

    private GridView mGridView;

    private List<T> mDataList;

    private int mItemLayoutId;

    public BasicGridViewAdapter(Context context, GridView gridView, int itemLayoutId) {
        this(context, gridView, itemLayoutId, null);
    }

    public BasicGridViewAdapter(Context context, GridView gridView, int itemLayoutId, List<T> dataList) {
        this.mContext = context;
        this.mGridView = gridView;
        this.mItemLayoutId = itemLayoutId;

        this.mDataList = dataList;
    }

    /**
     * Stores the given list reference. Later changes to that list appear only after another
     * setData or notifyDataSetChanged.
     */
    public void setData(List<T> dataList) {
        this.mDataList = dataList;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mDataList == null? 0 : mDataList.size();
    }

    @Override
    public Object getItem(int position) {
        return mDataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is used as the id, so ids do not stay with items when the data changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        BasicGridViewHolder holder;
        // A null convertView means no view is available to recycle, so a new view and holder are
        // made and the holder is stored in the tag. Otherwise the holder is read back from the
        // tag, so nothing else may overwrite the tag on item views.
        if (convertView == null) {
            convertView = View.inflate(mContext, mItemLayoutId, null);
            holder = onCreateViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (BasicGridViewHolder) convertView.getTag();
        }
        onBindViewHolder(holder, position);
        return convertView;
    }

    private BasicGridViewHolder onCreateViewHolder(View parent) {
        return new BasicGridViewHolder(parent);
    }

    private void onBindViewHolder(BasicGridViewHolder holder, int position) {
        // Listeners are set only when non-null, so a null listener leaves whatever a reused view
        // already had.
        if (mItemClickListener != null) holder.itemView.setOnClickListener(mItemClickListener);
        if (mItemLongClickListener != null) holder.itemView.setOnLongClickListener(mItemLongClickListener);
        onViewBindData(holder, mDataList.get(position), position);
    }

    public abstract void onViewBindData(BasicGridViewHolder holder, T item, int position);

    /**
     * Read on every bind. One listener object serves all cells, so it must tell cells apart by the
     * clicked view.
     */
    public View.OnClickListener mItemClickListener;
    public void setOnItemClickListener(View.OnClickListener onClickListener) {
        this.mItemClickListener = onClickListener;
    }

    public View.OnLongClickListener mItemLongClickListener;
    public void setOnItemLongClickListener(View.OnLongClickListener onLongClickListener) {
        this.mItemLongClickListener = onLongClickListener;
    }
}
