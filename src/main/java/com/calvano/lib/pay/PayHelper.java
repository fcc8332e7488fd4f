/*
 * Sends a payment request to a PaymentUtil chosen by payment code: ALIPAY builds an AlipayUtil and
 * WECHAT builds a WXPayUtil, and that object reports back through the callback. When the
 * parameters are null or the code has no case, no payment starts, and the callback, if one is
 * given, gets a FAILED PayResult with a message.
 */
package com.calvano.lib.pay;

import android.app.Activity;

import com.calvano.lib.pay.alipay.AlipayUtil;
import com.calvano.lib.pay.wx.WXPayUtil;

public class PayHelper {

    public static void pay(Activity context, int payment, PayParameter payParameter, PayResultCallback payResultCallback) {
        if (payParameter != null) {
            PaymentUtil paymentUtil = null;
            switch (payment) {
                case PayParameter.ALIPAY:
                    paymentUtil = new AlipayUtil();
                    break;
                case PayParameter.WECHAT:
                    paymentUtil = new WXPayUtil();
                    break;
            }
            if (paymentUtil != null) {
                paymentUtil.pay(context, payParameter, payResultCallback);
            } else {
                if (payResultCallback != null) {
                    payResultCallback.onPayReturn(payment, new PayResult(PayResult.FAILED, "暂不支持此支付方式"));
                }
            }
        } else {
            if (payResultCallback != null) {
                payResultCallback.onPayReturn(payment, new PayResult(PayResult.FAILED, "支付参数为空"));
            }
        }
    }
}
