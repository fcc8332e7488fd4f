/*
 * First verification step. It shows the user's avatar and verified badge from the activity's
 * detail. When the verify button is tapped, it asks VerifyActivity to open the next step. It reads
 * the detail through VerifyActivity, so it works only inside that activity once the detail has
 * loaded.
 */
package com.priritra.hongchang.me;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import com.calvano.lib.util.DensityUtil;
import com.priritra.hongchang.BaseFragment;
import com.priritra.hongchang.R;
import com.priritra.hongchang.common.HCDraweeView;
import com.priritra.hongchang.entity.SelfDetail;

public class VerifyOneFragment extends BaseFragment implements View.OnClickListener {
    @Override
    protected int getContentViewId() {
        return R.layout.fragment_verify_one;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        SelfDetail selfDetail = ((VerifyActivity) getActivity()).getSelfDetail();
        getView().findViewById(R.id.verify_icon).setVisibility(selfDetail.getIsauth() ? View.VISIBLE : View.GONE);

        // VerifyActivity.headerUpdated also calls updateHeader, to redraw the avatar after it
        // changes.
        updateHeader();

        getView().findViewById(R.id.verify).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.verify:
                gotoVerify();
                break;
        }
    }

    public void updateHeader() {
        SelfDetail selfDetail = ((VerifyActivity) getActivity()).getSelfDetail();
        HCDraweeView headerView = (HCDraweeView) getView().findViewById(R.id.header);
        final int dp100 = DensityUtil.dip2px(getContext(), 100);
        headerView.loadFixedSizeImage(selfDetail.getHeaderurl(), dp100, dp100);
    }

    private void gotoVerify() {
        VerifyActivity activity = (VerifyActivity) getActivity();
        // Passing itself lets the activity find this fragment's index, 0, and show step 1.
        activity.nextStep(this);
    }
}
