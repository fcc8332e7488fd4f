/*
 * Shows the signed-in user's own profile summary and sends taps on its rows to the matching
 * screens. The profile comes from MainActivity. onActivityCreated draws whatever detail the
 * activity already holds, then subscribes, so later loads redraw the page through
 * onSelfDetailLoaded; onDestroyView unsubscribes. When the fragment becomes visible with no detail
 * yet, it asks the activity to fetch one. onClick reads the activity's current detail on each tap
 * instead of keeping its own copy.
 */
package com.priritra.hongchang.me;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calvano.lib.util.DensityUtil;
import com.priritra.hongchang.BaseFragment;
import com.priritra.hongchang.MainActivity;
import com.priritra.hongchang.R;
import com.priritra.hongchang.common.HCDraweeView;
import com.priritra.hongchang.common.RechargeActivity;
import com.priritra.hongchang.common.WebViewActivity;
import com.priritra.hongchang.entity.GoddessDetail;

public class TabMeFragment extends BaseFragment implements View.OnClickListener, MainActivity.OnSelfDetailLoadedListener {
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setTitle("我");

        // Each of these rows is handled in onClick; the medal icons inside R.id.medal get their
        // listener later, in onSelfDetailLoaded.
        final int[] ids = {R.id.ask_verify_layout, R.id.medal_layout, R.id.lable_layout,
                R.id.recharge_layout, R.id.favorite_layout, R.id.blacklist_layout,
                R.id.setting_layout, R.id.header_layout_layout};
        for (int i = 0; i < ids.length; i++) {
            getView().findViewById(ids[i]).setOnClickListener(this);
        }
    }

    @Override
    protected int getContentViewId() {
        return R.layout.fragment_me;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Drawing first and subscribing second covers a detail loaded before this fragment
        // existed; a null detail draws nothing.
        onSelfDetailLoaded(((MainActivity) getActivity()).getSelfDetail());
        ((MainActivity) getActivity()).addOnSelfDetailLoadedListener(this);
    }

    @Override
    public void onDestroyView() {
        ((MainActivity) getActivity()).removeOnSelfDetailLoadedListener(this);
        super.onDestroyView();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Fetches only when shown with nothing loaded, so switching back to this tab does not
        // refetch a profile already held.
        if (!hidden && ((MainActivity) getActivity()).getSelfDetail() == null) {
            ((MainActivity) getActivity()).requestSelfDetail();
        }
    }

    @Override
    public void onSelfDetailLoaded(GoddessDetail selfDetail) {
        if (selfDetail != null) {
            // The avatar is decoded at a fixed 70dp square, converted to pixels for this screen's
            // density.
            final int dp70 = DensityUtil.dip2px(getContext(), 70);
            ((HCDraweeView) getView().findViewById(R.id.header)).loadFixedSizeImage(selfDetail.getHeader(), dp70, dp70);
            ((TextView) getView().findViewById(R.id.name)).setText(selfDetail.getName());
            ((TextView) getView().findViewById(R.id.words)).setText(selfDetail.getSignature());
            getView().findViewById(R.id.verify_icon).setVisibility(selfDetail.getIsauth() ? View.VISIBLE : View.GONE);

            View parent = getView().findViewById(R.id.ask_verify_layout);
            String authText = null;
            // Maps the numeric status to the row label: 0 not verified, 1 verified, 2 in review.
            // Any other value leaves authText null, so the label is set empty.
            switch (selfDetail.getIsauthInt()) {
                case 0:
                    authText = "未认证";
                    break;
                case 1:
                    authText = "已认证";
                    break;
                case 2:
                    authText = "认证中";
                    break;
            }
            TextView verifyView = (TextView) parent.findViewById(R.id.ask_verify);
            verifyView.setText(authText);
            verifyView.setVisibility(View.VISIBLE);
            // A verified user gets no arrow, matching onClick, which does not open VerifyActivity
            // for them.
            if (selfDetail.getIsauth()) {
                parent.findViewById(R.id.arrow_right2).setVisibility(View.GONE);
            }

            LinearLayout medalLayout = (LinearLayout) getView().findViewById(R.id.medal);
            View sinaView = medalLayout.findViewById(R.id.sina);
            sinaView.setOnClickListener(this);
            // Each medal icon shows only when its link string is non-empty; onClick opens that
            // same string as the page.
            sinaView.setVisibility(TextUtils.isEmpty(selfDetail.getWeiboicon()) ? View.GONE : View.VISIBLE);
            View taobaoView = medalLayout.findViewById(R.id.taobao);
            taobaoView.setOnClickListener(this);
            taobaoView.setVisibility(TextUtils.isEmpty(selfDetail.getTaobaoicon()) ? View.GONE : View.VISIBLE);
            View roomView = medalLayout.findViewById(R.id.video);
            roomView.setOnClickListener(this);
            roomView.setVisibility(TextUtils.isEmpty(selfDetail.getRoomicon()) ? View.GONE : View.VISIBLE);

        }
    }

    /**
     * Shows the in-review label at once, without waiting for the profile to be reloaded.
     */
    public void askVerified() {
        ((TextView) getView().findViewById(R.id.ask_verify_layout).findViewById(R.id.ask_verify)).setText("认证中");
    }

    @Override
    public void onClick(View v) {
        // Read on each tap, so it may be null if the profile has not loaded; only the verify case
        // checks for that.
        GoddessDetail selfDetail = ((MainActivity) getActivity()).getSelfDetail();
        switch (v.getId()) {
            case R.id.header_layout_layout:
                startActivity(ProfileActivity.class);
                break;
            case R.id.ask_verify_layout:
                // Opens the verify flow only for a loaded profile that is not yet verified.
                if (selfDetail != null && !selfDetail.getIsauth()) {
                    startActivity(VerifyActivity.class);
                }
                break;
            case R.id.medal_layout:
                startActivity(MedalActivity.class);
                break;
            case R.id.sina:
                WebViewActivity.start(getContext(), "新浪微博", selfDetail.getWeiboicon());
                break;
            case R.id.taobao:
                WebViewActivity.start(getContext(), "淘宝", selfDetail.getTaobaoicon());
                break;
            case R.id.video:
                WebViewActivity.start(getContext(), "直播", selfDetail.getRoomicon());
                break;
            case R.id.lable_layout:
                startActivity(LabelActivity.class);
                break;
            case R.id.recharge_layout:
                startActivity(RechargeActivity.class);
                break;
            case R.id.favorite_layout:
                startActivity(FavoriteActivity.class);
                break;
            case R.id.blacklist_layout: {
                Intent intent = new Intent(getContext(), BlacklistActivity.class);
                // The blacklist screen receives the value of getSelfDecryptAppId under
                // EXTRA_USER_ID.
                intent.putExtra("EXTRA_USER_ID", getSelfDecryptAppId());
                startActivity(intent);
                break;
            }
            case R.id.setting_layout:
                startActivity(SettingActivity.class);
                break;
        }
    }
}
