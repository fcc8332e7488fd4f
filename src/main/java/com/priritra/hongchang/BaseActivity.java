/*
 * Base for the app's activities: it adds a back arrow to the toolbar from BasicActivity unless a
 * subclass opts out, and gives empty request callbacks so subclasses override only what they use.
 * It also offers helpers for local broadcasts, the logged-in user id from HCApplication, hiding
 * the keyboard and a single progress dialog.
 */
package com.priritra.hongchang;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.calvano.lib.net.RequestCallback;
import com.calvano.lib.ui.BasicActivity;
import com.priritra.hongchang.entity.LoginInfo;

/**
 * 应用内Activity的基类：返回键、本地广播、请求回调的默认实现
 */
public abstract class BaseActivity extends BasicActivity implements RequestCallback {

    @Override
    protected void initToolbar() {
        super.initToolbar();
        // mToolbar may be null when the layout has none, and then the arrow is skipped; the arrow
        // routes to onBackPressed, so any subclass override of back handling applies.
        if (needLeftNavigateView() && mToolbar != null) {
            mToolbar.setLeftActionView(R.mipmap.navigate_back, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }
    }

    /**
     * 是否显示左侧返回按钮
     */
    protected boolean needLeftNavigateView() {
        return true;
    }

    @Override
    public void onRequestSuccess(int requestCode, int resultCode, String data) {
    }

    @Override
    public void onRequestFailure(int requestCode, Throwable throwable) {
    }

    public void sendLocalBroadcast(String action) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action));
    }

    /**
     * 当前登录用户的ID（已解密）
     */
    public String getSelfDecryptAppId() {
        LoginInfo loginInfo = ((HCApplication) getApplication()).getLoginInfo();
        // Null while nobody is logged in, for example after logout cleared the login info.
        return loginInfo == null ? null : loginInfo.appId;
    }

    public void hideKeyboard(IBinder windowToken) {
        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(windowToken, 0);
    }

    /**
     * 显示带进度文字的等待框
     *
     * @return 显示进度的TextView
     */
    public TextView showProgressDialog(boolean cancelable) {
        // Closes any dialog still showing before mProgressDialog is replaced, so only one is on
        // screen and the old one stays reachable for dismissal.
        dismissProgressDialog();
        mProgressDialog = new Dialog(this, R.style.ProgressDialog);
        View view = View.inflate(this, R.layout.progress_dialog, null);
        mProgressDialog.setContentView(view);
        mProgressDialog.setCancelable(cancelable);
        mProgressDialog.show();
        // Callers write progress text into this view while the dialog is shown.
        return (TextView) view.findViewById(R.id.progress_text);
    }
}
