/*
 * Login screen for a phone number and password. It binds LoginService and makes itself the
 * service's callback both on connection and on every resume, because the register screen opened
 * from here takes the callback while it is open. After checking the phone length and that a
 * password was entered, it shows the progress dialog and starts loginByPhoneWithPassword.
 * onSuccess then opens MainActivity, and onFailed hides the dialog.
 */
package com.priritra.hongchang.login;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.calvano.lib.util.ToastUtil;
import com.priritra.hongchang.BaseActivity;
import com.priritra.hongchang.MainActivity;
import com.priritra.hongchang.R;

public class PhoneLoginActivity extends BaseActivity implements View.OnClickListener, LoginService.LoginCallback {

    private EditText mPhoneText, mPwdText;
    private Button mLoginButton;
    private LoginService mLoginService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("手机登录");

        Intent intent = new Intent(this, LoginService.class);
        // Binding is asynchronous; until onServiceConnected runs, mLoginService is null and
        // login() shows a failure toast instead.
        bindService(intent, mServiceConnection, BIND_AUTO_CREATE);

        mLoginButton = (Button) findViewById(R.id.login);
        mPhoneText = (EditText) findViewById(R.id.phone);
        mPwdText = (EditText) findViewById(R.id.pwd);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The register screen takes the shared service's callback while it is open; take it back.
        if (mLoginService != null) mLoginService.setLoginCallback(this);
    }

    @Override
    protected void onDestroy() {
        unbindService(mServiceConnection);
        super.onDestroy();
    }

    @Override
    protected int getContentViewId() {
        return R.layout.activity_phone_login;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.login:{
                login();
                break;
            }
            case R.id.register:{
                startActivity(PhoneRegisterActivity.class);
                break;
            }
        }
    }

    @Override
    protected void onEventCodeReceived(int code) {
        // Any other event code leaves this screen open.
        if (code == LoginService.REQUEST_CODE){
            finish();
        }
    }

    private boolean checkPhoneNumber(){
        String phone = mPhoneText.getText().toString();
        // Only the length is checked: 10 characters is rejected, 11 or more passes, and the input
        // is not checked for digits.
        if (phone.length() < 11){
            ToastUtil.showShortToast(this, "请输入正确的手机号码");
            mPhoneText.requestFocus();
            return false;
        }
        return true;
    }

    private boolean checkInputPassword(){
        // Input made only of whitespace is not empty, so it passes this check.
        if (TextUtils.isEmpty(mPwdText.getText())) {
            ToastUtil.showShortToast(PhoneLoginActivity.this, "请输入密码");
            mPwdText.requestFocus();
            return false;
        }
        return true;
    }

    private void login(){
        if (checkPhoneNumber() && checkInputPassword()) {
            if (mLoginService != null) {
                showProgressDialog();

                String phone = mPhoneText.getText().toString();
                String pwd = mPwdText.getText().toString();

                // The service hashes and encrypts the password itself; the outcome comes back
                // through onSuccess or onFailed.
                mLoginService.loginByPhoneWithPassword(phone, pwd);
            }else {
                ToastUtil.showLongToast(PhoneLoginActivity.this, "登录失败");
            }
        }
    }


    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mLoginService = ((LoginService.LoginBinder)service).getService();
            mLoginService.setLoginCallback(PhoneLoginActivity.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mLoginService = null;
        }
    };

    @Override
    public void onSuccess(int requestCode) {
        // In the password flow this arrives with REQUEST_DYNAMIC_KEY, after the token and dynamic
        // key are in place; this screen is not finished here.
        dismissProgressDialog();

        startActivity(MainActivity.class);
    }

    @Override
    public void onFailed(int requestCode) {
        // The service has already shown the failure toast, so only the dialog is closed.
        dismissProgressDialog();
    }
}
