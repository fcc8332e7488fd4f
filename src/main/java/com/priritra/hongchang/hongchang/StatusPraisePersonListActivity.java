/*
 * Shows the users who liked a status, taken from the like list inside a GoddessStatusDetail passed
 * in the start intent rather than loaded from the network. onCreate reads and checks the detail,
 * then fillData builds the adapter once and sets the rows. Tapping a row opens that user's detail
 * page. The follow buttons of the row layout are hidden on every row, while the TYPE_ATTENTION
 * callbacks handle the response to a follow request.
 */
package com.priritra.hongchang.hongchang;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.TextView;

import com.calvano.lib.ui.BasicRecyclerView;
import com.calvano.lib.ui.BasicRecyclerViewHolder;
import com.calvano.lib.util.DensityUtil;
import com.calvano.lib.util.ToastUtil;
import com.priritra.hongchang.BaseActivity;
import com.priritra.hongchang.BaseRecyclerViewAdapter;
import com.priritra.hongchang.R;
import com.priritra.hongchang.common.HCDraweeView;
import com.priritra.hongchang.entity.GoddessItem;
import com.priritra.hongchang.entity.GoddessStatusDetail;
import com.priritra.hongchang.net.HCRequester;

public class StatusPraisePersonListActivity extends BaseActivity implements View.OnClickListener {

    private static final int TYPE_ATTENTION = 1;

    private static final String EXTRA_STATUS_DETAIL = "EXTRA_STATUS_DETAIL";

    private BasicRecyclerView mListView;
    private HCRequester mHCRequester;
    private BaseRecyclerViewAdapter<GoddessStatusDetail.StatusPraiseItem> mListAdapter;
    private int mAttentionOperateGoddnessIndex;
    private GoddessStatusDetail mStatusDetail;

    public static void start(Context context, GoddessStatusDetail detail) {
        Intent i = new Intent(context, StatusPraisePersonListActivity.class);
        // The detail goes in as a Serializable extra and is read back with getSerializableExtra in
        // onCreate.
        i.putExtra(EXTRA_STATUS_DETAIL, detail);
        context.startActivity(i);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle("点赞");
        mStatusDetail = (GoddessStatusDetail) getIntent().getSerializableExtra(EXTRA_STATUS_DETAIL);
        // A missing detail leaves nothing to show, so the screen closes before the requester or
        // the list is created.
        if (mStatusDetail == null) {
            ToastUtil.showShortToast(this, "动态详情获取失败");
            finish();
            return;
        }

        // Created only after the check passes, which is why onDestroy tests it for null.
        mHCRequester = new HCRequester(this, this);

        mListView = (BasicRecyclerView) findViewById(R.id.list);
        fillData();
    }

    @Override
    protected int getContentViewId() {
        return R.layout.activity_attention_list;
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.search_result_item:
                GoddessDetailActivity.start(this, v.getTag().toString());
                break;
        }
    }

    @Override
    public void onRequestSuccess(int requestCode, int responseCode, String responseData) {
        dismissProgressDialog();
        // Only responseCode 1 counts as success; other codes are routed to onRequestFailure with a
        // null throwable.
        if (responseCode == 1) {
            switch (requestCode) {
                case TYPE_ATTENTION:
                    // Rebinds the tapped row, posts the attention-changed action for other
                    // screens, and marks the result OK; other request codes are ignored.
                    if (mAttentionOperateGoddnessIndex >= 0 &&
                            mAttentionOperateGoddnessIndex < mListAdapter.getDataList().size()) {
                        mListAdapter.notifyItemChanged(mAttentionOperateGoddnessIndex);
                    }
                    sendLocalBroadcast("com.priritra.hongchang.ACTION_ATTENTION_CHANGED");
                    setResult(RESULT_OK);
                    break;
            }
        } else {
            onRequestFailure(requestCode, null);
        }
    }

    @Override
    public void onRequestFailure(int requestCode, Throwable e) {
        dismissProgressDialog();
        switch (requestCode) {
            case TYPE_ATTENTION:
                ToastUtil.showShortToast(this, "操作失败");
                break;
        }
    }

    @Override
    protected void onDestroy() {
        if (mHCRequester != null) {
            mHCRequester.cancelAll();
        }

        super.onDestroy();
    }

    private void fillData() {
        if (mListAdapter == null) {
            // The avatar size is converted from 42 dp to pixels once and reused by every bind, so
            // each avatar loads at that fixed size.
            final int imageSize = DensityUtil.dip2px(this, 42);
            mListAdapter = new BaseRecyclerViewAdapter<GoddessStatusDetail.StatusPraiseItem>(this, mListView, R.layout.goddness_search_result_item) {
                @Override
                public void onViewBindData(BasicRecyclerViewHolder holder, GoddessStatusDetail.StatusPraiseItem data, final int position) {
                    holder.itemView.setTag(data.getUserid());
                    HCDraweeView headerView = (HCDraweeView) holder.getView(R.id.header);
                    headerView.loadFixedSizeImage(data.getHeaderurl(), imageSize, imageSize);
                    holder.setVisible(R.id.verify_icon, data.getIsauth());
                    TextView nameView = (TextView) holder.getView(R.id.name);
                    nameView.setText(data.getUsername());
                    int drawableId = 0;
                    // drawableId stays 0, so the right-hand icon on the name is always cleared,
                    // including one left on a recycled row.
                    nameView.setCompoundDrawablesWithIntrinsicBounds(0, 0, drawableId, 0);

                    // The row layout is shared with search results, so its two follow buttons are
                    // hidden here on every row.
                    holder.setVisible(R.id.has_attention, false);
                    holder.setVisible(R.id.attention, false);
                }
            };
            mListAdapter.setEmptyView(findViewById(R.id.empty_view));
            mListAdapter.setOnItemClickListener(this);
            mListView.setAdapter(mListAdapter);
        }

        // Replaces the rows with the like list on each call; the adapter and its click wiring are
        // built only once.
        mListAdapter.setDataList(mStatusDetail.getLikedata());
    }

    /**
     * Stores the row index for the response handler and requests the opposite of the item's
     * current follow state.
     */
    private void attentionGoddness(GoddessItem goddness, int index) {
        showProgressDialog();
        mAttentionOperateGoddnessIndex = index;
        mHCRequester.attentionGoddness(goddness.getUserId(), !goddness.getIsFocus(), TYPE_ATTENTION);
    }
}
