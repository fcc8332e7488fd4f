/*
 * Extends the library's request helper with this app's token handling: it builds the common fields
 * each request carries, fetches a new access token when the base class asks, and keeps the token
 * in preferences. setLoginInfo must be called first, because without login info requestToken
 * returns null and createRequestDataMap returns an empty map. Results from the base class pass
 * through a wrapper callback that logs each success or failure and then forwards it to the
 * callback given to the constructor. The key "access-token" links the pieces: it names the token
 * in each request map and the field read from the token reply, and it is what getTokenKey reports.
 */
package com.priritra.hongchang.net;

import android.content.Context;

import com.calvano.lib.net.BasicRequestHelper;
import com.calvano.lib.net.RequestCallback;
import com.calvano.lib.util.EncryptUtil;
import com.calvano.lib.util.JsonUtil;
import com.calvano.lib.util.PreferenceUtil;
import com.priritra.hongchang.entity.LoginInfo;
import com.priritra.hongchang.util.Constant;
import com.priritra.hongchang.util.HCEncryptUtil;
import com.priritra.hongchang.util.LogUtil;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Response;

/**
 * 网络请求类，实现了重新获取token，解析resultCode等功能
 *
 */
public class NetRequestHelper extends BasicRequestHelper {
    //登录信息，用来替换这些数据，提供Token信息
    private LoginInfo mLoginInfo;
    /**
     * May be null; both wrapper methods check it before forwarding.
     */
    private RequestCallback mExternalCallback;

    public NetRequestHelper(Context context, RequestCallback callBack) {
        super(context, Constant.serverUrl("http://app.appserver.example/"), Constant.serverUrl("https://secapp.appserver.example/"));
        mExternalCallback = callBack;
        // Wraps the external callback so that every result is logged first; with a null external
        // callback, the logging still happens and only the forwarding is skipped.
        setRequestCallback(new RequestCallback() {
            @Override
            public void onRequestSuccess(int requestCode, int resultCode, String data) {
                LogUtil.d("NetRequest","onRequestSuccess: " + requestCode + ", " + resultCode + ", " + data);
                if(mExternalCallback != null) mExternalCallback.onRequestSuccess(requestCode, resultCode, data);
            }

            @Override
            public void onRequestFailure(int requestCode, Throwable throwable) {
                LogUtil.e("NetRequest","onRequestFailure: " + requestCode);
                if(mExternalCallback != null) mExternalCallback.onRequestFailure(requestCode, throwable);
            }
        });
    }

    public void setLoginInfo(LoginInfo loginInfo) {
        mLoginInfo = loginInfo;
    }

    public LoginInfo getLoginInfo() {
        return mLoginInfo;
    }

    @Override
    public String requestToken() {
        if (mLoginInfo != null) {
            // stateCode is a millisecond timestamp sent encrypted as "state"; the reply must echo
            // it in plain form, and verifyToken compares the two, so a reply meant for an earlier
            // request is rejected.
            String stateCode = String.valueOf(System.currentTimeMillis());
            String encodeStateCode = HCEncryptUtil.urlEncodeEncrypt(stateCode);
            // Seconds since the epoch, narrowed to int.
            int nowTimeStamp = (int) (System.currentTimeMillis() / 1000);
            // The clock is read again here, so noncestr can differ from stateCode by a few
            // milliseconds.
            String noncestr = String.valueOf(System.currentTimeMillis());
            // The string is built as noncestr, timestamp, credential, appid in that fixed order;
            // changing the order or a field name changes the SHA signature computed from it.
            StringBuilder arg = new StringBuilder("noncestr=" + noncestr + "&timestamp=" + nowTimeStamp);
            // 登录类型1为账号密码登录，否则为第三方登录
            if (mLoginInfo.loginType == 1) {
                arg.append("&password=" + mLoginInfo.password);
            } else {
                arg.append("&thirdpass=" + mLoginInfo.thirdPartyUserId);
            }
            arg.append("&appid=" + mLoginInfo.appId);
            // The credential reaches the request only through this digest; the password or
            // third-party id itself is not put into the map.
            String signature = EncryptUtil.shaEncrypt(arg.toString());

            Map<String, Object> map = new HashMap<>();
            map.put("appid",HCEncryptUtil.urlEncodeEncrypt(mLoginInfo.appId));
            map.put("state", encodeStateCode);
            map.put("timestamp", nowTimeStamp);
            map.put("noncestr", noncestr);
            map.put("signature",signature);
            // The reply comes back directly as a Response, so this call waits for it; destime is
            // added to the query string, not the map.
            Response<String> response = makeSyncSecPostRequest("Connect/User/authToken?destime=" + Constant.getCurrentDestTime(), map);
            // A null response or an empty body falls through to return null, as does a reply that
            // fails verification.
            if (response != null && response.body() != null) {
                String rawData = String.valueOf(response.body());
                if (verifyToken(stateCode, rawData)) {
                    return parseServerToken(rawData);
                }
            }
        }
        return null;
    }
    /**
     * Accepts the reply only when retcode is 1 and its state equals the plain stateCode that was
     * sent encrypted.
     */
    private boolean verifyToken(String sourceStateCode, String data) {
        if (parseServerResultCode(data) == 1) {
            String state = JsonUtil.parseString(data, "state");
            if (sourceStateCode.equals(state)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int parseServerResultCode(String data) {
        return JsonUtil.parseInt(data,"retcode");
    }

    private String parseServerToken(String data) {
        // The token is read from access-token and passed through HCEncryptUtil.urlDecodeDecrypt
        // before it goes back to the base class.
        return HCEncryptUtil.urlDecodeDecrypt(JsonUtil.parseString(data, "access-token"));
    }


    @Override
    protected boolean isTokenExpired(int resultCode) {
        // An invalid token (10010) and a user not yet authenticated (10021) both count as expired.
        return resultCode == ResultCode.TOKEN_INVALID || resultCode == ResultCode.USER_NOT_AUTH;
    }

    @Override
    public String getStoreToken() {
        // Returns null when the context reference yields nothing; storeToken skips saving in the
        // same case.
        if(mContext.get() != null){
            return PreferenceUtil.readString(mContext.get(),"TOKEN");
        } else {
            return null;
        }
    }

    @Override
    public void storeToken(String token) {
        if(mContext.get() != null){
            PreferenceUtil.save(mContext.get(),"TOKEN",token);
        }
    }

    public Map<String, Object> createRequestDataMap() {
        return createRequestDataMap(false);
    }

    public Map<String, Object> createRequestDataMap(boolean carryUserId) {
        Map<String, Object> map;
        if (mLoginInfo != null) {
            map = new HashMap<>();
            map.put("destime", Constant.getCurrentDestTime());
            map.put("appid", HCEncryptUtil.urlEncodeEncrypt(mLoginInfo.appId));
            String token = getStoreToken();
            // A missing stored token is sent as an empty access-token rather than left out, so the
            // key appears in every request built with login info.
            if(token == null) token = "";
            map.put("access-token", token);
            // userid is added only on request; the no-argument overload passes false.
            if (carryUserId) map.put("userid", HCEncryptUtil.urlEncodeEncrypt(mLoginInfo.userId));
        } else {
            // Without login info the map is empty, with no destime, appid or token.
            map = new HashMap<>();
        }
        return map;
    }

    @Override
    public String getTokenKey() {
        return "access-token";
    }
}
