/*
 * Shows a paged list of users tied to the id passed in EXTRA_USER_ID, fetched through
 * requestAttentionFansBlackList with the check type from getCheckType, and lets the viewer follow
 * or unfollow each entry. Pages are appended using the last loaded user id as a cursor, and the
 * adapter is built lazily when the first page arrives. On the signed-in user's own list, a follow
 * change is broadcast locally and the receiver reloads the whole list. On other lists, the tapped
 * row is patched in place using mAttentionOperateGoddnessIndex. Subclasses adjust behaviour
 * through needAttentionView, needRemoveAfterCancelAttention and getCheckType.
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
import com.calvano.lib.util.DensityUtil;
import com.calvano.lib.util.JsonUtil;
import com.calvano.lib.util.ToastUtil;
import com.priritra.hongchang.BaseActivity;
import com.priritra.hongchang.BaseRecyclerViewAdapter;
import com.priritra.hongchang.R;
import com.priritra.hongchang.common.HCDraweeView;
import com.priritra.hongchang.entity.GoddessItem;
import com.priritra.hongchang.net.HCRequester;

import java.util.List;

public class AttentionListActivity extends BaseActivity implements BasicRecyclerView.LoadDataListener, View.OnClickListener {

    public static final String EXTRA_USER_ID = "EXTRA_USER_ID";

    /**
     * Request code for a follow or unfollow call; its response either patches a row or triggers a
     * reload.
     */
    private static final int TYPE_ATTENTION = 1;

    /**
     * Request codes that tell apart a page to append from a reload that replaces every row.
     */
    private static final int TYPE_DATA_LIST = 2;
    private static final int TYPE_REFRESH_DATA_LIST = 3;

    protected String mUserId;
    /**
     * True when the shown list belongs to the signed-in user; decided once in onCreate.
     */
    protected boolean mIsSelfView;

    protected BasicRecyclerView mListView;
    protected BaseRecyclerViewAdapter<GoddessItem> mListAdapter;

    protected HCRequester mHCRequester;

    /**
     * Adapter position of the row whose follow state is changing, stored before the request so the
     * response can find that row.
     */
    private int mAttentionOperateGoddnessIndex;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("关注");

        mUserId = getIntent().getStringExtra(EXTRA_USER_ID);
        // Without a user id nothing can be requested, so the screen closes at once.
        if (TextUtils.isEmpty(mUserId)) {
            finish();
        } else {
            mIsSelfView = mUserId.equals(getSelfDecryptAppId());
            mHCRequester = new HCRequester(this, this);
            mListView = (BasicRecyclerView) findViewById(R.id.list);
            // Paired with the unregister call in onDestroy.
            LocalBroadcastManager.getInstance(this).registerReceiver(mAttentionReceiver, new IntentFilter("com.priritra.hongchang.ACTION_ATTENTION_CHANGED"));
            showProgressDialog();
            requestData(false);
        }
    }

    private void requestData(boolean refresh) {
        String lastId = null;
        // Cursor paging: the next page is asked for with the user id of the last loaded row, while
        // a refresh or an empty list sends null to start from the top. For example, with 20 rows
        // loaded the cursor is the user id at index 19.
        if (!refresh && mListAdapter != null && mListAdapter.getDataList().size() > 0) {
            lastId = mListAdapter.getDataList().get(mListAdapter.getDataItemCount() - 1).getUserId();
        }
        mHCRequester.requestAttentionFansBlackList(getCheckType(), mUserId, lastId, refresh ? TYPE_REFRESH_DATA_LIST : TYPE_DATA_LIST);
    }

    protected boolean needAttentionView() {
        return true;
    }

    /**
     * By default, unfollowed rows drop out only on the user's own list; FansListActivity overrides
     * this to false.
     */
    protected boolean needRemoveAfterCancelAttention() {
        return mIsSelfView;
    }

    /**
     * Passed as the first argument of requestAttentionFansBlackList; FansListActivity returns 2
     * instead.
     */
    protected int getCheckType() {
        return 1;
    }

    @Override
    protected int getContentViewId() {
        return R.layout.activity_attention_list;
    }

    /**
     * Does nothing; this screen reloads through the attention broadcast rather than pull to
     * refresh.
     */
    @Override
    public void onRefresh(BasicRecyclerView parentView) {

    }

    @Override
    public void onLoadMore(BasicRecyclerView parentView) {
        requestData(false);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.search_result_item:
                // The item view's plain tag holds the user id, set in onViewBindData.
                GoddessDetailActivity.start(this, v.getTag().toString());
                break;
        }
    }

    @Override
    public void onRequestSuccess(int requestCode, int responseCode, String responseData) {
        if (responseCode == 1) {
            switch (requestCode) {
                case TYPE_ATTENTION:
                    // On the user's own list the row is not patched here. The broadcast below
                    // reaches mAttentionReceiver, which reloads the list, and that reload's
                    // response closes the progress dialog.
                    if (!mIsSelfView) {
                        dismissProgressDialog();
                        // The bounds check guards against the list having shrunk between the tap
                        // and the response.
                        if (mAttentionOperateGoddnessIndex >= 0 && mAttentionOperateGoddnessIndex < mListAdapter.getDataList().size()) {
                            // Inside this branch mIsSelfView is false, so the default hook returns
                            // false and the row is toggled; only an override can remove it.
                            if (needRemoveAfterCancelAttention()) {
                                mListAdapter.removeData(mAttentionOperateGoddnessIndex);
                            } else {
                                GoddessItem goddessItem = mListAdapter.getDataList().get(mAttentionOperateGoddnessIndex);
                                goddessItem.setIsFocus(goddessItem.getIsFocus() ? GoddessItem.NOT_ATTENTION : GoddessItem.ATTENTIONED);
                                mListAdapter.notifyItemChanged(mAttentionOperateGoddnessIndex);
                            }
                        }
                    }

                    sendLocalBroadcast("com.priritra.hongchang.ACTION_ATTENTION_CHANGED");
                    // Lets a caller that started this screen for a result know that follow state
                    // changed.
                    setResult(RESULT_OK);
                    break;
                case TYPE_DATA_LIST:
                case TYPE_REFRESH_DATA_LIST:
                    dismissProgressDialog();
                    if (mListAdapter != null) {
                        mListAdapter.stopLoadMore();
                    }
                    // A list response carries its rows in the "listdata" field.
                    List<GoddessItem> dataList = JsonUtil.parseObjectList(responseData, "listdata", GoddessItem.class);
                    fillData(dataList, requestCode == TYPE_REFRESH_DATA_LIST);
                    break;
            }
        } else {
            // Any response code other than 1 goes through the failure path.
            onRequestFailure(requestCode, null);
        }
    }

    @Override
    public void onRequestFailure(int requestCode, Throwable throwable) {
        dismissProgressDialog();
        switch (requestCode) {
            case TYPE_ATTENTION:
                ToastUtil.showShortToast(this, "操作失败");
                break;
            // A failed page load, including a load-more, shows a toast and closes the screen; a
            // failed refresh only has its dialog dismissed.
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
        // mHCRequester is still null when onCreate finished early for a missing user id.
        if (mHCRequester != null) {
            // Drops pending requests so that no callback reaches the destroyed activity.
            mHCRequester.cancelAll();
        }
        super.onDestroy();
    }

    private BroadcastReceiver mAttentionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.priritra.hongchang.ACTION_ATTENTION_CHANGED".equals(intent.getAction())) {
                // Only the user's own list reloads here; other lists patch their rows in
                // onRequestSuccess.
                if (mIsSelfView) {
                    showProgressDialog();
                    requestData(true);
                }
            }
        }
    };

    protected void createListAdapter() {
        // 42dp converted to pixels, used as both sides of the square avatar load.
        final int width = DensityUtil.dip2px(this, 42);
        mListAdapter = new BaseRecyclerViewAdapter<GoddessItem>(this, mListView, R.layout.goddness_search_result_item) {
            @Override
            public void onViewBindData(BasicRecyclerViewHolder holder, final GoddessItem data, final int position) {
                // Two tags are set: the plain one gives onClick the user id, and the keyed one
                // stores the whole item under the item view's id.
                holder.itemView.setTag(data.getUserId());
                holder.itemView.setTag(holder.itemView.getId(), data);

                HCDraweeView headerView = (HCDraweeView) holder.getView(R.id.header);
                headerView.loadFixedSizeImage(data.getHeader(), width, width);

                holder.setVisible(R.id.verify_icon, data.getIsauth());

                TextView nameView = (TextView) holder.getView(R.id.name);
                nameView.setText(data.getName());
                final int sexIcon;
                switch (data.getSex()) {
                    case GoddessItem.SEX_MALE:
                        sexIcon = R.mipmap.small_godman;
                        break;
                    case GoddessItem.SEX_FEMALE:
                        sexIcon = R.mipmap.small_goddness;
                        break;
                    default:
                        sexIcon = 0;
                        break;
                }
                nameView.setCompoundDrawablesWithIntrinsicBounds(0, 0, sexIcon, 0);

                // Follow buttons are hidden on the signed-in user's own row and wherever
                // needAttentionView returns false.
                if (needAttentionView() && !data.getUserId().equals(getSelfDecryptAppId())) {
                    View hasAttentionView = holder.getView(R.id.has_attention);
                    // Exactly one of the two buttons shows: "has attention" when followed,
                    // "attention" otherwise. Both send the same toggle.
                    hasAttentionView.setVisibility(data.getIsFocus() ? View.VISIBLE : View.GONE);
                    hasAttentionView.setTag(data);
                    View attentionView = holder.getView(R.id.attention);
                    attentionView.setVisibility(data.getIsFocus() ? View.GONE : View.VISIBLE);
                    attentionView.setTag(data);
                    View.OnClickListener onClickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The bound position is captured here and later stored as
                            // mAttentionOperateGoddnessIndex.
                            attentionGoddness((GoddessItem) v.getTag(), position);
                        }
                    };
                    attentionView.setOnClickListener(onClickListener);
                    hasAttentionView.setOnClickListener(onClickListener);
                } else {
                    holder.setVisible(R.id.has_attention, false);
                    holder.setVisible(R.id.attention, false);
                }
            }
        };
        mListAdapter.setEmptyView(findViewById(R.id.empty_view));
        // Load more is switched on here; no refresh setting is made, and onRefresh is empty.
        mListAdapter.setCanLoadMore(true);
        mListAdapter.addLoadDataListener(this);
        mListAdapter.setOnItemClickListener(this);
        mListView.setAdapter(mListAdapter);
    }

    private void fillData(List<GoddessItem> dataList, boolean refresh) {
        if (mListAdapter == null) {
            createListAdapter();
        }
        // A refresh replaces every row; otherwise the page is appended after the current last row.
        if (refresh) {
            mListAdapter.setDataList(dataList);
        } else {
            mListAdapter.addDataList(mListAdapter.getDataItemCount(), dataList);
        }
    }

    private void attentionGoddness(GoddessItem goddness, int index) {
        showProgressDialog();
        mAttentionOperateGoddnessIndex = index;
        // Sends the opposite of the current follow state, so a followed user is unfollowed and an
        // unfollowed one is followed.
        mHCRequester.attentionGoddness(goddness.getUserId(), !goddness.getIsFocus(), TYPE_ATTENTION);
    }

}
