/*
 * Reuses the contribute-list screen with its own title, loading today's income for the user id in
 * the start intent under the base class's REQUEST_CONTRIBUTE_LIST code.
 */
package com.priritra.hongchang.hongchang;

import android.os.Bundle;
import android.support.annotation.Nullable;

import com.priritra.hongchang.R;

public class TodayIncomeActivity extends HongQuanContributeListActivity {

    @Override
    protected int getContentViewId() {
        return R.layout.activity_hongquan_contribute_list;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("今日收益");
    }

    @Override
    protected void requestData() {
        // Replaces the base request: shows the dialog, then requests today's income list for the
        // EXTRA_USER_ID user.
        showProgressDialog();
        mHCRequester.requestTodayIncomeList(getIntent().getStringExtra(EXTRA_USER_ID), REQUEST_CONTRIBUTE_LIST);
    }
}
