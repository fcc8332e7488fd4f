/*
 * Lists reward entries for a given user, page by page, each with a reward count; in the user's own
 * view, each entry can be followed or unfollowed. onCreate reads the user id, decides whether this
 * is the self view, and starts the first page. HCRequester answers through onRequestSuccess and
 * onRequestFailure, which tell requests apart by the TYPE_ codes. fillData builds the adapter on
 * the first list response, so mListAdapter stays null until then. A follow toggle updates its row
 * in place and posts the attention-changed action; in the self view, that action also triggers a
 * full refresh.
 */
package com.priritra.hongchang.hongchang;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.calvano.lib.ui.BasicRecyclerView;
import com.calvano.lib.ui.BasicRecyclerViewHolder;
import com.calvano.lib.util.JsonUtil;
import com.calvano.lib.util.ToastUtil;
import com.priritra.hongchang.BaseActivity;
import com.priritra.hongchang.BaseRecyclerViewAdapter;
import com.priritra.hongchang.R;
import com.priritra.hongchang.entity.GoddessItem;
import com.priritra.hongchang.entity.StatusRewardItem;
import com.priritra.hongchang.net.HCRequester;

import java.util.List;

public class RewardListActivity extends BaseActivity implements BasicRecyclerView.LoadDataListener,
        View.OnClickListener {

    /**
     * Request codes are passed to HCRequester and handed back in the callbacks; the two list codes
     * share parsing but choose between append and replace.
     */
    private static final int TYPE_ATTENTION = 1;
    private static final int TYPE_DATA_LIST = 2;
    private static final int TYPE_REFRESH_DATA_LIST = 3;

    private static final String EXTRA_STATUS_ID = "EXTRA_STATUS_ID";

    private BasicRecyclerView mListView;
    private HCRequester mHCRequester;
    private BaseRecyclerViewAdapter<StatusRewardItem> mListAdapter;
    /**
     * Row index of the follow request in flight, read when its TYPE_ATTENTION response arrives;
     * each new follow tap overwrites it.
     */
    private int mAttentionOperateGoddnessIndex;
    private String mUserId;
    /**
     * True when the viewed user id equals the decrypted own app id; it gates the follow buttons
     * and the broadcast-driven refresh.
     */
    private boolean mIsSelfView;

    private BroadcastReceiver mAttentionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Outside the self view the broadcast is ignored; in the self view the list is
            // reloaded from the top.
            if ("com.priritra.hongchang.ACTION_ATTENTION_CHANGED".equals(intent.getAction()) && mIsSelfView) {
                showProgressDialog();
                requestData(true);
            }
        }
    };

    /**
     * The user id travels under the EXTRA_STATUS_ID key.
     */
    public static void start(Context context, String userId) {
        Intent i = new Intent(context, RewardListActivity.class);
        i.putExtra(EXTRA_STATUS_ID, userId);
        context.startActivity(i);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle("打赏");
        mUserId = getIntent().getStringExtra(EXTRA_STATUS_ID);
        // Without a user id there is nothing to load, so the activity closes before the requester
        // or the receiver is set up.
        if (TextUtils.isEmpty(mUserId)) {
            finish();
            return;
        }

        mIsSelfView = mUserId.equals(getSelfDecryptAppId());

        mHCRequester = new HCRequester(this, this);

        mListView = (BasicRecyclerView) findViewById(R.id.list);
        LocalBroadcastManager.getInstance(this).registerReceiver(mAttentionReceiver,
                new IntentFilter("com.priritra.hongchang.ACTION_ATTENTION_CHANGED"));
        showProgressDialog();
        requestData(false);
    }

    /**
     * Paging cursor: a next-page load sends the user id of the last loaded row, e.g. with rows A,
     * B, C it sends C's id. A refresh, or a load with no rows yet, sends null to start from the
     * top.
     */
    private void requestData(boolean isRefresh) {
        String lastItemId = null;
        if (!isRefresh) {
            if (mListAdapter != null && mListAdapter.getDataList().size() > 0) {
                lastItemId = mListAdapter.getDataList().get(mListAdapter.getDataItemCount() - 1).getUserid();
            }
        }

        // The request code later decides in fillData whether this page replaces the list or
        // extends it.
        mHCRequester.requestStatusRewardList(mUserId, lastItemId,
                isRefresh ? TYPE_REFRESH_DATA_LIST : TYPE_DATA_LIST);
    }

    @Override
    protected int getContentViewId() {
        return R.layout.activity_attention_list;
    }

    @Override
    public void onRefresh(BasicRecyclerView parentView) {

    }

    @Override
    public void onLoadMore(BasicRecyclerView parentView) {
        // Called by the adapter's load-more, enabled with setCanLoadMore(true), to fetch the page
        // after the last row.
        requestData(false);
    }

    @Override
    public void onClick(View v) {
        // Row clicks arrive here through setOnItemClickListener; the tag holds the row's user id,
        // set in onViewBindData.
        switch (v.getId()) {
            case R.id.search_result_item:
                GoddessDetailActivity.start(this, v.getTag().toString());
                break;

        }
    }

    @Override
    public void onRequestSuccess(int requestCode, int responseCode, String responseData) {
        dismissProgressDialog();
        // Only responseCode 1 counts as success; any other code goes through the failure path with
        // a null throwable.
        if (responseCode == 1) {
            List<StatusRewardItem> list;
            switch (requestCode) {
                case TYPE_ATTENTION:
                    // The bounds check covers a list whose size changed between the tap and the
                    // response.
                    if (mAttentionOperateGoddnessIndex >= 0 &&
                            mAttentionOperateGoddnessIndex < mListAdapter.getDataList().size()) {
                        StatusRewardItem item = mListAdapter.getDataList().get(mAttentionOperateGoddnessIndex);
                        // Flips the local flag without reloading: 1, which shows the has-attention
                        // view, becomes 2, and any other value becomes 1.
                        item.setIsfocus(item.getIsfocus() == 1 ? 2 : 1);
                        mListAdapter.notifyItemChanged(mAttentionOperateGoddnessIndex);
                    }
                    sendLocalBroadcast("com.priritra.hongchang.ACTION_ATTENTION_CHANGED");
                    // RESULT_OK tells a caller that started this screen for a result that follow
                    // states changed.
                    setResult(RESULT_OK);
                    break;

                case TYPE_DATA_LIST:
                case TYPE_REFRESH_DATA_LIST:
                    if (mListAdapter != null) {
                        // Ends the adapter's loading state before rows are added, for both page
                        // loads and refreshes; on the first response the adapter does not exist
                        // yet.
                        mListAdapter.stopLoadMore();
                    }
                    // Rows come from the "rewarddata" array of the response.
                    list = JsonUtil.parseObjectList(responseData, "rewarddata", StatusRewardItem.class);
                    fillData(list, requestCode == TYPE_REFRESH_DATA_LIST);
                    break;
            }
        } else {
            onRequestFailure(requestCode, null);
        }
    }

    @Override
    public void onRequestFailure(int requestCode, Throwable e) {
        dismissProgressDialog();
        // A failed first or next page shows a toast and closes the activity; a failed
        // TYPE_REFRESH_DATA_LIST matches no case and only hides the dialog.
        switch (requestCode) {
            case TYPE_ATTENTION:
                ToastUtil.showShortToast(this, "操作失败");
                break;

            case TYPE_DATA_LIST:
                if (mListAdapter != null) {
                    mListAdapter.stopLoadMore();
                }
                ToastUtil.showShortToast(this, "数据加载失败");
                finish();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mAttentionReceiver);

        // mHCRequester is null when onCreate finished early for a missing user id; otherwise any
        // requests still pending are cancelled.
        if (mHCRequester != null) {
            mHCRequester.cancelAll();
        }

        super.onDestroy();
    }

    /**
     * On first use, builds the adapter with its binding, empty view, load-more and click wiring.
     * Each call then either replaces the data (refresh) or appends the page after the current
     * rows.
     */
    private void fillData(List<StatusRewardItem> list, boolean isRefresh) {
        if (mListAdapter == null) {
            mListAdapter = new BaseRecyclerViewAdapter<StatusRewardItem>(this, mListView, R.layout.status_reward_item) {
                @Override
                public void onViewBindData(BasicRecyclerViewHolder holder, StatusRewardItem data, final int position) {
                    holder.itemView.setTag(data.getUserid());
                    holder.setFrescoImage(R.id.header, data.getHeaderurl());
                    holder.setVisible(R.id.verify_icon, data.getIsauth() == 1);
                    TextView usernameView = (TextView) holder.getView(R.id.name);
                    usernameView.setText(data.getUsername());
                    // 0 means no right-hand icon; it is used for any sex other than SEX_MALE and
                    // SEX_FEMALE, and it also clears an icon left on a recycled row.
                    int drawableId = 0;
                    switch (data.getSex()) {
                        case GoddessItem.SEX_MALE:
                            drawableId = R.mipmap.small_godman;
                            break;

                        case GoddessItem.SEX_FEMALE:
                            drawableId = R.mipmap.small_goddness;
                            break;
                    }
                    usernameView.setCompoundDrawablesWithIntrinsicBounds(0, 0, drawableId, 0);
                    holder.setText(R.id.reward_count, String.valueOf(data.getRewardnum()));

                    View hasAttentionView = holder.getView(R.id.has_attention);
                    View attentionView = holder.getView(R.id.attention);
                    // Exactly one of the two buttons is visible, chosen by isfocus == 1. Both
                    // share one listener, which reads the item from the clicked view's tag and
                    // uses the row position captured at bind time.
                    if (mIsSelfView) {
                        hasAttentionView.setVisibility(data.getIsfocus() == 1 ? View.VISIBLE : View.GONE);
                        hasAttentionView.setTag(data);
                        attentionView.setVisibility(data.getIsfocus() != 1 ? View.VISIBLE : View.GONE);
                        attentionView.setTag(data);
                        View.OnClickListener listener = new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                attentionGoddness((StatusRewardItem) view.getTag(), position);
                            }
                        };
                        attentionView.setOnClickListener(listener);
                        hasAttentionView.setOnClickListener(listener);
                    } else {
                        // INVISIBLE rather than GONE keeps the buttons' space, so rows keep the
                        // same layout as in the self view.
                        hasAttentionView.setVisibility(View.INVISIBLE);
                        attentionView.setVisibility(View.INVISIBLE);
                    }
                }
            };
            mListAdapter.setEmptyView(findViewById(R.id.empty_view));
            mListAdapter.setCanLoadMore(true);
            mListAdapter.addLoadDataListener(this);
            mListAdapter.setOnItemClickListener(this);
            mListView.setAdapter(mListAdapter);
        }

        if (isRefresh) {
            mListAdapter.setDataList(list);
        } else {
            mListAdapter.addDataList(mListAdapter.getDataItemCount(), list);
        }
    }

    /**
     * The request asks for the opposite of the current state: isfocus 1 sends false, and any other
     * value sends true.
     */
    private void attentionGoddness(StatusRewardItem item, int index) {
        showProgressDialog();
        mAttentionOperateGoddnessIndex = index;
        mHCRequester.attentionGoddness(item.getUserid(), item.getIsfocus() != 1, TYPE_ATTENTION);
    }
}
