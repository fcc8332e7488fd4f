/*
 * Base type for payment parameters, holding the payment codes that PayHelper switches on.
 */
package com.calvano.lib.pay;

public abstract class PayParameter {

    //支付宝支付方式
    public static final int ALIPAY = 1;
    //微信支付方式
    public static final int WECHAT = 2;
    //银联支付方式
    public static final int BANKCARD = 3;

}
