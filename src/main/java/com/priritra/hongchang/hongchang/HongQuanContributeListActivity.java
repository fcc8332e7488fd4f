/*
 * Shows the ranking of users who gave red tickets to the user named by EXTRA_USER_ID. onCreate
 * makes one request through HCRequester; on success the total and the "topdata" list are parsed
 * and fillData builds the list adapter, while any failure or non-success code shows a toast and
 * closes the screen. The first three ranks use a larger layout, with a trophy on first place, and
 * tapping any row opens that contributor's GoddessDetailActivity.
 */
package com.priritra.hongchang.hongchang;

import android.os.Bundle;
import android.support.annotation.Nullable;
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
import com.priritra.hongchang.entity.HongquanContributeItem;
import com.priritra.hongchang.net.HCRequester;

import java.util.List;

public class HongQuanContributeListActivity extends BaseActivity{

    /**
     * Required extra: without it the activity finishes in onCreate without making a request.
     */
    public static final String EXTRA_USER_ID = "EXTRA_USER_ID";

    /**
     * The only request this screen makes; onRequestSuccess does not check the code.
     */
    protected static final int REQUEST_CONTRIBUTE_LIST = 1;
    protected HCRequester mHCRequester;

    private TextView mHongQuanCountView;
    private BasicRecyclerView mListView;
    private BaseRecyclerViewAdapter mListAdapter;

    @Override
    protected int getContentViewId() {
        return R.layout.activity_hongquan_contribute_list;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("红券贡献榜");

        mHCRequester = new HCRequester(this, this);
        mHongQuanCountView = (TextView) findViewById(R.id.hongquan_count);
        mListView = (BasicRecyclerView) findViewById(R.id.list);

        if(getIntent().getStringExtra(EXTRA_USER_ID) != null){
            requestData();
        }else{
            finish();
        }
    }

    /**
     * The progress dialog shown here is dismissed in both the success and failure callbacks.
     */
    protected void requestData(){
        showProgressDialog();
        mHCRequester.requestHongquanContributeList(getIntent().getStringExtra(EXTRA_USER_ID), REQUEST_CONTRIBUTE_LIST);
    }

    @Override
    public void onRequestSuccess(int requestCode, int responseCode, String responseData) {
        dismissProgressDialog();

        // Only response code 1 counts as success; any other code goes down the failure path, which
        // toasts and finishes.
        switch(responseCode){
            case 1:{
                String hongquanCount = JsonUtil.parseString(responseData, "redtickets");
                List<HongquanContributeItem> dataList = JsonUtil.parseObjectList(responseData, "topdata", HongquanContributeItem.class);
                fillData(hongquanCount, dataList);
            }
            break;
            default:{
                onRequestFailure(requestCode, null);
            }
            break;
        }
    }

    @Override
    public void onRequestFailure(int requestCode, Throwable throwable) {
        dismissProgressDialog();

        ToastUtil.showShortToast(this, "数据加载失败");
        finish();
    }

    @Override
    protected void onDestroy() {
        if(mHCRequester != null){
            // Cancels the requester's outstanding requests before the activity is torn down.
            mHCRequester.cancelAll();
        }
        super.onDestroy();
    }

    /**
     * Builds a new adapter over the parsed list each call and sets it on the list view.
     */
    private void fillData(String hongquanCount, final List<HongquanContributeItem> dataList){
        final int specialHeaderSize = DensityUtil.dip2px(this, 70);
        final int normalHeaderSize = DensityUtil.dip2px(this, 40);
        // An empty or null total is shown as 0, e.g. "红券 0".
        mHongQuanCountView.setText("红券 " + (TextUtils.isEmpty(hongquanCount) ? 0 : hongquanCount));
        mListAdapter = new BaseRecyclerViewAdapter<HongquanContributeItem>(this, mListView, R.layout.hongquan_contribute_item, dataList){
            @Override
            public void onViewBindData(BasicRecyclerViewHolder holder, final HongquanContributeItem data, int position) {
                holder.itemView.setTag(data);

                // Positions 0 to 2 use the special layout and 3 onward the normal one; e.g.
                // position 2 shows "NO.3" in the large layout without a trophy, and position 3
                // shows "NO.4" in the small one.
                boolean isSpecial = position < 3;
                View specialLayout = holder.getView(R.id.special_layout);
                View normalLayout = holder.getView(R.id.normal_layout);
                specialLayout.setVisibility(isSpecial ? View.VISIBLE : View.GONE);
                normalLayout.setVisibility(isSpecial ? View.GONE : View.VISIBLE);
                View parentLayout = isSpecial ? specialLayout : normalLayout;

                //rank no
                TextView rankNoView = (TextView) parentLayout.findViewById(isSpecial ? R.id.s_rank_no : R.id.n_rank_no);
                rankNoView.setText("NO." + (position + 1));

                //name sex;
                TextView nameView = (TextView) parentLayout.findViewById(isSpecial ? R.id.s_name : R.id.n_name);
                nameView.setText(data.getUsername());
                // Stays 0 for any sex value other than male or female, and a 0 resource puts no
                // drawable next to the name.
                int sexRes = 0;
                switch(data.getSex()){
                    case GoddessItem.SEX_MALE:
                        sexRes = R.mipmap.small_godman;
                        break;
                    case GoddessItem.SEX_FEMALE:
                        sexRes = R.mipmap.small_goddness;
                        break;
                }
                nameView.setCompoundDrawablesWithIntrinsicBounds(0, 0, sexRes, 0);

                //hongquan count
                TextView hongquanCountView = (TextView) parentLayout.findViewById(isSpecial ? R.id.s_hongquan_count : R.id.n_hongquan_count);
                hongquanCountView.setText("贡献" + data.getTopusertickets() + "红券");
                //trophy
                if(isSpecial){
                    View trophyView = parentLayout.findViewById(R.id.trophy);
                    trophyView.setVisibility(position == 0 ? View.VISIBLE : View.GONE);
                }

                //verify
                parentLayout.findViewById(isSpecial ? R.id.s_verify_icon : R.id.n_verify_icon).setVisibility(data.getIsauth() ? View.VISIBLE : View.GONE);

                //header
                int iconSize = position < 3 ? specialHeaderSize : normalHeaderSize;
                HCDraweeView headerView = (HCDraweeView) parentLayout.findViewById(isSpecial ? R.id.s_header : R.id.n_header);
                headerView.loadFixedSizeImage(data.getHeaderurl(), iconSize, iconSize);
            }
        };
        mListAdapter.setOnItemClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads back the tag set when the row was bound.
                HongquanContributeItem data = (HongquanContributeItem) v.getTag();
                GoddessDetailActivity.start(HongQuanContributeListActivity.this, data.getUserid());
            }
        });
        mListView.setAdapter(mListAdapter);
    }
}
