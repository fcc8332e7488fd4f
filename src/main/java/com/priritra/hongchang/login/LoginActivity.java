/*
 * Signs the user in through a third-party platform, or hands off to the phone login screen.
 * onCreate binds LoginService, and the connection makes this activity the service's callback. A
 * platform button starts Umeng OAuth. mUMAuthListener first sees action 0 when authorization
 * completes and asks for the profile; it then sees action 2 with the profile map, turns it into an
 * id, name, avatar, sex and login type, and passes them to LoginService.loginByThirdParty. The
 * service answers through onSuccess, which opens MainActivity and finishes, or through onFailed,
 * which only hides the progress dialog.
 */
package com.priritra.hongchang.login;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;

import com.calvano.lib.util.JsonUtil;
import com.calvano.lib.util.PreferenceUtil;
import com.calvano.lib.util.ToastUtil;
import com.priritra.hongchang.BaseActivity;
import com.priritra.hongchang.HCApplication;
import com.priritra.hongchang.MainActivity;
import com.priritra.hongchang.R;
import com.priritra.hongchang.entity.SinaProfile;
import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.Map;

public class LoginActivity extends BaseActivity implements View.OnClickListener, LoginService.LoginCallback {

    /**
     * Null until onServiceConnected runs, and null again after a disconnect; the profile step
     * checks it and reports a failed login instead of using it.
     */
    private LoginService mLoginService;
    private UMShareAPI mShareAPI;

    /**
     * Taking the callback here means every later result of the service's login chain arrives in
     * onSuccess or onFailed below.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mLoginService = ((LoginService.LoginBinder)service).getService();
            mLoginService.setLoginCallback(LoginActivity.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mLoginService = null;
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mShareAPI = UMShareAPI.get(this);

        Intent intent = new Intent(this, LoginService.class);
        // Binding is asynchronous, so a tap right after launch can reach the profile step while
        // mLoginService is still null.
        bindService(intent, mServiceConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        // Pairs with the bindService call in onCreate.
        unbindService(mServiceConnection);
        super.onDestroy();
    }

    @Override
    protected int getContentViewId() {
        return R.layout.activity_login;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.login_sina_weibo:{
                loginByThirdParty(SHARE_MEDIA.SINA);
                break;
            }
            case R.id.login_wechat:{
                loginByThirdParty(SHARE_MEDIA.WEIXIN);
                break;
            }
            case R.id.login_qq:{
                loginByThirdParty(SHARE_MEDIA.QQ);
                break;
            }
            case R.id.login_phone:{
                loginByPhone();
                break;
            }
        }
    }

    /**
     * Maps the platform to a display name used only in the not-installed toast, then starts
     * authorization with mUMAuthListener.
     */
    private void loginByThirdParty(SHARE_MEDIA platform){
        String platformName = null;
        if (platform == SHARE_MEDIA.SINA){
            platformName = "新浪微博";
        }else if (platform == SHARE_MEDIA.QQ){
            platformName = "QQ";
        }else if (platform == SHARE_MEDIA.WEIXIN){
            platformName = "微信";
        }
        // The install check runs only for the three named platforms; any other value leaves
        // platformName null and goes straight to authorization.
        if (!TextUtils.isEmpty(platformName) && !mShareAPI.isInstall(LoginActivity.this, platform)){
            ToastUtil.showLongToast(LoginActivity.this, "未安装" + platformName);
            return;
        }
        // The dialog is shown before the call so that a synchronous exception can dismiss it
        // again; errors reported later arrive in onError instead.
        try{
            showProgressDialog();
            mShareAPI.doOauthVerify(this, platform, mUMAuthListener);
        }catch (Exception ignored){
            dismissProgressDialog();
            ToastUtil.showLongToast(LoginActivity.this, "第三方授权失败");
        }
    }

    private void loginByPhone(){
        // The phone screen binds the service itself and takes over the callback, so this screen is
        // closed rather than kept underneath.
        startActivity(PhoneLoginActivity.class);

        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The SDK receives its authorization result through this activity; forwarding it here lets
        // the SDK call mUMAuthListener.
        mShareAPI.onActivityResult(requestCode, resultCode, data);
    }

    private UMAuthListener mUMAuthListener = new UMAuthListener() {
        @Override
        public void onComplete(SHARE_MEDIA platform, int action, Map<String, String> data) {
            // Runs on both completions, so the dialog stays up from authorization through the
            // profile request.
            showProgressDialog();

            // 0：授权完成；2：获取用户资料完成
            switch (action){
                case 0:{
                    // Passes this same listener, so the profile result comes back into onComplete
                    // with action 2.
                    mShareAPI.getPlatformInfo(LoginActivity.this, platform, this);
                    break;
                }
                case 2:{
                    if (mLoginService != null){
                        if (data != null){
                            // 性别：2为男，3为女；登录类型：2为QQ，3为微信，4为新浪微博
                            String id = null, screenName = null, avatarUrl = null;
                            // Sex starts at 2 and becomes 3 whenever the platform's gender field
                            // is missing or is not its male value: for WEIXIN, "1" keeps 2, while
                            // "2" or null gives 3. loginType stays -1 if no branch fills it.
                            int sex = 2, loginType = -1;
                            if (platform == SHARE_MEDIA.QQ){
                                id = data.get("openid");
                                screenName = data.get("screen_name");
                                avatarUrl = data.get("profile_image_url");
                                String sexStr = data.get("gender");
                                if (TextUtils.isEmpty(sexStr) || !sexStr.equals("男")) {
                                    sex = 3;
                                }
                                loginType = 2;
                            }else if (platform == SHARE_MEDIA.WEIXIN){
                                id = data.get("openid");
                                screenName = data.get("nickname");
                                avatarUrl = data.get("headimgurl");
                                String sexStr = data.get("sex");
                                if (TextUtils.isEmpty(sexStr) || !sexStr.equals("1")) {
                                    sex = 3;
                                }
                                loginType = 3;
                            }else if (platform == SHARE_MEDIA.SINA){
                                // This platform returns its profile as one JSON string under
                                // "result". If parsing gives null, loginType stays -1 and the flow
                                // ends in the failure toast below.
                                String sinaData = data.get("result");
                                SinaProfile sinaProfile = JsonUtil.parseObject(sinaData, SinaProfile.class);
                                if (sinaProfile != null){
                                    id = sinaProfile.idstr;
                                    screenName = sinaProfile.screen_name;
                                    avatarUrl = sinaProfile.avatar_large;
                                    if (TextUtils.isEmpty(sinaProfile.gender) || !sinaProfile.gender.equals("m")){
                                        sex = 3;
                                    }
                                    loginType = 4;
                                }
                            }

                            if (loginType != -1) {
                                // From here the service drives the rest of the chain; the dialog
                                // stays up until onSuccess or onFailed.
                                mLoginService.loginByThirdParty(loginType, id, avatarUrl, screenName, sex);
                            } else {
                                dismissProgressDialog();
                                ToastUtil.showLongToast(LoginActivity.this, "登录失败");
                            }
                        }else {
                            dismissProgressDialog();
                            ToastUtil.showLongToast(LoginActivity.this, "登录失败");
                        }
                    }else {
                        dismissProgressDialog();
                        ToastUtil.showLongToast(LoginActivity.this, "登录失败");
                    }
                    break;
                }
            }
        }

        @Override
        public void onError(SHARE_MEDIA platform, int action, Throwable t) {
            // The authorization step and the profile step get different toasts; any other action
            // code only hides the dialog.
            dismissProgressDialog();
            switch (action){
                case 0:{
                    ToastUtil.showLongToast(LoginActivity.this, "第三方授权失败");
                    break;
                }
                case 2:{
                    ToastUtil.showLongToast(LoginActivity.this, "获取第三方账户资料失败");
                    break;
                }
            }
        }

        @Override
        public void onCancel(SHARE_MEDIA platform, int action) {
            // A cancelled authorization or profile request only hides the dialog and shows no
            // toast.
            dismissProgressDialog();
        }
    };

    @Override
    public void onSuccess(int requestCode) {
        // In the third-party flow this arrives with REQUEST_DYNAMIC_KEY, the service's last step.
        // The notification switch is saved as on before the main screen opens.
        PreferenceUtil.save(this, "NOTIFICATION_SWITCH", true);
        ((HCApplication) getApplication()).initQQXg();

        startActivity(MainActivity.class);
        dismissProgressDialog();

        finish();
    }

    @Override
    public void onFailed(int requestCode) {
        // The service has already shown its own failure toast, so only the dialog is closed here.
        dismissProgressDialog();
    }
}
