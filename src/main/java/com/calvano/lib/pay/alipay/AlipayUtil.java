package com.calvano.lib.pay.alipay;

import android.app.Activity;

import com.alipay.sdk.app.PayTask;
import com.calvano.lib.pay.PayParameter;
import com.calvano.lib.pay.PayResult;
import com.calvano.lib.pay.PayResultCallback;
import com.calvano.lib.pay.PaymentUtil;

/**
 * 支付宝支付. The SDK call blocks, so it runs on its own thread; the result comes back on the UI
 * thread with the SDK's raw result string.
 */
public class AlipayUtil extends PaymentUtil {

    @Override
    public void pay(final Activity context, PayParameter payParameter, final PayResultCallback payResultCallback) {
        final String parameters = ((AlipayParameter) payParameter).parameters;
        new Thread() {
            @Override
            public void run() {
                String resultString = new PayTask(context).pay(parameters, true);
                final PayResult payResult = parseResult(resultString);
                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (payResultCallback != null) {
                            payResultCallback.onPayReturn(PayParameter.ALIPAY, payResult);
                        }
                    }
                });
            }
        }.start();
    }

    /**
     * resultStatus 9000 is paid, 8000 is still being processed, 6001 is cancelled by the user and
     * anything else failed. The memo becomes the description.
     */
    private static PayResult parseResult(String resultString) {
        String status = getValue(resultString, "resultStatus");
        int code;
        if ("9000".equals(status)) {
            code = PayResult.SUCCESS;
        } else if ("8000".equals(status)) {
            code = PayResult.WAITING;
        } else if ("6001".equals(status)) {
            code = PayResult.CANCEL;
        } else {
            code = PayResult.FAILED;
        }
        return new PayResult(code, getValue(resultString, "memo"), resultString);
    }

    /**
     * 取结果串 "resultStatus={9000};memo={...};result={...}" 中 key 对应的值, 没有时为 null
     */
    private static String getValue(String resultString, String key) {
        if (resultString == null) {
            return null;
        }
        int start = resultString.indexOf(key + "={");
        if (start == -1) {
            return null;
        }
        start += key.length() + 2;
        int end = resultString.indexOf("}", start);
        return end == -1 ? null : resultString.substring(start, end);
    }
}
