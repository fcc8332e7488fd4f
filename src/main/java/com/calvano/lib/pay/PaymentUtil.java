package com.calvano.lib.pay;

import android.app.Activity;

/**
 * One subclass per channel. PayHelper creates a new instance for every payment.
 */
public abstract class PaymentUtil {

    /**
     * 支付
     *
     * @param context           上下文Activity对象
     * @param payParameter      支付参数
     * @param payResultCallback 支付结果回调
     */
    public abstract void pay(Activity context, PayParameter payParameter, PayResultCallback payResultCallback);
}
