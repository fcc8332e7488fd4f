/*
 * Hosts a two-step cash-out flow, keeping both step fragments in one container and showing only
 * the current one. initLayout adds the fragments under the tags step0 and step1, and switchStep
 * hides all but the chosen index and records it in mStep. Back navigation lowers mStep until step
 * 0, where it finishes the activity. The first step passes the balance, payment method and amount
 * to the second through setWithdrawInfo before it calls nextStep.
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
import com.priritra.hongchang.entity.MyBalance;

import java.util.ArrayList;
import java.util.List;

public class WithdrawCashActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected int getContentViewId() {
        return R.layout.activity_verify;
    }

    /**
     * Index of the visible step; goBack uses it to choose between finishing and stepping back.
     */
    private int mStep = 0;

    /**
     * Fragments in step order; index 1 must be a WithdrawCashTwoFragment, since setWithdrawInfo
     * casts it.
     */
    private List<BaseFragment> mFragmentArray;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle("兑换");
        mToolbar.setLeftActionView(R.mipmap.navigate_back, this);

        initLayout();
        // New fragments are added unhidden, so on a fresh start this call only hides step 1.
        switchStep(0);
    }

    public void setWithdrawInfo(MyBalance myBalance, int payment, int money) {
        // Requires initLayout to have run so that index 1 exists.
        WithdrawCashTwoFragment fragment = (WithdrawCashTwoFragment)mFragmentArray.get(1);
        fragment.setWithdrawInfo(myBalance, payment, money);
    }

    public void withdrawCommit() {
        // Sends event code 1001 through the base class; the step does not change here.
        sendEventCode(1001);
    }

    private void initLayout() {
        BaseFragment[] tabFragmentArray = new BaseFragment[]{
                new WithdrawCashOneFragment(), new WithdrawCashTwoFragment()
        };
        mFragmentArray = new ArrayList<>(tabFragmentArray.length);
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        for (int i=0; i< tabFragmentArray.length; i++) {
            // After a recreation the restored step fragments are kept instead of adding new ones.
            BaseFragment restored = (BaseFragment) fm.findFragmentByTag("step" + i);
            if (restored != null) tabFragmentArray[i] = restored;
            else ft.add(R.id.fragment_content, tabFragmentArray[i], "step" + i);
            mFragmentArray.add(tabFragmentArray[i]);
        }
        // This commit is queued before the one in switchStep, so the hide is applied after the
        // adds.
        ft.commit();
    }

    /**
     * 显示指定步骤的视图，隐藏其余步骤
     */
    private void switchStep(int step) {
        hideKeyboard(findViewById(R.id.fragment_content).getWindowToken());
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        for (int i=0; i<mFragmentArray.size(); i++) {
            BaseFragment fragment = mFragmentArray.get(i);
            if (i == step) {
                mStep = step;
                // A fragment is shown only when it is hidden, so selecting the visible step again
                // does nothing, and the toolbar is swapped only on an actual show.
                if (fragment.isHidden()) {
                    ft.show(fragment);
                    mToolbar = fragment.getToolbar();
                }

            } else if (i != step) {
                if (!fragment.isHidden()) {
                    ft.hide(fragment);
                }
            }
        }
        ft.commit();
    }

    public void nextStep(BaseFragment currentFragment) {
        if (currentFragment != null) {
            // The result is the current fragment's index plus one, because counting starts at 1
            // and stops on the match; step0's fragment yields 1. A fragment not in the list yields
            // size + 1, which matches no index, so every step is hidden.
            int step = 1;
            for (BaseFragment f : mFragmentArray) {
                if (currentFragment == f)
                    break;
                step ++;
            }
            switchStep(step);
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

    @Override
    public void onBackPressed() {
        // An open popup menu is closed first, then a bottom menu, and only then does back move a
        // step.
        if (mToolbar != null && mToolbar.isPopupMenuShowing())
            mToolbar.hidePopupMenu();
        else if (isBottomPopupMenuShowing())
            hideBottomPopupMenu();
        else
            goBack();
    }

    private void goBack() {
        if (mStep == 0)
            finish();
        else
            switchStep(mStep -1);
    }

}
