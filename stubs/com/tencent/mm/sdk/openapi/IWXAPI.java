// Stand-in for the old WeChat SDK: the app's link to the WeChat app.
package com.tencent.mm.sdk.openapi;

import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;

public interface IWXAPI {

    boolean registerApp(String appId);

    boolean isWXAppInstalled();

    /** True when WeChat took the request. */
    boolean sendReq(BaseReq req);

    /** True when the intent carried something from WeChat, which then went to the handler. */
    boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
}
