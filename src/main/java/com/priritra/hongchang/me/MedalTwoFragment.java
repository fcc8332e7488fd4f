/*
 * Second step of the flow: loads the user's medal entries, fills three link fields by medal type,
 * and submits the three links. The load runs in onActivityCreated and again whenever the fragment
 * is shown while no list has been parsed yet. Commit is enabled by a successful load and disabled
 * by a failed one. Submitting adds an http prefix where it is missing. On success it sends a
 * profile-changed local broadcast and finishes the host activity.
 */
package com.priritra.hongchang.me;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.calvano.lib.util.JsonUtil;
import com.calvano.lib.util.ToastUtil;
import com.priritra.hongchang.BaseFragment;
import com.priritra.hongchang.R;
import com.priritra.hongchang.entity.MedalInfo;
import com.priritra.hongchang.net.MeRequester;

import java.util.List;

/**
 * 申请勋章
 */

public class MedalTwoFragment extends BaseFragment implements View.OnClickListener {

    //请求个人详情
    private static final int REQUEST_SELF_DETAIL = 1;

    //更新勋章信息
    private static final int REQUEST_UPDATE_DETAIL = 2;

    private MeRequester mMeRequester;

    private EditText mVideoText;

    private EditText mWeiboText;

    private EditText mTaobaoText;

    /**
     * Stays null until a load succeeds; onHiddenChanged uses null as the signal to retry.
     */
    private List<MedalInfo> mMedalInfoList;

    @Override
    protected int getContentViewId() {
        return R.layout.fragment_medal_two;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mMeRequester = new MeRequester(getActivity(), this);
        requestMedalData();

        getView().findViewById(R.id.commit).setOnClickListener(this);

        mVideoText = (EditText) getView().findViewById(R.id.video_url);
        mWeiboText = (EditText) getView().findViewById(R.id.sina_weibo_url);
        mTaobaoText = (EditText) getView().findViewById(R.id.taobao_url);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.commit:
                commit();
                break;
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // The requester check skips calls that come before onActivityCreated has created it.
        // Because the list stays null after a failure, every later showing of this step retries
        // the load.
        if (!hidden && null == mMedalInfoList && null != mMeRequester) {
            requestMedalData();
        }
    }

    private void requestMedalData() {
        showProgressDialog();
        mMeRequester.requestSelfDetail(4, REQUEST_SELF_DETAIL);
    }

    private void fillDetail() {
        for (MedalInfo medalInfo : mMedalInfoList) {
            EditText editText = null;
            // Type 1 fills the video field, 2 the Weibo field and 3 the Taobao field; other types
            // are ignored.
            switch (medalInfo.medal) {
                case 1:
                    editText = mVideoText;
                    break;
                case 2:
                    editText = mWeiboText;
                    break;
                case 3:
                    editText = mTaobaoText;
                    break;
            }
            if (null != editText) {
                editText.setText(medalInfo.linkurl);
            }
        }
    }

    @Override
    public void onRequestSuccess(int requestCode, int responseCode, String responseData) {
        if (1 == responseCode) {
            switch (requestCode) {
                case REQUEST_SELF_DETAIL:
                    dismissProgressDialog();
                    mMedalInfoList = JsonUtil.parseObjectList(responseData, "medaldata", MedalInfo.class);
                    if (null != mMedalInfoList) {
                        getView().findViewById(R.id.commit).setEnabled(true);
                        fillDetail();
                    } else {
                        // A code-1 reply without a parsable "medaldata" list is treated as a
                        // failed load, which disables commit.
                        onRequestFailure(requestCode, null);
                    }
                    break;
                case REQUEST_UPDATE_DETAIL:
                    ToastUtil.showShortToast(getContext(), "勋章信息更新成功");
                    sendLocalBroadcast("com.priritra.hongchang.ACTION_PROFILE_CHANGED");
                    getActivity().finish();
                    break;
            }
        } else {
            onRequestFailure(requestCode, null);
        }
    }

    @Override
    public void onRequestFailure(int requestCode, Throwable throwable) {
        // Dismisses for every request code, including codes that have no case below.
        dismissProgressDialog();
        switch (requestCode) {
            case REQUEST_SELF_DETAIL:
                ToastUtil.showShortToast(getContext(), "勋章信息获取失败");
                getView().findViewById(R.id.commit).setEnabled(false);
                break;
            case REQUEST_UPDATE_DETAIL:
                ToastUtil.showShortToast(getContext(), "勋章信息更新失败");
                break;
        }
    }

    private void commit() {
        // A disabled field sends null instead of its text, and addHttpHeaderIfNot returns null
        // unchanged.
        String taobaoUrl = mTaobaoText.isEnabled() ? mTaobaoText.getText().toString() : null;
        String weiboUrl = mWeiboText.isEnabled() ? mWeiboText.getText().toString() : null;
        String videoUrl = mVideoText.isEnabled() ? mVideoText.getText().toString() : null;

        showProgressDialog();
        // Arguments go in the order weibo, video, taobao, which differs from the order the fields
        // are read above.
        mMeRequester.updateMedal(addHttpHeaderIfNot(weiboUrl), addHttpHeaderIfNot(videoUrl), addHttpHeaderIfNot(taobaoUrl), REQUEST_UPDATE_DETAIL);
    }

    private String addHttpHeaderIfNot(String string) {
        if (!TextUtils.isEmpty(string)) {
            if (!string.toLowerCase().startsWith("http://") && !string.toLowerCase().startsWith("https://")) {
                string = "http://" + string;
            }
        }
        return string;
    }
}
