/*
 * Registers a new account by phone. The screen binds LoginService, and once the binder connects it
 * sets itself as the service's callback. The SMS-code button checks the phone number, starts a
 * 59-second countdown on mHandler and asks the service for a code. The register button checks four
 * fields and sends them to registerByPhone. Results come back through onSuccess and onFailed: a
 * successful registration is followed by a phone-and-password login, and a successful login opens
 * MainActivity.
 */
package com.priritra.hongchang.login;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;

import com.calvano.lib.util.ToastUtil;
import com.priritra.hongchang.BaseActivity;
import com.priritra.hongchang.MainActivity;
import com.priritra.hongchang.R;

public class PhoneRegisterActivity extends BaseActivity implements View.OnClickListener, LoginService.LoginCallback {

    private EditText mPhoneText;
    private Button mGetSMSCodeButton;
    private EditText mSMSCodeText;
    private EditText mUserNameText;
    private EditText mPwdText;
    private Button mRegisterButton;
    /**
     * Stores the bound service and makes this activity its LoginCallback, so results arrive in
     * onSuccess and onFailed. onServiceDisconnected clears the reference, so register and
     * getSMSCode fall back to their failure toasts.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mLoginService = ((LoginService.LoginBinder)service).getService();
            mLoginService.setLoginCallback(PhoneRegisterActivity.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mLoginService = null;
        }
    };

    /**
     * Null until onServiceConnected runs, and null again after onServiceDisconnected.
     */
    private LoginService mLoginService;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("手机注册");
        Intent intent = new Intent(this, LoginService.class);
        bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
        mRegisterButton = (Button)findViewById(R.id.register);
        mPhoneText = (EditText)findViewById(R.id.phone);
        mSMSCodeText = (EditText)findViewById(R.id.sms_code);
        mGetSMSCodeButton = (Button)findViewById(R.id.get_sms_code);
        mPwdText = (EditText)findViewById(R.id.pwd);
        mUserNameText = (EditText)findViewById(R.id.nickname);
    }

    /**
     * Runs the SMS button countdown, with arg1 as the seconds left. A positive value disables the
     * button, shows the count and posts arg1 - 1 one second later, while 0 restores the label and
     * enables the button. Starting from 59, the button reads 59 down to 1 and is enabled again 59
     * seconds after the first message.
     */
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if (msg.arg1 > 0){
                mGetSMSCodeButton.setEnabled(false);
                mGetSMSCodeButton.setText(msg.arg1 + "\"后获取");
                mHandler.sendMessageDelayed(mHandler.obtainMessage(0, msg.arg1 - 1, 0), 1000);
            } else {
                mGetSMSCodeButton.setText("获取验证码");
                mGetSMSCodeButton.setEnabled(true);
            }
        }
    };
    @Override
    protected void onDestroy() {
        unbindService(mServiceConnection);
        // Drops pending countdown ticks so the handler stops updating the button once the activity
        // is destroyed.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    protected int getContentViewId() {
        return R.layout.activity_phone_register;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.register:
                register();
                break;
            case R.id.get_sms_code:
                getSMSCode();
                break;
        }
    }

    /**
     * Only the length is checked: fewer than 11 characters fails, and any longer text, non-digits
     * included, passes.
     */
    private boolean checkPhoneNumber(){
        boolean res = true;
        String phone = mPhoneText.getText().toString();
        if (phone.length() < 11){
            ToastUtil.showShortToast(this, "请输入正确的手机号码");
            mPhoneText.requestFocus();
            res = false;
        }
        return res;
    }

    private boolean checkSMSCodeNumber(){
        boolean res = true;
        String code = mSMSCodeText.getText().toString();
        if (code.length() < 6){
            ToastUtil.showShortToast(this, "验证码位数不正确");
            mSMSCodeText.requestFocus();
            res = false;
        }
        return res;
    }

    private boolean checkInputPassword(){
        boolean res = true;
        // TextUtils.isEmpty fails only a null or zero-length entry, so a password made of spaces
        // passes.
        if (TextUtils.isEmpty(mPwdText.getText())){
            ToastUtil.showShortToast(this, "请输入密码");
            mPwdText.requestFocus();
            res = false;
        }
        return res;
    }

    private boolean checkUserName(){
        boolean res = true;
        if (TextUtils.isEmpty(mUserNameText.getText())){
            ToastUtil.showShortToast(this, "请输入昵称");
            mUserNameText.requestFocus();
            res = false;
        }
        return res;
    }
    private void register(){
        // The && chain stops at the first check that fails, so only that field shows its toast and
        // takes focus. The fields are checked in this order: phone, code, password, nickname.
        if (checkPhoneNumber() && checkSMSCodeNumber() && checkInputPassword() && checkUserName()){
            if (mLoginService != null){
                showProgressDialog();
                String phone = mPhoneText.getText().toString();
                String smsCode = mSMSCodeText.getText().toString();
                String pwd = mPwdText.getText().toString();
                String userName = mUserNameText.getText().toString();
                // A checked male radio button maps to gender 2. Anything else, including no button
                // checked, maps to 3.
                int gender = (((RadioButton)findViewById(R.id.male)).isChecked() ? 2 : 3);
                mLoginService.registerByPhone(smsCode, phone, pwd, userName, gender, null);
            } else {
                ToastUtil.showLongToast(this, "注册失败");
            }
        }
    }

    private void getSMSCode(){
        if (checkPhoneNumber()){
            if (mLoginService != null){
                showProgressDialog();
                // The countdown starts before the server replies. onFailed with REQUEST_CODE
                // cancels it.
                mHandler.sendMessage(mHandler.obtainMessage(0, 59, 0));
                String phone = mPhoneText.getText().toString();
                mLoginService.getSMSCode(phone);
            } else {
                ToastUtil.showLongToast(this, "验证码获取失败");
            }
        }
    }
    @Override
    public void onSuccess(int requestCode) {
        switch (requestCode){
            // After REQUEST_REGISTER, sends event REQUEST_CODE and logs in with the phone and
            // password just entered. The progress dialog stays open until that login reports back.
            case LoginService.REQUEST_REGISTER:
                sendEventCode(LoginService.REQUEST_CODE);
                String phone = mPhoneText.getText().toString();
                String pwd = mPwdText.getText().toString();
                mLoginService.loginByPhoneWithPassword(phone, pwd);
                break;
            case LoginService.REQUEST_DYNAMIC_KEY://登录成功，进入主界面
                dismissProgressDialog();
                startActivity(MainActivity.class);
                finish();
                break;
            // Any other request code, REQUEST_CODE included, only closes the dialog.
            default:
                dismissProgressDialog();
                break;
        }
    }

    @Override
    public void onFailed(int requestCode) {
        // The dialog closes on every failure, so a failed registration or login leaves the user on
        // this screen with the fields intact.
        dismissProgressDialog();
        switch (requestCode){
            case LoginService.REQUEST_CODE:
                // Removing the pending tick and posting a message with arg1 0 resets the SMS
                // button at once, so a new code can be requested.
                mHandler.removeCallbacksAndMessages(null);
                mHandler.sendEmptyMessage(0);
                break;
            default:
                break;
        }
    }
}
