/*
 * WeChat payment callback activity that reuses the library's pay callback handling, logs a debug
 * message once created, and overrides the WeChat app id lookup with a fixed string.
 */
package com.priritra.hongchang.wxapi;

import android.os.Bundle;

import com.calvano.lib.pay.wx.WXPayCallbackActivity;
import com.priritra.hongchang.util.LogUtil;

public class WXPayEntryActivity extends WXPayCallbackActivity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    LogUtil.d("WXPayEntryActivity", "Pay return");
  }

  @Override
  protected String getWXAppId() {
    return "YOUR_WX_APP_ID";
  }
}
