/*
 * Holds the outcome of a payment: a status code (FAILED, CANCEL, SUCCESS or WAITING), a text
 * description and optional returned data. The no-argument constructor leaves code at FAILED.
 */
package com.calvano.lib.pay;

public class PayResult {

    //支付失败
    public static final int FAILED = -1;
    //支付取消
    public static final int CANCEL = 0;
    //支付成功
    public static final int SUCCESS = 1;
    //支付等待确认
    public static final int WAITING = 2;


    /**
     * 返回码
     */
    public int code = FAILED;
    /**
     * 支付结果描述
     */
    public String description;
    /**
     * 返回的数据
     */
    public String resultString;

    public PayResult() {
    }

    public PayResult(int code, String description) {
        this.code = code;
        this.description = description;
    }

    public PayResult(int code, String description, String resultString) {
        this.code = code;
        this.description = description;
        this.resultString = resultString;
    }
}
