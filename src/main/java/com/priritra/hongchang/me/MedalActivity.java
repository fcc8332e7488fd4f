/*
 * Runs a two-step flow whose step fragments share one container, with one step shown and the other
 * hidden. initLayout adds both steps, or reuses those the FragmentManager restored under tags
 * "step0" and "step1", and switchStep then shows the chosen index and records it in mStep. A step
 * moves forward by calling nextStep with itself. The toolbar back action and the system back key
 * step backwards, or finish the activity from step 0.
 */
package com.priritra.hongchang.me;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.priritra.hongchang.BaseActivity;
import com.priritra.hongchang.BaseFragment;
import com.priritra.hongchang.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 申请勋章
 */

public class MedalActivity extends BaseActivity implements View.OnClickListener {

    private List<BaseFragment> mFragmentArray;

    /**
     * Index in mFragmentArray of the step switchStep last selected; goBack reads it.
     */
    private int mStep = 0;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("勋章");
        mToolbar.setLeftActionView(R.mipmap.navigate_back, this);
        initLayout();
        switchStep(0);
    }

    @Override
    protected int getContentViewId() {
        return R.layout.activity_verify;
    }

    private void initLayout() {
        // Position in this array is the step index used by switchStep and nextStep.
        BaseFragment[] tabFragmentArray = {new MedalOneFragment(), new MedalTwoFragment()};
        mFragmentArray = new ArrayList<>(tabFragmentArray.length);

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        //先添加到数组，并添加到布局
        for (int i = 0; i < tabFragmentArray.length; i++) {
            // After a recreation the restored step fragments are kept instead of adding new ones.
            BaseFragment restored = (BaseFragment) fm.findFragmentByTag("step" + i);
            if (restored != null) tabFragmentArray[i] = restored;
            else transaction.add(R.id.fragment_content, tabFragmentArray[i], "step" + i);
            mFragmentArray.add(tabFragmentArray[i]);
        }
        transaction.commit();
    }

    /**
     * On the first call after initLayout the fragments have just been added and are not hidden, so
     * step 0 is not shown again and keeps the activity toolbar, while step 1 gets hidden. mToolbar
     * switches to a fragment's toolbar only when that fragment goes from hidden to shown.
     */
    private void switchStep(int step) {
        //隐藏内容区域键盘
        hideKeyboard(findViewById(R.id.fragment_content).getWindowToken());
        //执行切换操作
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        BaseFragment fragment;
        for (int i = 0; i < mFragmentArray.size(); i++) {
            fragment = mFragmentArray.get(i);
            if (i == step) {
                mStep = step;
                if (fragment.isHidden()) {
                    transaction.show(fragment);
                    mToolbar = fragment.getToolbar();
                }
            } else if (i != step && !fragment.isHidden()) {
                transaction.hide(fragment);
            }
        }
        transaction.commit();
    }

    /**
     * The result is one plus the fragment's index: MedalOneFragment at index 0 yields step 1.
     */
    public void nextStep(BaseFragment fragment) {
        if (null != fragment) {
            int nextStep = 1;
            for (BaseFragment temp : mFragmentArray) {
                if (fragment == temp) {
                    break;
                }
                nextStep++;
            }
            switchStep(nextStep);
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes the toolbar popup, then the bottom popup, and only then leaves the
        // current step.
        if (mToolbar != null && mToolbar.isPopupMenuShowing()) {
            mToolbar.hidePopupMenu();
        } else if (isBottomPopupMenuShowing()) {
            hideBottomPopupMenu();
        } else {
            goBack();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.left_action:
                goBack();
                break;
        }
    }

    private void goBack() {
        if (0 == mStep) {
            finish();
        } else {
            switchStep(mStep - 1);
        }
    }
}
