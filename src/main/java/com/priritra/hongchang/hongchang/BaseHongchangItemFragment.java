/*
 * Loads pages of GoddessItem into a two-column grid through requestGoddnessListData, with the list
 * type supplied by a subclass through getRequestType. The first load is posted through mHandler
 * and waits up to WAIT_MY_LOCATION_TIMEOUT for a location from onMyLocationReceived. If a location
 * arrives first, it cancels the wait and requests at once. Load more appends after the last user
 * id, while reloads and pull to refresh replace the list. Both request codes share one success
 * path and one failure path, and each path stops the load indicators.
 */
package com.priritra.hongchang.hongchang;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;

import com.calvano.lib.ui.BasicRecyclerView;
import com.calvano.lib.util.JsonUtil;
import com.calvano.lib.util.ToastUtil;
import com.priritra.hongchang.BaseFragment;
import com.priritra.hongchang.R;
import com.priritra.hongchang.entity.GoddessItem;
import com.priritra.hongchang.entity.SelectLocation;
import com.priritra.hongchang.net.HCRequester;

import java.util.List;

public abstract class BaseHongchangItemFragment extends BaseFragment implements View.OnClickListener, BasicRecyclerView.LoadDataListener, TabHongchangFragment.OnMyLocationReceivedListener {

    /**
     * Milliseconds the first request waits for a location before it goes ahead without one.
     */
    private static final int WAIT_MY_LOCATION_TIMEOUT = 3000;

    public static final int TYPE_HOT = 1;
    public static final int TYPE_ATTENTION = 2;
    public static final int TYPE_LATEST = 3;
    public static final int TYPE_AD = 4;

    /**
     * Request codes: a reload replaces the list in updateListData, while a plain request appends
     * to it.
     */
    private static final int REQUEST_DATA_LIST = 1;
    private static final int REQUEST_RELOAD_DATA_LIST = 2;

    private static final int WHAT_REQUEST_DATA_LIST = 1001;


    /**
     * Null until onMyLocationReceived first runs; passed as it stands to every list request.
     */
    private SelectLocation mMyLocation;
    protected HCRequester mHCRequester;

    private View mEmptyView;
    protected BasicRecyclerView mListView;
    protected GoddessBaseDataAdapter mListAdapter;

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (mHCRequester == null) {
            mHCRequester = new HCRequester(getContext(), this);
        }
        mEmptyView = getView().findViewById(R.id.empty_view);
        mListView = (BasicRecyclerView) getView().findViewById(R.id.listview);
        // A rebuilt view gets its own adapter, as the adapter is bound to the list view it was made for.
        if (mListAdapter == null || mListView.getAdapter() == null) {
            mListAdapter = new GoddessBaseDataAdapter(getContext(), mListView);
            mListAdapter.setOrientation(LinearLayoutManager.VERTICAL);
            mListAdapter.setEmptyView(mEmptyView);
            mListAdapter.setColumns(2);
            mListAdapter.setCanLoadMore(true);
            mListAdapter.setCanRefresh(true);
            mListAdapter.addLoadDataListener(this);
            mListAdapter.setOnItemClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    GoddessDetailActivity.start(getContext(), ((GoddessItem) v.getTag()).getUserId());
                }
            });
            mListView.setAdapter(mListAdapter);
        }
        // An empty list starts its first load, at once if a location is known and otherwise after
        // the 3000 ms wait.
        if (mListAdapter.getDataItemCount() == 0) {
            showProgressDialog();
            mHandler.sendEmptyMessageDelayed(WHAT_REQUEST_DATA_LIST, mMyLocation == null ? WAIT_MY_LOCATION_TIMEOUT : 0);
        }
    }

    @Override
    public void onDestroyView() {
        // Drops the pending delayed request so it cannot fire after the view is gone.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }

    @Override
    public void onLoadMore(BasicRecyclerView parentView) {
        requestGoddnessData(GoddessItem.SEX_ALL, false, false);
    }

    @Override
    public void onRefresh(BasicRecyclerView parentView) {
        // Both reload and refresh are true here: no progress dialog shows, since the pull
        // indicator does, and no cursor is sent.
        requestGoddnessData(GoddessItem.SEX_ALL, true, true);
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            checkNeedRequestData();
        }
    }

    /**
     * Called when the fragment is shown again; only an empty list is reloaded.
     */
    public void checkNeedRequestData() {
        if (mListAdapter != null && mListAdapter.getDataItemCount() == 0) {
            requestGoddnessData(GoddessItem.SEX_ALL, true, false);
        }
    }

    protected void requestGoddnessData(int sex, boolean reload, boolean refresh) {
        String lastId = null;
        // Traced by flags: refresh skips both the dialog and the cursor, and reload alone shows
        // the dialog with a null cursor. With neither flag, an empty list behaves like a reload,
        // while a list of 10 rows sends the user id at index 9.
        if (!refresh) {
            if (reload || mListAdapter.getDataItemCount() == 0) {
                showProgressDialog();
            } else {
                GoddessItem goddessItem = mListAdapter.getDataList().get(mListAdapter.getDataItemCount() - 1);
                lastId = goddessItem.getUserId();
            }
        }
        mHCRequester.requestGoddnessListData(getRequestType(), sex, null, lastId, mMyLocation, reload ? REQUEST_RELOAD_DATA_LIST : REQUEST_DATA_LIST);
    }

    protected abstract int getRequestType();

    protected void updateListData(List<GoddessItem> dataList, boolean reload) {
        // An empty list is replaced rather than appended to, which covers a first page that
        // arrives as a plain request.
        if (reload || mListAdapter.getDataItemCount() == 0) {
            mListAdapter.setDataList(dataList);
        } else {
            mListAdapter.addDataList(mListAdapter.getDataItemCount(), dataList);
        }
    }

    @Override
    public void onRequestSuccess(int requestCode, int responseCode, String responseData) {
        if (responseCode == 1) {
            switch (requestCode) {
                case REQUEST_DATA_LIST:
                case REQUEST_RELOAD_DATA_LIST:
                    // List responses carry their rows in the "data" field.
                    List<GoddessItem> dataList = JsonUtil.parseObjectList(responseData, "data", GoddessItem.class);
                    mListAdapter.stopLoadMore();
                    mListAdapter.stopRefresh();
                    updateListData(dataList, requestCode == REQUEST_RELOAD_DATA_LIST);
                    dismissProgressDialog();
                    break;
            }
        } else {
            onRequestFailure(requestCode, null);
        }
    }

    @Override
    public void onRequestFailure(int requestCode, Throwable throwable) {
        switch (requestCode) {
            case REQUEST_DATA_LIST:
            case REQUEST_RELOAD_DATA_LIST:
                dismissProgressDialog();
                mListAdapter.stopLoadMore();
                mListAdapter.stopRefresh();
                ToastUtil.showShortToast(getContext(), "数据加载失败");
                break;
        }
    }

    @Override
    public void onMyLocationReceived(SelectLocation myLocation) {
        // Only the first location triggers a request, cancelling the delayed one; later locations
        // are just kept for future requests.
        if (mMyLocation == null) {
            mMyLocation = myLocation;
            mHandler.removeCallbacksAndMessages(null);
            mHandler.sendEmptyMessage(WHAT_REQUEST_DATA_LIST);
        } else {
            mMyLocation = myLocation;
        }
    }

    /**
     * Created on the thread that builds the fragment, so messages posted here are handled on that
     * thread's looper.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case WHAT_REQUEST_DATA_LIST:
                    requestGoddnessData(GoddessItem.SEX_ALL, true, false);
                    break;
            }
        }
    };

}
