/*
 * Runs phone registration, phone login and third-party login as chains of asynchronous requests
 * through LoginRequester. Each request is tagged with a code, so the single mRequestCallback can
 * route its reply to the next step. The entry points store the user's details in mLoginInfoMap and
 * start a verification request; a verified reply leads to the login or register request. A
 * successful login stores LoginInfo in the request helper and in HCApplication, fetches a token on
 * a worker thread whose result returns through mHandler, then fetches the dynamic key, and only
 * then calls onSuccess(REQUEST_DYNAMIC_KEY). Every failure path clears the map, shows a toast
 * chosen by request code and calls onFailed.
 */
package com.priritra.hongchang.login;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.calvano.lib.net.RequestCallback;
import com.calvano.lib.util.EncryptUtil;
import com.calvano.lib.util.JsonUtil;
import com.calvano.lib.util.SystemUtil;
import com.calvano.lib.util.ToastUtil;
import com.priritra.hongchang.HCApplication;
import com.priritra.hongchang.entity.LoginInfo;
import com.priritra.hongchang.net.LoginRequester;
import com.priritra.hongchang.util.Constant;
import com.priritra.hongchang.util.HCEncryptUtil;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * 负责用户登录相关功能的Service
 * 登录成功后的会话信息会保存到系统环境（{@link HCApplication#getLoginInfo()}）
 */
public class LoginService extends Service{

    /**
     * onSuccess only ever receives REQUEST_CODE (SMS code sent), REQUEST_REGISTER (registration
     * done) or REQUEST_DYNAMIC_KEY (login chain done); REQUEST_LOGIN and REQUEST_TOKEN reach a
     * callback only through onFailed.
     */
    public static final int REQUEST_CODE = 1000, REQUEST_LOGIN = 1004, REQUEST_REGISTER = 1005,
            REQUEST_TOKEN = 1006, REQUEST_DYNAMIC_KEY = 1007;

    /**
     * Verification steps that come before a login or registration; a callback can still see these
     * values in onFailed.
     */
    private static final int REQUEST_VERIFY_CODE_FOR_LOGIN = 1001, REQUEST_VERIFY_CODE_FOR_REGISTER = 1002,
        REQUEST_VERIFY_BEFORE_LOGIN = 1003;


    /**
     * Created in onCreate with mRequestCallback, so every reply from it lands in that callback.
     */
    private LoginRequester mLoginRequester;
    /**
     * The service holds one callback; whoever called setLoginCallback last receives all results,
     * no matter which screen started the request.
     */
    private LoginCallback mLoginCallback;
    /**
     * Holds the pending flow's inputs between requests under the keys "logintype", "userphone",
     * "pwd", "thirdid", "headerurl", "username", "sex" and "destime". Each entry point replaces
     * it, and it is set to null after a successful login reply or any failure.
     */
    private Map<String, Object> mLoginInfoMap;

    public interface LoginCallback{
        void onSuccess(int requestCode);
        void onFailed(int requestCode);
    }

    /**
     * Created with the service on the main thread, so requestToken's worker thread hands its
     * result back here and the callback chain continues on the main thread.
     */
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case REQUEST_TOKEN:{
                    if (msg.obj == null){
                        // A missing token becomes a REQUEST_TOKEN failure, which shows the
                        // login-failed toast.
                        mRequestCallback.onRequestFailure(REQUEST_TOKEN, null);
                    }else {
                        mLoginRequester.getRequestHelper().storeToken(msg.obj.toString());
                        // After storing the token, a synthetic reply with responseCode 1 is sent,
                        // so the REQUEST_TOKEN branch below moves on to the dynamic key.
                        mRequestCallback.onRequestSuccess(REQUEST_TOKEN, 1, null);
                    }
                    break;
                }
            }
        }
    };

    private RequestCallback mRequestCallback = new RequestCallback() {
        @Override
        public void onRequestSuccess(int requestCode, int responseCode, String responseData) {
            // A responseCode of 1 means success for every step. Any code a branch does not accept
            // is turned into onRequestFailure with a null Throwable.
            switch (requestCode){
                case REQUEST_TOKEN:{
                    switch (responseCode){
                        case 1:{
                            requestDynamicKey();
                            break;
                        }
                        default:{
                            onRequestFailure(requestCode, null);
                            break;
                        }
                    }
                    break;
                }
                case REQUEST_CODE:{
                    switch (responseCode){
                        case 1:
                        // 10013 is handled exactly like 1 here.
                        case 10013:{
                            ToastUtil.showShortToast(LoginService.this, "验证码发送成功");

                            if (mLoginCallback != null) {
                                mLoginCallback.onSuccess(requestCode);
                            }
                            break;
                        }
                        default:{
                            onRequestFailure(requestCode, null);
                            break;
                        }
                    }
                    break;
                }
                case REQUEST_VERIFY_CODE_FOR_REGISTER:{
                    switch (responseCode){
                        case 1:{
                            // Reached only after the SMS code checks out. The password sent is the
                            // encrypted MD5 form stored by registerByPhone, and sex is unboxed
                            // from the Integer put there.
                            mLoginRequester.registerByPhone(mLoginInfoMap.get("userphone").toString(),
                                    (String) mLoginInfoMap.get("pwd"), (String) mLoginInfoMap.get("username"),
                                    (int) mLoginInfoMap.get("sex"), (String) mLoginInfoMap.get("headerurl"), REQUEST_REGISTER);
                            break;
                        }
                        default:{
                            onRequestFailure(requestCode, null);
                            break;
                        }
                    }
                    break;
                }
                case REQUEST_REGISTER:{
                    // Registration ends the chain; no login request follows it.
                    if (responseCode != 1) {
                        onRequestFailure(requestCode, null);
                    } else if (mLoginCallback != null) {
                        mLoginCallback.onSuccess(requestCode);
                    }
                    break;
                }
                case REQUEST_VERIFY_BEFORE_LOGIN:{
                    switch (responseCode){
                        case 1:
                        // 10017 is accepted like 1. login() returns false when the map has been
                        // cleared, the reply has no allowcode, or logintype is absent, and that
                        // false becomes a failure.
                        case 10017:{
                            if (!login(responseData)){
                                onRequestFailure(requestCode, null);
                            }
                            break;
                        }
                        default:{
                            onRequestFailure(requestCode, null);
                            break;
                        }
                    }
                    break;
                }
                case REQUEST_VERIFY_CODE_FOR_LOGIN:{
                    switch (responseCode){
                        case 1:{
                            // After an SMS-code check the map has no "pwd", so login() sends a
                            // null password.
                            if (!login(responseData)){
                                onRequestFailure(requestCode, null);
                            }
                            break;
                        }
                        default:{
                            onRequestFailure(requestCode, null);
                            break;
                        }
                    }
                    break;
                }
                case REQUEST_LOGIN:{
                    switch (responseCode){
                        case 1:{
                            LoginInfo loginInfo = JsonUtil.parseObject(responseData, LoginInfo.class);
                            if (loginInfo != null) {
                                // The reply's appId is stored decrypted. loginType and password
                                // come from the map, so the password is the encrypted MD5 form, or
                                // null after an SMS-code login.
                                loginInfo.appId = HCEncryptUtil.urlDecodeDecrypt(loginInfo.appId);
                                
                                loginInfo.loginType = (int)mLoginInfoMap.get("logintype");
                                loginInfo.password = (String)mLoginInfoMap.get("pwd");

                                //用户帐号由登录时保存的信息填入
                                switch (loginInfo.loginType) {
                                    case 1:{
                                        loginInfo.loginAccount = mLoginInfoMap.get("userphone").toString();
                                        break;
                                    }
                                    default:{
                                        loginInfo.thirdPartyUserId = mLoginInfoMap.get("thirdid").toString();
                                        loginInfo.loginAccount = loginInfo.thirdPartyUserId;
                                        break;
                                    }
                                }

                                // This must happen before the dynamic-key step, which reads
                                // loginAccount back from HCApplication.
                                mLoginRequester.getRequestHelper().setLoginInfo(loginInfo);
                                ((HCApplication)getApplication()).setLoginInfo(loginInfo);

                                mLoginInfoMap = null;//在整个登陆过程中的信息就不需要保存了

                                // The token request runs asynchronously; its outcome comes back
                                // into this callback as REQUEST_TOKEN through mHandler.
                                requestToken();
                            }else {
                                onRequestFailure(requestCode, null);
                            }
                            break;
                        }
                        default:{
                            onRequestFailure(requestCode, null);
                            break;
                        }
                    }
                    break;
                }
                case REQUEST_DYNAMIC_KEY:{
                    switch (responseCode){
                        case 1:{
                            String destTime = JsonUtil.parseString(responseData, "destime");
                            String dynamicKey = JsonUtil.parseString(responseData, "dynamickey");

                            // Only the key is decrypted; destTime is stored as received.
                            dynamicKey = HCEncryptUtil.urlDecodeDecrypt(dynamicKey);

                            LoginInfo loginInfo = ((HCApplication)getApplication()).getLoginInfo();

                            // Both Constant calls are keyed by the account saved in the
                            // REQUEST_LOGIN step.
                            Constant.initDestTimeAndDynamicKey(LoginService.this, loginInfo.loginAccount);
                            Constant.updateDestTimeAndDynamicKey(LoginService.this, loginInfo.loginAccount,
                                    destTime, dynamicKey);

                            if (mLoginCallback != null) {
                                // The only success report of a login chain; it is sent with
                                // REQUEST_DYNAMIC_KEY.
                                mLoginCallback.onSuccess(requestCode);
                            }
                            break;
                        }
                        default:{
                            onRequestFailure(requestCode, null);
                            break;
                        }
                    }
                    break;
                }
            }
        }

        @Override
        public void onRequestFailure(int requestCode, Throwable throwable) {
            mLoginInfoMap = null;//登录、注册或校验失败后就不需要保存用户的私密信息了

            // Code and registration failures get their own toasts, a rejected SMS code in either
            // flow reads as a wrong code, and every later login step shows the same login-failed
            // text.
            switch (requestCode){
                case REQUEST_REGISTER:{
                    ToastUtil.showLongToast(LoginService.this, "注册失败");
                    break;
                }
                case REQUEST_CODE:{
                    ToastUtil.showLongToast(LoginService.this, "验证码获取失败");
                    break;
                }
                case REQUEST_VERIFY_CODE_FOR_REGISTER:
                case REQUEST_VERIFY_CODE_FOR_LOGIN:{
                    ToastUtil.showLongToast(LoginService.this, "验证码错误，请核对后重试");
                    break;
                }
                case REQUEST_VERIFY_BEFORE_LOGIN:
                case REQUEST_LOGIN:
                case REQUEST_TOKEN:
                case REQUEST_DYNAMIC_KEY:
                    ToastUtil.showLongToast(LoginService.this, "登录失败");
                    break;
            }

            // Called after the toast, so a screen only needs to hide its progress dialog.
            if (mLoginCallback != null) {
                mLoginCallback.onFailed(requestCode);
            }
        }
    };

    /*
------------------------------------Service生命周期------------------------------------
         */

    @Override
    public void onCreate() {
        super.onCreate();
        // The callback already exists at this point, because field initializers run before
        // onCreate.
        mLoginRequester = new LoginRequester(this, mRequestCallback);
    }

    /**
     * 获取动态秘钥
     */
    private void requestDynamicKey(){
        // The last request of a login chain; its reply is handled in the REQUEST_DYNAMIC_KEY
        // branch.
        mLoginRequester.getDynamicKey(REQUEST_DYNAMIC_KEY);
    }

    /**
     * 获取Token
     */
    public void requestToken(){
        // The helper's requestToken returns its result directly, so it runs on a new thread. The
        // result is posted to mHandler rather than handled here.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String token = mLoginRequester.getRequestHelper().requestToken();
                // An empty token is posted as null, so mHandler treats it as a failure.
                if (TextUtils.isEmpty(token)){
                    mHandler.sendMessage(mHandler.obtainMessage(REQUEST_TOKEN, null));
                }else {
                    mHandler.sendMessage(mHandler.obtainMessage(REQUEST_TOKEN, token));
                }
            }
        }).start();
    }

    /**
     * 登录
     */
    private boolean login(String responseData){
        // allowcode comes from the verification reply and is passed on to the login request. A
        // null map means the flow has already failed or finished.
        if (mLoginInfoMap == null
                || TextUtils.isEmpty(JsonUtil.parseString(responseData, "allowcode"))
                || !mLoginInfoMap.containsKey("logintype")){
            return false;
        }
        String allowCode = JsonUtil.parseString(responseData, "allowcode");
        int loginType = (int)mLoginInfoMap.get("logintype");
        switch (loginType){
            case 1:{
                String phone = mLoginInfoMap.get("userphone").toString();
                Object pwd = mLoginInfoMap.get("pwd");
                // Password login passes the encrypted MD5 string; SMS-code login stored no "pwd"
                // and passes null.
                mLoginRequester.loginByPhone(allowCode, phone, pwd == null ? null : pwd.toString(),
                        REQUEST_LOGIN);
                break;
            }
            default:{
                String id = mLoginInfoMap.get("thirdid").toString();
                String headerUrl = mLoginInfoMap.get("headerurl").toString();
                String username = mLoginInfoMap.get("username").toString();
                // sex was stored as an Integer and goes through its string form back to int, for
                // example 3 to "3" to 3.
                int sex = SystemUtil.string2Int(mLoginInfoMap.get("sex").toString());
                mLoginRequester.loginByThirdParty(allowCode, loginType, id, headerUrl, username, sex, REQUEST_LOGIN);
                break;
            }
        }
        return true;
    }

    /**
     * 设置登录回调
     * @param loginCallback 登录回调实例
     */
    public void setLoginCallback(LoginCallback loginCallback){
        // Replaces any earlier callback, so results go to whichever screen set it last.
        mLoginCallback = loginCallback;
    }

    /**
     * 获取短信验证码
     * @param phone 手机号码
     */
    public void getSMSCode(String phone){
        // The reply arrives as REQUEST_CODE, where 1 and 10013 both count as sent.
        mLoginRequester.getSMSCode(phone, REQUEST_CODE);
    }

    /**
     * 通过手机号注册新用户
     * @param code 短信验证码
     * @param phone 手机号码
     * @param pwd 用户输入的原始密码
     * @param username 昵称
     * @param sex 性别（2为男，3为女）
     * @param image 头像URL地址
     */
    public void registerByPhone(String code, String phone, String pwd, String username, int sex, String image){
        // Everything the register request needs is stored before the SMS code is checked, because
        // that request is sent from the verification reply.
        mLoginInfoMap = new WeakHashMap<>();
        mLoginInfoMap.put("destime", Constant.getCurrentDestTime());
        mLoginInfoMap.put("userphone", phone);
        mLoginInfoMap.put("username", username);
        mLoginInfoMap.put("sex", sex);
        mLoginInfoMap.put("logintype", 1);

        // The raw password is hashed with MD5 and then encrypted, and only the result is kept.
        String md5Password = EncryptUtil.md5Encrypt(pwd);
        String sysPassword = HCEncryptUtil.encrypt(md5Password);
        mLoginInfoMap.put("pwd", sysPassword);
        mLoginInfoMap.put("headerurl", image);

        mLoginRequester.verifySMSCode(phone, code, REQUEST_VERIFY_CODE_FOR_REGISTER);
    }

    /**
     * 通过手机号进行登录
     * @param phone 用户输入的手机号
     * @param pwd 用户输入的原始密码
     */
    public void loginByPhoneWithPassword(String phone, String pwd){

        //此处仅保存信息，在登录校验通过后登陆

        mLoginInfoMap = new WeakHashMap<>();
        mLoginInfoMap.put("logintype", 1);
        mLoginInfoMap.put("destime", Constant.getCurrentDestTime());
        mLoginInfoMap.put("userphone", phone);

        String md5Password = EncryptUtil.md5Encrypt(pwd);
        String sysPassword = HCEncryptUtil.encrypt(md5Password);
        mLoginInfoMap.put("pwd", sysPassword);

        // The verification reply supplies the allowcode that login() needs; the stored phone and
        // password are read only then.
        verifyBeforeLogin();
    }

    /**
     * 通过手机验证码方式进行登录
     * @param phone 用户输入的手机号
     * @param code 用户获取到的短信验证码
     */
    public void loginByPhoneWithSMSCode(String phone, String code){

        //此处仅保存信息，在登录校验通过后登陆

        mLoginInfoMap = new WeakHashMap<>();
        mLoginInfoMap.put("logintype", 1);
        mLoginInfoMap.put("destime", Constant.getCurrentDestTime());
        mLoginInfoMap.put("userphone", phone);

        // The code check answers with the allowcode the login then uses, in place of beforelogin.
        mLoginRequester.verifySMSCode(phone, code, REQUEST_VERIFY_CODE_FOR_LOGIN);
    }

    /**
     * 通过第三方账号进行登录
     * @param loginType 登录的第三方账号类型
     * @param thirdPartyId 第三方账号ID
     * @param headerUrl 用户头像
     * @param userName 用户昵称
     * @param sex 性别（2为男，3为女）
     */
    public void loginByThirdParty(int loginType, String thirdPartyId, String headerUrl,
                                     String userName, int sex){
        // A loginType of 1 would send login() down the phone branch, which reads "userphone"; that
        // key is not stored here.
        mLoginInfoMap = new WeakHashMap<>();
        mLoginInfoMap.put("logintype", loginType);
        mLoginInfoMap.put("destime", Constant.getCurrentDestTime());
        mLoginInfoMap.put("thirdid", thirdPartyId);
        mLoginInfoMap.put("headerurl", headerUrl);
        mLoginInfoMap.put("username", userName);
        mLoginInfoMap.put("sex", sex);

        verifyBeforeLogin();
    }

    /**
     * 请求服务器登陆校验
     */
    private void verifyBeforeLogin(){
        // Sends only the request code; the map is read when the reply arrives.
        mLoginRequester.verifyBeforeLogin(REQUEST_VERIFY_BEFORE_LOGIN);
    }

    /*
    ------------------------------------绑定Service------------------------------------
     */

    /**
     * Service与Activity通信的纽带
     */
    public class LoginBinder extends Binder{
        /**
         * Hands the bound activity this instance, so it can call the public methods directly.
         */
        public LoginService getService(){
            return LoginService.this;
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder, and every binder returns this same service.
        return new LoginBinder();
    }
}
