/*
 * Carries a single parameter string for AlipayUtil, stored exactly as given.
 */
package com.calvano.lib.pay.alipay;

import com.calvano.lib.pay.PayParameter;

public class AlipayParameter extends PayParameter {

    /**
     * 阿里支付参数串
     */
    public String parameters;

    /**
     * @param parameters 阿里支付参数串
     */
    public AlipayParameter(String parameters) {
        this.parameters = parameters;
    }
}
