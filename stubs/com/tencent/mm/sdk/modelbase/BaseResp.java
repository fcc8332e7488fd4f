// Stand-in for the old WeChat SDK: an answer WeChat hands back to the app. errCode 0 is success,
// -2 the user cancelled, anything else a failure.
package com.tencent.mm.sdk.modelbase;

public abstract class BaseResp {

    public int errCode;
    public String errStr;

    /** One of the ConstantsAPI types. */
    public abstract int getType();
}
