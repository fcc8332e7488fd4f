/*
 * Runs the verification flow as a set of step fragments in one container, showing one at a time.
 * onCreate fetches the user's detail. Only when it arrives and parses does initLayout build the
 * steps: a single in-review page when the status is 2, or three steps otherwise; switchStep(0)
 * then shows the first. A step fragment moves forward through nextStep, and goBack moves backward
 * from the toolbar or back key; mStep holds the visible index. On leaving, finish returns the
 * detail if a step marked it changed, and onDestroy announces a completed submission.
 */
package com.priritra.hongchang.me;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.calvano.lib.util.JsonUtil;
import com.calvano.lib.util.ToastUtil;
import com.priritra.hongchang.BaseActivity;
import com.priritra.hongchang.BaseFragment;
import com.priritra.hongchang.R;
import com.priritra.hongchang.entity.SelfDetail;
import com.priritra.hongchang.net.MeRequester;

import java.util.ArrayList;
import java.util.List;

public class VerifyActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Tags the detail fetch so onRequestSuccess and onRequestFailure can recognise it.
     */
    private static final int REQUEST_SELF_DETAIL = 12;

    private List<BaseFragment> mFragmentArray;
    private SelfDetail mSelfDetail;
    private MeRequester mMeRequester;
    /**
     * Index in mFragmentArray of the step now shown; at 0, going back leaves the screen.
     */
    private int mStep = 0;

    private boolean mVerified;
    private boolean mSelfDetailChanged;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("认证");
        mToolbar.setLeftActionView(R.mipmap.navigate_back, this);

        mMeRequester = new MeRequester(this, this);
        showProgressDialog();
        mMeRequester.requestSelfDetail(1, REQUEST_SELF_DETAIL);
    }

    public MeRequester getMeRequester() {
        return mMeRequester;
    }

    public SelfDetail getSelfDetail() {
        return mSelfDetail;
    }

    private void initLayout() {
        BaseFragment[] tabFragmentArray;
        // Status 2 gives the single in-review page, so there are no further steps to walk.
        if (mSelfDetail.getIsauthInt() == 2) {
            tabFragmentArray = new BaseFragment[]{new VerifyFourFragment()};
        } else {
            tabFragmentArray = new BaseFragment[]{new VerifyOneFragment(),
                    new VerifyTwoFragment(), new VerifyThreeFragment()};
        }
        mFragmentArray = new ArrayList<>(tabFragmentArray.length);
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        // Tags run "step0", "step1", and so on. Each fragment's index in mFragmentArray matches
        // its tag, which nextStep and switchStep rely on.
        for (int i = 0; i < tabFragmentArray.length; i++) {
            // After a recreation the restored step fragments are kept instead of adding new ones.
            BaseFragment restored = (BaseFragment) fm.findFragmentByTag("step" + i);
            if (restored != null) tabFragmentArray[i] = restored;
            else transaction.add(R.id.fragment_content, tabFragmentArray[i], "step" + i);
            mFragmentArray.add(tabFragmentArray[i]);
        }
        transaction.commit();
    }

    private void switchStep(int step) {
        hideKeyboard(findViewById(R.id.fragment_content).getWindowToken());

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        // Fresh fragments are added visible, so the first call, switchStep(0), leaves step 0 as it
        // is and hides steps 1 and 2.
        for (int i = 0; i < mFragmentArray.size(); i++) {
            BaseFragment childFragment = mFragmentArray.get(i);
            if (i == step) {
                mStep = step;
                if (childFragment.isHidden()) {
                    transaction.show(childFragment);
                    // The activity's toolbar follows the shown step, but only when that step had
                    // been hidden.
                    mToolbar = childFragment.getToolbar();
                }
            } else if (i != step && !childFragment.isHidden()) {
                transaction.hide(childFragment);
            }
        }
        transaction.commit();
    }

    public void nextStep(BaseFragment fragment) {
        if (fragment != null) {
            // Starts at 1 so the count ends one past the caller's index: from VerifyOneFragment at
            // index 0 it reaches 1 and opens the second step.
            int step = 1;
            for (BaseFragment child : mFragmentArray) {
                if (fragment == child) {
                    break;
                }
                step++;
            }
            switchStep(step);
        }
    }

    public void headerUpdated() {
        ((VerifyOneFragment) mFragmentArray.get(0)).updateHeader();
        setSelfDetailChanged();
    }

    public void setVerified(boolean verified) {
        this.mVerified = verified;
    }

    public void setSelfDetailChanged() {
        this.mSelfDetailChanged = true;
    }

    @Override
    public void finish() {
        if (mSelfDetailChanged) {
            // The caller gets the detail back under EXTRA_RETURN_DATA only when a step reported a
            // change; otherwise this sets no result.
            setResult(RESULT_OK, new Intent().putExtra(ProfileActivity.EXTRA_RETURN_DATA, mSelfDetail));
        }
        super.finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.left_action:
                goBack();
                break;
        }
    }

    @Override
    protected int getContentViewId() {
        return R.layout.activity_verify;
    }

    @Override
    protected void onDestroy() {
        // The last step sets this after a successful submission, so the event and broadcast go out
        // once, as the screen is destroyed.
        if (mVerified) {
            sendEventCode(1002);
            sendLocalBroadcast("com.priritra.hongchang.ACTION_PROFILE_CHANGED");
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open toolbar popup, then a bottom menu, and only then steps back.
        if (mToolbar != null && mToolbar.isPopupMenuShowing()) {
            mToolbar.hidePopupMenu();
        } else if (isBottomPopupMenuShowing()) {
            hideBottomPopupMenu();
        } else {
            goBack();
        }
    }

    private void goBack() {
        if (mStep == 0) {
            finish();
        } else {
            switchStep(mStep - 1);
        }
    }

    @Override
    public void onRequestSuccess(int requestCode, int responseCode, String responseData) {
        dismissProgressDialog();

        // Any code other than 1, or a body that does not parse, falls through to the failure
        // toast, and the steps are never built.
        if (responseCode == 1) {
            switch (requestCode) {
                case REQUEST_SELF_DETAIL:
                    mSelfDetail = JsonUtil.parseObject(responseData, SelfDetail.class);
                    if (mSelfDetail != null) {
                        initLayout();
                        switchStep(0);
                    } else {
                        onRequestFailure(requestCode, null);
                    }
                    break;
            }
        } else {
            onRequestFailure(requestCode, null);
        }
    }

    @Override
    public void onRequestFailure(int requestCode, Throwable throwable) {
        dismissProgressDialog();

        switch (requestCode) {
            case REQUEST_SELF_DETAIL:
                ToastUtil.showShortToast(this, "个人资料获取失败");
                break;
        }
    }
}
