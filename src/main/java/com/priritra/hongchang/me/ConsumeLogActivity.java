/*
 * Shows a paged list of bill records fetched through MeRequester, filtered by a category chosen
 * from a toolbar popup menu. onCreate wires the adapter and requester, then loads the first page.
 * After that, onLoadMore and onMenuItemClick both go through requestData, which picks a time
 * cursor and a request code. The requester answers in onRequestSuccess or onRequestFailure; on
 * success the "recorddata" array is parsed and handed to fillData. The request code that travels
 * with each call is what tells fillData whether to replace the list or append to it. mFilterType
 * is shared state read by every request, so a new filter takes effect on the next call.
 */
package com.priritra.hongchang.me;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.PopupMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.calvano.lib.ui.BasicRecyclerView;
import com.calvano.lib.ui.BasicRecyclerViewHolder;
import com.calvano.lib.util.JsonUtil;
import com.calvano.lib.util.ToastUtil;
import com.priritra.hongchang.BaseActivity;
import com.priritra.hongchang.BaseRecyclerViewAdapter;
import com.priritra.hongchang.R;
import com.priritra.hongchang.common.RechargeActivity;
import com.priritra.hongchang.entity.ConsumeLogItem;
import com.priritra.hongchang.net.MeRequester;

import java.util.List;

public class ConsumeLogActivity extends BaseActivity implements View.OnClickListener,
        PopupMenu.OnMenuItemClickListener, BasicRecyclerView.LoadDataListener {

    /**
     * Request codes passed to the requester and echoed back in the callbacks.
     * REQUEST_RELOAD_DATA_LIST makes fillData replace the list; REQUEST_DATA_LIST makes it append,
     * unless the list is empty.
     */
    private static final int REQUEST_DATA_LIST = 1;
    private static final int REQUEST_RELOAD_DATA_LIST = 2;

    private MeRequester mMeRequester;
    private ConsumeLogAdapter mListAdapter;
    private TextView mRightActionView;
    /**
     * Sent unchanged as the filter argument of every list request, and only onMenuItemClick
     * changes it.
     */
    private int mFilterType = 1; // 1-全部 2-红券充值 3-红券提现 4-打赏收入 5-打赏支出 6-约见收入 7-约见支出 8-聚会收入 9-聚会支出

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("账单");
        mToolbar.setRightActionView("红券中心", this);
        createTopPopupMenu(R.menu.consume_type, this);
        mRightActionView = findViewById(R.id.consume_type);
        BasicRecyclerView listView = findViewById(R.id.list);
        mListAdapter = new ConsumeLogAdapter(this, listView);
        // With load-more enabled, the adapter's load callbacks reach this activity through the
        // listener added next. Each load must be closed with stopLoadMore, which both request
        // callbacks do.
        mListAdapter.setCanLoadMore(true);
        mListAdapter.addLoadDataListener(this);
        mListAdapter.setEmptyView(findViewById(R.id.empty_view));
        listView.setAdapter(mListAdapter);
        mMeRequester = new MeRequester(this, this);
        // The dialog is dismissed at the start of both onRequestSuccess and onRequestFailure, so
        // every request path ends it.
        showProgressDialog();
        requestData(true);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return the new intent. The list is then reloaded
        // from the start with the current filter.
        setIntent(intent);
        showProgressDialog();
        requestData(true);
    }

    @Override
    protected int getContentViewId() {
        return R.layout.activity_consume_log;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // The chosen item's title becomes the filter label. An item id not matched below keeps the
        // previous mFilterType but still triggers a reload.
        mRightActionView.setText(item.getTitle());
        switch (item.getItemId()) {
            case R.id.all:
                mFilterType = 1;
                break;
            case R.id.hq_recharge:
                mFilterType = 2;
                break;
            case R.id.hq_withdraw:
                mFilterType = 3;
                break;
            case R.id.reward_income:
                mFilterType = 4;
                break;
            case R.id.reward_out:
                mFilterType = 5;
                break;
            case R.id.meet_income:
                mFilterType = 6;
                break;
            case R.id.meet_out:
                mFilterType = 7;
                break;
            case R.id.party_income:
                mFilterType = 8;
                break;
            case R.id.party_out:
                mFilterType = 9;
                break;
        }
        // A reload sends time 0, so the result replaces the records of the old filter instead of
        // being appended to them.
        requestData(true);
        return true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.consume_type:
                if (mToolbar.isPopupMenuShowing()) {
                    mToolbar.hidePopupMenu();
                } else {
                    mToolbar.showPopupMenu();
                }
                break;
            case R.id.right_action:
                startActivity(RechargeActivity.class);
                break;
        }
    }

    @Override
    public void onRefresh(BasicRecyclerView parentView) {

    }

    @Override
    public void onLoadMore(BasicRecyclerView parentView) {
        requestData(false);
    }

    /**
     * Builds the paging cursor. For a reload, or while nothing is loaded, time stays 0. Otherwise
     * it is the optime of the last loaded record; for example, with 20 records loaded, item 19's
     * optime is sent, so the next page is requested relative to the last record shown.
     */
    private void requestData(boolean reload) {
        long time = 0;
        if (!reload && mListAdapter.getDataItemCount() > 0) {
            time = mListAdapter.getDataList().get(mListAdapter.getDataItemCount() - 1).getOptime();
        }
        mMeRequester.requestConsumeLogList(mFilterType, time, reload ? REQUEST_RELOAD_DATA_LIST : REQUEST_DATA_LIST);
    }

    /**
     * A reload or an empty list replaces the adapter data. Otherwise the new page is inserted at
     * the current end; for example, with 20 items loaded it goes in at position 20.
     */
    private void fillData(List<ConsumeLogItem> dataList, boolean reload) {
        if (reload || mListAdapter.getDataItemCount() <= 0) {
            mListAdapter.setDataList(dataList);
        } else {
            mListAdapter.addDataList(mListAdapter.getDataItemCount(), dataList);
        }
    }

    @Override
    public void onRequestFailure(int requestCode, Throwable throwable) {
        // Also reached from onRequestSuccess with a null throwable when the response code is not
        // 1, so transport errors and rejected responses show the same toast.
        dismissProgressDialog();
        switch (requestCode) {
            case REQUEST_DATA_LIST:
            case REQUEST_RELOAD_DATA_LIST:
                mListAdapter.stopLoadMore();
                ToastUtil.showShortToast(this, "获取账单信息失败");
                break;
        }
    }

    @Override
    public void onRequestSuccess(int requestCode, int responseCode, String responseData) {
        dismissProgressDialog();
        // Only response code 1 counts as success; any other code goes through the failure path.
        if (responseCode == 1) {
            switch (requestCode) {
                case REQUEST_DATA_LIST:
                case REQUEST_RELOAD_DATA_LIST:
                    // Load-more is stopped before parsing, so the adapter's loading state ends
                    // whatever the page contains.
                    mListAdapter.stopLoadMore();
                    List<ConsumeLogItem> dataList = JsonUtil.parseObjectList(responseData,
                            "recorddata", ConsumeLogItem.class);
                    fillData(dataList, requestCode == REQUEST_RELOAD_DATA_LIST);
                    break;
            }
        } else {
            onRequestFailure(requestCode, null);
        }
    }

    /**
     * Binds one bill record per row. The record's optype decides the icon, the sign, the label and
     * which amount field is shown.
     */
    private static class ConsumeLogAdapter extends BaseRecyclerViewAdapter<ConsumeLogItem> {

        public ConsumeLogAdapter(Context context, BasicRecyclerView listView) {
            super(context, listView, R.layout.consume_log_child_item);
        }

        @Override
        public void onViewBindData(BasicRecyclerViewHolder holder, ConsumeLogItem data, int position) {
            // These defaults stay for any optype not listed below: icon 0, a "-" sign, the archnum
            // amount with the 红券 unit, and a null label.
            boolean income = false; // 是否是收入
            int typeIcon = 0;
            boolean useHongquan = true;
            String moneyType = null;
            // Cases 1 and 2 are the only ones that clear useHongquan, so only they show the money
            // field in 人民币; all other types show archnum in 红券.
            switch (data.getOptype()) {
                case 1:
                    income = true;
                    typeIcon = R.mipmap.hongquan;
                    moneyType = "红券购买";
                    useHongquan = false;
                    break;
                case 2:
                    typeIcon = R.mipmap.hongquan;
                    moneyType = "红券兑换";
                    useHongquan = false;
                    break;
                case 3:
                    income = true;
                    typeIcon = R.mipmap.dashang;
                    moneyType = "打赏收入";
                    break;
                case 4:
                    typeIcon = R.mipmap.dashang;
                    moneyType = "打赏支出";
                    break;
                case 5:
                    income = true;
                    typeIcon = R.mipmap.yuejian;
                    moneyType = "约见收入";
                    break;
                case 6:
                    typeIcon = R.mipmap.yuejian;
                    moneyType = "约见支出";
                    break;
                case 7:
                    income = true;
                    typeIcon = R.mipmap.juhui;
                    moneyType = "聚会收入";
                    break;
                case 8:
                    typeIcon = R.mipmap.juhui;
                    moneyType = "聚会支出";
                    break;
            }
            holder.setText(R.id.week, data.getOptimeWeek());
            holder.setText(R.id.time, data.getOptimeMonth());
            holder.setImage(R.id.type, typeIcon);
            // Example: optype 3 with archnum 50 shows "+50红券", and optype 2 with money 100 shows
            // "-100人民币".
            holder.setText(R.id.money, (income ? "+" : "-") +
                    (useHongquan ? data.getArchnum() : data.getMoney()) + (useHongquan ? "红券" : "人民币"));
            holder.setText(R.id.money_type, moneyType);
        }
    }

}
