// Stand-in for the old WeChat SDK: the request and response types.
package com.tencent.mm.sdk.constants;

public class ConstantsAPI {

    public static final int COMMAND_PAY_BY_WX = 5;
}
