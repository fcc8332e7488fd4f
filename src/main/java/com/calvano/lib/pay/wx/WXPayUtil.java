/*
 * Starts a WeChat payment and routes its result to the caller's callback. pay() checks the request
 * and that WeChat is installed, stores the callback in a static field, then sends the request;
 * WXPayCallbackActivity later calls onPayResult, which takes the stored callback out and invokes
 * it. Only one payment can wait at a time, because a second pay() overwrites the stored callback.
 */
package com.calvano.lib.pay.wx;

import android.app.Activity;

import com.calvano.lib.pay.PayParameter;
import com.calvano.lib.pay.PayResult;
import com.calvano.lib.pay.PayResultCallback;
import com.calvano.lib.pay.PaymentUtil;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * 微信支付. Failures to start the payment are reported at once; otherwise WeChat answers later
 * through WXPayCallbackActivity, which hands the result to the callback kept here.
 */
public class WXPayUtil extends PaymentUtil {

    /**
     * 正在等待微信支付结果的回调
     */
    private static PayResultCallback sPayResultCallback;

    @Override
    public void pay(Activity context, PayParameter payParameter, PayResultCallback payResultCallback) {
        WXParameter parameter = (WXParameter) payParameter;
        if (parameter.wxPayReq == null) {
            onPayReturn(payResultCallback, new PayResult(PayResult.FAILED, "支付参数错误"));
            return;
        }
        IWXAPI api = WXAPIFactory.createWXAPI(context, parameter.appId);
        if (!api.isWXAppInstalled()) {
            onPayReturn(payResultCallback, new PayResult(PayResult.FAILED, "未安装微信"));
            return;
        }
        api.registerApp(parameter.appId);
        // Stored before sendReq so it is already in place when WeChat answers; cleared again if
        // sending fails, so a later result does not reach this caller.
        sPayResultCallback = payResultCallback;
        if (!api.sendReq(parameter.wxPayReq)) {
            sPayResultCallback = null;
            onPayReturn(payResultCallback, new PayResult(PayResult.FAILED, "调起微信支付失败"));
        }
    }

    /**
     * 微信返回支付结果, 交给等待中的回调 (只交一次)
     */
    static void onPayResult(PayResult payResult) {
        // Read and cleared before invoking, so a repeated result finds null and reaches no one.
        PayResultCallback payResultCallback = sPayResultCallback;
        sPayResultCallback = null;
        onPayReturn(payResultCallback, payResult);
    }

    private static void onPayReturn(PayResultCallback payResultCallback, PayResult payResult) {
        if (payResultCallback != null) {
            payResultCallback.onPayReturn(PayParameter.WECHAT, payResult);
        }
    }
}
