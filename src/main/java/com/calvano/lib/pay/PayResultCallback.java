package com.calvano.lib.pay;

/**
 * The payment argument echoes the code given to PayHelper.pay, even when that code is unsupported.
 */
public interface PayResultCallback {

    /**
     * 支付返回结果回调
     *
     * @param payment      支付方式
     * @param payResult    支付结果
     */
    void onPayReturn(int payment, PayResult payResult);
}
