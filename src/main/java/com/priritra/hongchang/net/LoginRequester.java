/*
 * Builds the login and registration requests on the inherited mRequestHelper. Every method except
 * getDynamicKey uses the no-argument createRequestDataMap with makeSecPostRequest; getDynamicKey
 * instead uses createRequestDataMap(true) with plain makePostRequest. Both login calls run the
 * allowcode through HCEncryptUtil.urlDecodeDecrypt before sending, and destime comes from
 * Constant.getCurrentDestTime when the map is built.
 */
package com.priritra.hongchang.net;

import android.content.Context;
import android.text.TextUtils;

import com.calvano.lib.net.RequestCallback;
import com.priritra.hongchang.util.Constant;
import com.priritra.hongchang.util.HCEncryptUtil;

import java.util.Map;

public class LoginRequester extends BaseRequester {

	public LoginRequester(Context context, RequestCallback callback) {
		super(context, callback);
	}

	public void getDynamicKey(int requestCode) {
		Map<String, Object> dataMap = mRequestHelper.createRequestDataMap(true);
		mRequestHelper.makePostRequest("Connect/Secret/dynamic", dataMap, requestCode);
	}

	public void getSMSCode(String phoneNum, int requestCode) {
		Map<String, Object> dataMap = mRequestHelper.createRequestDataMap();
		dataMap.put("userphone", phoneNum);
		// destime is added here, in registerByPhone, in both logins and in verifyBeforeLogin, but
		// not in verifySMSCode.
		dataMap.put("destime", Constant.getCurrentDestTime());
		mRequestHelper.makeSecPostRequest("Login/User/requestcheckcode", dataMap, requestCode);
	}

	public void verifySMSCode(String phoneNum, String checkCode, int requestCode) {
		Map<String, Object> dataMap = mRequestHelper.createRequestDataMap();
		dataMap.put("userphone", phoneNum);
		dataMap.put("checkcode", checkCode);
		mRequestHelper.makeSecPostRequest("Login/User/checkcode", dataMap, requestCode);
	}

	public void registerByPhone(String phone, String pwd, String nickName, int sex, String headUrl, int requestCode) {
		Map<String, Object> dataMap = mRequestHelper.createRequestDataMap();
		dataMap.put("destime", Constant.getCurrentDestTime());
		dataMap.put("userphone", phone);
		dataMap.put("username", nickName);
		dataMap.put("sex", sex);

		// pwd arrives already hashed by LoginService (MD5, then encrypt), as in loginByPhone.
		dataMap.put("pwd", pwd);
		dataMap.put("headerurl", headUrl);
		mRequestHelper.makeSecPostRequest("Login/User/register", dataMap, requestCode);
	}

	public void loginByPhone(String allowCode, String phone, String pwd, int requestCode) {
		Map<String, Object> dataMap = mRequestHelper.createRequestDataMap();
		dataMap.put("allowcode", HCEncryptUtil.urlDecodeDecrypt(allowCode));
		dataMap.put("logintype", 1);
		dataMap.put("destime", Constant.getCurrentDestTime());
		dataMap.put("userphone", phone);
		// TextUtils.isEmpty is true for both null and "", so either leaves the pwd key out
		// entirely instead of sending an empty value.
		if (!TextUtils.isEmpty(pwd)) {
			dataMap.put("pwd", pwd);
		}
		mRequestHelper.makeSecPostRequest("Login/User/login", dataMap, requestCode);
	}

	public void loginByThirdParty(String allowcode, int logintype, String thirdId, String headUrl, String nickName, int sex, int requestCode) {
		Map<String, Object> dataMap = mRequestHelper.createRequestDataMap();
		dataMap.put("allowcode", HCEncryptUtil.urlDecodeDecrypt(allowcode));
		dataMap.put("logintype", logintype);
		dataMap.put("destime", Constant.getCurrentDestTime());
		// thirdId goes through urlEncodeEncrypt, the opposite direction from allowcode; headUrl,
		// nickName and sex are sent as given.
		dataMap.put("thirdid", HCEncryptUtil.urlEncodeEncrypt(thirdId));
		dataMap.put("headerurl", headUrl);
		dataMap.put("username", nickName);
		dataMap.put("sex", sex);
		mRequestHelper.makeSecPostRequest("Login/User/login", dataMap, requestCode);
	}

	public void verifyBeforeLogin(int requestCode) {
		Map<String, Object> dataMap = mRequestHelper.createRequestDataMap();
		// Nothing beyond the base map and destime is sent.
		dataMap.put("destime", Constant.getCurrentDestTime());
		mRequestHelper.makeSecPostRequest("Login/User/beforelogin", dataMap, requestCode);
	}


	/**
	 * Returns the very helper instance this requester posts through, not a copy.
	 */
	public NetRequestHelper getRequestHelper() {
		return mRequestHelper;
	}

}
