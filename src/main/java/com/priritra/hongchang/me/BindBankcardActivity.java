/*
 * Shows the bank card binding screen: activity_bind_bankcard is set in onCreate and also returned
 * from getContentViewId for BaseActivity.
 */
package com.priritra.hongchang.me;

import android.os.Bundle;

import com.priritra.hongchang.BaseActivity;
import com.priritra.hongchang.R;

public class BindBankcardActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bind_bankcard);

    }

    @Override
    protected int getContentViewId() {
        return R.layout.activity_bind_bankcard;
    }
}
