/*
 * Carries the fields for one login attempt. loginType holds one of the LOGIN_TYPE constants, and
 * the JSONField annotations map appId and userId to the keys appid and userid.
 */
package com.priritra.hongchang.entity;

import com.alibaba.fastjson.annotation.JSONField;
import com.calvano.lib.net.BasicResponseData;

public class LoginInfo extends BasicResponseData {
	public static final int LOGIN_TYPE_PHONE = 1;
	public static final int LOGIN_TYPE_QQ = 2;
	public static final int LOGIN_TYPE_WECHAT = 3;
	public static final int LOGIN_TYPE_SINA_WEIBO = 4;
	public int loginType;
	@JSONField(name="appid")
	public String appId;
	public String loginAccount;
	
	public String password;
	
	public String thirdPartyUserId;
	@JSONField(name="userid")
	public String userId;
}
