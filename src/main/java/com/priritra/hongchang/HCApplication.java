/*
 * Holds the session for the whole process. At start it restores the saved login info, loads that
 * account's dest time and key through Constant, and registers for push when the notification
 * switch is on. It keeps the user's own detail only in memory and tracks each activity that has
 * been created and not yet destroyed. Logout uses that list to close the UI after it unregisters
 * push and clears the stored login data.
 */
package com.priritra.hongchang;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.calvano.lib.util.PreferenceUtil;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.priritra.hongchang.entity.GoddessDetail;
import com.priritra.hongchang.entity.LoginInfo;
import com.priritra.hongchang.util.Constant;
import com.tencent.android.tpush.XGPushManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 应用：登录信息、用户自己的详情、消息推送
 */
public class HCApplication extends Application {
    private static final String LOGIN_INFO = "LOGIN_INFO";

    private LoginInfo mLoginInfo;
    private GoddessDetail mSelfDetail;
    private final List<Activity> mActivityList = new ArrayList<>();

    @Override
    public void onCreate() {
        super.onCreate();
        Fresco.initialize(this);
        // Null when no login was saved; MainActivity then redirects to the login page.
        mLoginInfo = PreferenceUtil.readObject(this, LOGIN_INFO, LoginInfo.class);
        if (mLoginInfo != null) {
            Constant.initDestTimeAndDynamicKey(this, mLoginInfo.loginAccount);
            // An unset switch reads as false, so push stays off until the preference has been
            // saved as true.
            if (PreferenceUtil.readBoolean(this, "NOTIFICATION_SWITCH")) initQQXg();
        }
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                mActivityList.add(activity);
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                mActivityList.remove(activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }
        });
    }

    public LoginInfo getLoginInfo() {
        return mLoginInfo;
    }

    public void setLoginInfo(LoginInfo loginInfo) {
        mLoginInfo = loginInfo;
        // Persisted as JSON under LOGIN_INFO so that the next process start restores the same
        // session.
        PreferenceUtil.save(this, LOGIN_INFO, loginInfo);
    }

    public GoddessDetail getSelfDetail() {
        return mSelfDetail;
    }

    public void setSelfDetail(GoddessDetail selfDetail) {
        // Not persisted, so after a restart it stays null until MainActivity requests it again.
        mSelfDetail = selfDetail;
    }

    /**
     * 退出登录：清除登录信息与token，关闭所有页面
     */
    public void logout() {
        closeQQXg();
        mLoginInfo = null;
        mSelfDetail = null;
        PreferenceUtil.remove(this, LOGIN_INFO);
        PreferenceUtil.remove(this, "TOKEN");
        // Iterates a copy because destruction callbacks remove entries from mActivityList.
        for (Activity activity : new ArrayList<>(mActivityList)) {
            activity.finish();
        }
    }

    public void initQQXg() {
        XGPushManager.registerPush(this);
    }

    public void closeQQXg() {
        XGPushManager.unregisterPush(this);
    }
}
