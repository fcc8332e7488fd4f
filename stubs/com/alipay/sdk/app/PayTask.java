// Stand-in for the Alipay SDK: there is no Alipay here, so no order is ever paid. An empty order
// fails (resultStatus 4000); any other order ends as if the user closed the pay screen (6001),
// unless a test sets sResult (by reflection) to another answer, e.g. resultStatus 9000 (paid).
package com.alipay.sdk.app;

import android.app.Activity;
import android.text.TextUtils;

public class PayTask {

    static String sResult = "resultStatus={6001};memo={用户中途取消};result={}";

    public PayTask(Activity activity) {
    }

    /**
     * Pays the order the server signed; blocks until the payment ends, so call it off the main
     * thread. Returns "resultStatus={code};memo={text};result={}".
     */
    public String pay(String orderInfo, boolean isShowPayLoading) {
        if (TextUtils.isEmpty(orderInfo)) {
            return "resultStatus={4000};memo={订单支付失败};result={}";
        }
        return sResult;
    }
}
