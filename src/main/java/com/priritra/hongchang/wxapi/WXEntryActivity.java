/*
 * Inherits the Umeng social library's WeChat callback handling unchanged and adds no members of
 * its own.
 */
package com.priritra.hongchang.wxapi;

import com.umeng.socialize.weixin.view.WXCallbackActivity;

public class WXEntryActivity extends WXCallbackActivity {
}
