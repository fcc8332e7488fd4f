/*
 * Passes both constructors straight to BasicRecyclerViewAdapter, one starting without data and one
 * with an initial list, so the app's adapters share one base type.
 */
package com.priritra.hongchang;

import android.content.Context;

import com.calvano.lib.ui.BasicRecyclerView;
import com.calvano.lib.ui.BasicRecyclerViewAdapter;

import java.util.List;

/**
 * 应用内列表适配器的基类
 */
public abstract class BaseRecyclerViewAdapter<T> extends BasicRecyclerViewAdapter<T> {

    public BaseRecyclerViewAdapter(Context context, BasicRecyclerView recyclerView, int itemLayoutId) {
        super(context, recyclerView, itemLayoutId);
    }

    public BaseRecyclerViewAdapter(Context context, BasicRecyclerView recyclerView, int itemLayoutId, List<T> dataList) {
        super(context, recyclerView, itemLayoutId, dataList);
    }
}
