/*
 * Settings screen whose switch stores its state under NOTIFICATION_SWITCH and calls initQQXg or
 * closeQQXg on the application, refusing toggles less than 3 seconds apart. It shows the image
 * cache size in megabytes and can clear it. The other rows open feedback, web pages or
 * invitations, or log out.
 */
package com.priritra.hongchang.me;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.calvano.lib.util.PreferenceUtil;
import com.calvano.lib.util.ToastUtil;
import com.priritra.hongchang.BaseActivity;
import com.priritra.hongchang.HCApplication;
import com.priritra.hongchang.R;
import com.priritra.hongchang.common.WebViewActivity;
import com.priritra.hongchang.login.LoginActivity;
import com.priritra.hongchang.util.HCImageUtil;

import java.text.DecimalFormat;

/**
 * 设置界面
 */
public class SettingActivity extends BaseActivity implements View.OnClickListener {

    private TextView mCacheSizeView;                        // 缓存大小显示
    private CheckBox mNotificationSwitch;                   // 通知开关,启用或关闭通知
    /**
     * Time of the last accepted toggle; it starts at 0, so the first toggle is always accepted.
     */
    private long mPreviousSwitchTime;                       // 最后一次切换通知开关的时间

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle("设置");

        mNotificationSwitch = (CheckBox) findViewById(R.id.notification_switch);
        // The stored state is applied before the listener is attached, so it does not count as a
        // toggle.
        mNotificationSwitch.setChecked(PreferenceUtil.readBoolean(this, "NOTIFICATION_SWITCH"));
        mNotificationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
                // A toggle within 3000 ms of the last accepted one is undone; for example, after
                // one accepted at t=10000, a toggle at t=12000 is reverted and one at t=13000 goes
                // through.
                if (System.currentTimeMillis() - mPreviousSwitchTime < 3000) {
                    ToastUtil.showShortToast(SettingActivity.this, "你的操作太频繁啦");
                    // The listener is removed while reverting so that setChecked does not call
                    // back and count as a new toggle; inside the anonymous class, this is the
                    // listener itself, which is attached again.
                    mNotificationSwitch.setOnCheckedChangeListener(null);
                    mNotificationSwitch.setChecked(!isChecked);
                    mNotificationSwitch.setOnCheckedChangeListener(this);
                } else {
                    // Only accepted toggles reset the timer, so reverted attempts do not lengthen
                    // the wait.
                    mPreviousSwitchTime = System.currentTimeMillis();
                    if (isChecked) {
                        ((HCApplication) getApplication()).initQQXg();
                    } else {
                        ((HCApplication) getApplication()).closeQQXg();
                    }
                    // Saved only after the application call, and never for a reverted toggle.
                    PreferenceUtil.save(SettingActivity.this, "NOTIFICATION_SWITCH", isChecked);
                }
            }
        });

        mCacheSizeView = (TextView) findViewById(R.id.cache_size);
        long cacheSize = HCImageUtil.getCacheSize();
        // A negative size is shown as 0.
        if (cacheSize < 0) {
            cacheSize = 0;
        }
        // Converts bytes to megabytes with one decimal, so 1572864 bytes gives 1.5; exactly 0
        // shows "0", while a very small size shows "0.0".
        float sizeM = (float) cacheSize / 1024f / 1024f;
        mCacheSizeView.setText(sizeM == 0 ? "0" : new DecimalFormat("0.0").format(sizeM));
    }

    @Override
    protected int getContentViewId() {
        return R.layout.activity_setting;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cache_layout:
                clearCache();
                break;
            case R.id.feedback_layout:
                startActivity(FeedbackActivity.class);
                break;
            case R.id.private_layout:
                WebViewActivity.start(this, "隐私声明", "http://app.example/home/index/privacy");
                break;
            case R.id.about_layout:
                WebViewActivity.start(this, "关于我们", "http://app.example/home/index/aboutUs");
                break;
            case R.id.invite_layout:
                startActivity(InviteActivity.class);
                break;
            case R.id.logout_layout:
                logout();
                break;
        }
    }

    /**
     * 清理缓存
     */
    private void clearCache() {
        // The label is set to 0 without measuring the cache again.
        HCImageUtil.clearCache();
        ToastUtil.showShortToast(this, "缓存已清理");
        mCacheSizeView.setText("0");
    }

    /**
     * 退出登录
     */
    private void logout() {
        ((HCApplication) getApplication()).logout();
        ToastUtil.showShortToast(this, "已退出登录");
        // The login screen is started after the application's logout call.
        startActivity(LoginActivity.class);
    }
}
