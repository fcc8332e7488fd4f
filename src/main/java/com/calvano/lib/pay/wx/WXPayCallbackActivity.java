package com.calvano.lib.pay.wx;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.calvano.lib.pay.PayResult;
import com.tencent.mm.sdk.constants.ConstantsAPI;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * WeChat opens the app's wxapi.WXPayEntryActivity, a subclass of this, with the payment result. The
 * result goes to WXPayUtil's waiting callback and the screen closes; an intent that carries nothing
 * from WeChat just closes it.
 */
public abstract class WXPayCallbackActivity extends Activity implements IWXAPIEventHandler {

    private IWXAPI mWXAPI;

    /**
     * 微信支付注册AppID
     */
    protected abstract String getWXAppId();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mWXAPI = WXAPIFactory.createWXAPI(this, getWXAppId());
        if (!mWXAPI.handleIntent(getIntent(), this)) {
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if (!mWXAPI.handleIntent(intent, this)) {
            finish();
        }
    }

    @Override
    public void onReq(BaseReq req) {
    }

    /**
     * errCode 0 is paid, -2 cancelled by the user, anything else failed.
     */
    @Override
    public void onResp(BaseResp resp) {
        if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            int code;
            switch (resp.errCode) {
                case 0:
                    code = PayResult.SUCCESS;
                    break;
                case -2:
                    code = PayResult.CANCEL;
                    break;
                default:
                    code = PayResult.FAILED;
                    break;
            }
            WXPayUtil.onPayResult(new PayResult(code, resp.errStr, "errCode=" + resp.errCode + ";errStr=" + resp.errStr));
        }
        finish();
    }
}
