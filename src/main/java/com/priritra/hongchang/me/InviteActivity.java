/*
 * Shows the invite-friends layout and sets the screen title, adding no other behaviour to
 * BaseActivity.
 */
package com.priritra.hongchang.me;

import android.os.Bundle;

import com.priritra.hongchang.BaseActivity;
import com.priritra.hongchang.R;

/**
 * 邀请好友界面
 */
public class InviteActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("邀请好友");
    }

    @Override
    protected int getContentViewId() {
        return R.layout.activity_invite;
    }
}
