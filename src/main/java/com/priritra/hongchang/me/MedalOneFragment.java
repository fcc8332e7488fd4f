/*
 * First step of the flow: shows the user's header photo at 100dp and a verified icon, both taken
 * from the self detail cached in HCApplication. Its verify button asks MedalActivity to move to
 * the following step.
 */
package com.priritra.hongchang.me;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import com.calvano.lib.util.DensityUtil;
import com.priritra.hongchang.BaseFragment;
import com.priritra.hongchang.HCApplication;
import com.priritra.hongchang.R;
import com.priritra.hongchang.common.HCDraweeView;
import com.priritra.hongchang.entity.GoddessDetail;

/**
 * 申请勋章
 */

public class MedalOneFragment extends BaseFragment implements View.OnClickListener {

    @Override
    protected int getContentViewId() {
        return R.layout.fragment_medal_one;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getView().findViewById(R.id.verify).setOnClickListener(this);

        HCApplication app = (HCApplication) getActivity().getApplication();
        GoddessDetail detail = app.getSelfDetail();
        // Without a cached detail, the photo and the icon stay as the layout defines them.
        if (null != detail) {
            //显示照片
            int headerSize = DensityUtil.dip2px(getContext(), 100);
            HCDraweeView header = (HCDraweeView) getView().findViewById(R.id.header);
            header.loadFixedSizeImage(detail.getHeader(), headerSize, headerSize);

            getView().findViewById(R.id.verify_icon).setVisibility(detail.getIsauth() ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.verify:
                gotoVerify();
                break;
        }
    }

    private void gotoVerify() {
        // Assumes the host is MedalActivity; the cast fails for any other host.
        MedalActivity activity = (MedalActivity) getActivity();
        activity.nextStep(this);
    }
}
