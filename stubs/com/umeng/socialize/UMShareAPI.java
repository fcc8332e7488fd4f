// Stand-in for the Umeng social SDK: signs in with the account the stub.signin setting names.
package com.umeng.socialize;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSONObject;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.HashMap;
import java.util.Map;

/**
 * The system property stub.signin names the account signed in on every platform, as
 * "uid,name,avatarUrl,gender" with gender 男 or 女. While it is unset no platform app is installed:
 * isInstall answers false and sign-in and profile requests fail. Answers come on the main thread.
 */
public class UMShareAPI {

    private static final int ACTION_AUTHORIZE = 0;
    private static final int ACTION_GET_PROFILE = 2;

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public static UMShareAPI get(Context context) {
        return new UMShareAPI();
    }

    public boolean isInstall(Activity activity, SHARE_MEDIA platform) {
        return account() != null;
    }

    /** Answers with the account's uid. */
    public void doOauthVerify(Activity activity, final SHARE_MEDIA platform, final UMAuthListener listener) {
        final String[] account = account();
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (account == null) {
                    listener.onError(platform, ACTION_AUTHORIZE, new IllegalStateException("no account signed in"));
                } else {
                    Map<String, String> data = new HashMap<>();
                    data.put("uid", account[0]);
                    listener.onComplete(platform, ACTION_AUTHORIZE, data);
                }
            }
        });
    }

    /** Answers with the account's profile, keyed as the platform names its fields. */
    public void getPlatformInfo(Activity activity, final SHARE_MEDIA platform, final UMAuthListener listener) {
        final String[] account = account();
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (account == null) {
                    listener.onError(platform, ACTION_GET_PROFILE, new IllegalStateException("no account signed in"));
                } else {
                    listener.onComplete(platform, ACTION_GET_PROFILE, profile(platform, account));
                }
            }
        });
    }

    private static Map<String, String> profile(SHARE_MEDIA platform, String[] account) {
        boolean male = "男".equals(account[3]);
        Map<String, String> data = new HashMap<>();
        switch (platform) {
            case SINA:
                JSONObject user = new JSONObject();
                user.put("idstr", account[0]);
                user.put("screen_name", account[1]);
                user.put("avatar_large", account[2]);
                user.put("gender", male ? "m" : "f");
                data.put("result", user.toJSONString());
                break;
            case WEIXIN:
            case WEIXIN_CIRCLE:
                data.put("openid", account[0]);
                data.put("unionid", account[0]);
                data.put("nickname", account[1]);
                data.put("headimgurl", account[2]);
                data.put("sex", male ? "1" : "2");
                break;
            default:
                data.put("openid", account[0]);
                data.put("screen_name", account[1]);
                data.put("profile_image_url", account[2]);
                data.put("gender", account[3]);
                break;
        }
        return data;
    }

    /** No sign-in screen is ever started, so there is no result to take. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /** {uid, name, avatarUrl, gender}, or null while stub.signin is unset. */
    private static String[] account() {
        String setting = System.getProperty("stub.signin");
        if (setting == null) {
            return null;
        }
        String[] account = setting.split(",", 4);
        return account.length == 4 ? account : null;
    }
}
