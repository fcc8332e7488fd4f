/*
 * Builds an SDK PayReq from a string of key=value pairs joined by '&', and also keeps the app id
 * in its own field.
 */
package com.calvano.lib.pay.wx;

import android.text.TextUtils;

import com.calvano.lib.pay.PayParameter;
import com.tencent.mm.sdk.modelpay.PayReq;

public class WXParameter extends PayParameter {

    /**
     * 微信支付参数
     */
    public PayReq wxPayReq;
    /**
     * 微信支付注册AppID
     */
    public String appId;

    /**
     * 微信支付参数串构造参数
     *
     * @param payParamterStr 微信支付参数串
     */
    public WXParameter(String payParamterStr) {
        // On null or empty input, both wxPayReq and appId stay null.
        if (!TextUtils.isEmpty(payParamterStr)) {
            wxPayReq = new PayReq();
            // packageValue is set to a fixed value before parsing, because no input key is mapped
            // to it.
            wxPayReq.packageValue = "Sign=WXPay";//固定值
            String[] parameters = payParamterStr.split("[&]");
            for (int i = 0; i < parameters.length; i++) {
                // The split is at the first '=', so later '=' signs stay in the value: "sign=ab="
                // gives key "sign" and value "ab=". Pieces with no '=' are skipped.
                int equalIndex = parameters[i].indexOf("=");
                if (equalIndex != -1) {
                    String key = parameters[i].substring(0, equalIndex);
                    String value = parameters[i].substring(equalIndex + 1);
                    // Keys match regardless of case. Unknown keys are ignored, and a repeated key
                    // overwrites the earlier value.
                    if ("appid".equalsIgnoreCase(key)) {
                        appId = value;
                        wxPayReq.appId = value;
                    } else if ("noncestr".equalsIgnoreCase(key)) {
                        wxPayReq.nonceStr = value;
                    } else if ("partnerid".equalsIgnoreCase(key)) {
                        wxPayReq.partnerId = value;
                    } else if ("prepayid".equalsIgnoreCase(key)) {
                        wxPayReq.prepayId = value;
                    } else if ("sign".equalsIgnoreCase(key)) {
                        wxPayReq.sign = value;
                    } else if ("timestamp".equalsIgnoreCase(key)) {
                        wxPayReq.timeStamp = value;
                    }
                }
            }
        }
    }
}
