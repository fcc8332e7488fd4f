/*
 * Tests drive the app's QQ login, phone login and registration, SMS codes, logout, file upload and
 * token renewal through its real screens under Robolectric, against a StandInServer started once
 * for the class. The tests share process-wide state: the application object, the server's
 * accounts, stored preferences and the static HTTP client. A test that needs fresh state resets it
 * itself by logging out, clearing the self detail or nulling the client. Most checks click a view,
 * let pending work settle, and compare the latest toast text or the next activity.
 */
package com.priritra.hongchang;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.calvano.lib.net.OkHttpClientHelper;
import com.calvano.lib.util.PreferenceUtil;
import com.priritra.hongchang.login.LoginActivity;
import com.priritra.hongchang.login.LoginService;
import com.priritra.hongchang.login.PhoneLoginActivity;
import com.priritra.hongchang.login.PhoneRegisterActivity;
import com.priritra.hongchang.me.SettingActivity;
import com.priritra.hongchang.util.HCImageUtil;
import com.tencent.android.tpush.XGPushManager;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import server.StandInServer;

import static com.priritra.hongchang.AppLauncher.app;
import static com.priritra.hongchang.AppLauncher.follow;
import static com.priritra.hongchang.AppLauncher.settle;
import static com.priritra.hongchang.AppLauncher.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The login jobs through the screens against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * Runs once before any test, so every test reaches the same server; tests that call
     * startServer again use its return value to read SMS codes or reach its private maps.
     */
    @BeforeClass
    public static void server() {
        AppLauncher.startServer();
        AppLauncher.mainThreadCallbacks();
    }

    /**
     * The cast means the id must name a TextView (or subclass); an id that is missing gives a
     * NullPointerException and any other view type a ClassCastException.
     */
    private static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /**
     * Settles before reading the toast so that replies from the server have been handled; a click
     * that shows no toast returns an earlier toast's text, or null if none was shown in this test.
     */
    private static String click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        settle();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void thirdPartyLoginCreatesTheAccountOnceAndOpensMain() {
        // Logging in twice with the same QQ id must give the same decrypted app id, and a second
        // id a different one, which shows the account is created once per id and not per login.
        Activity main = AppLauncher.loginByQQ("qq-login", "小美");
        assertTrue(main instanceof MainActivity);
        assertTrue(XGPushManager.isRegistered(app())); // the login turned push on
        String appId = ((BaseActivity) main).getSelfDecryptAppId();
        ((HCApplication) app()).logout();
        assertEquals(appId, ((BaseActivity) AppLauncher.loginByQQ("qq-login", "小美")).getSelfDecryptAppId());
        assertNotEquals(appId, ((BaseActivity) AppLauncher.loginByQQ("qq-other", "小丽")).getSelfDecryptAppId());
    }

    @Test
    public void thirdPartyLoginWithoutAccountSaysSo() {
        // With the stub.signin property cleared, the QQ button is expected to report its toast and
        // start no activity.
        System.clearProperty("stub.signin");
        Activity login = start(new Intent(app(), LoginActivity.class));
        assertEquals("未安装QQ", click(login, R.id.login_qq));
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void phoneLoginChecksItsFieldsAndThePassword() {
        Activity login = start(new Intent(app(), PhoneLoginActivity.class));
        // The fields are checked in order: a seven-digit number is rejected before the password is
        // looked at, then an empty password, then a wrong one at the server, and only the correct
        // password opens MainActivity.
        type(login, R.id.phone, "1390000");
        assertEquals("请输入正确的手机号码", click(login, R.id.login));
        type(login, R.id.phone, "13900000001");
        assertEquals("请输入密码", click(login, R.id.login));
        type(login, R.id.pwd, "654321");
        assertEquals("登录失败", click(login, R.id.login));
        type(login, R.id.pwd, "123456");
        // Clicked directly rather than through click, because the check is on the activity started
        // next and follow takes care of the transition.
        login.findViewById(R.id.login).performClick();
        assertTrue(follow(login) instanceof MainActivity);
    }

    @Test
    public void smsCodeCountdownStartsAndAFailureResetsIt() {
        Activity register = start(new Intent(app(), PhoneRegisterActivity.class));
        TextView button = (TextView) register.findViewById(R.id.get_sms_code);
        type(register, R.id.phone, "13800000001");
        button.performClick();
        // Runs only the tasks already posted to the main looper, so the countdown's first tick is
        // visible before settle lets the server reply arrive.
        ShadowLooper.idleMainLooper();
        assertFalse(button.isEnabled());
        assertEquals("59\"后获取", button.getText().toString());
        settle();
        assertEquals("验证码发送成功", ShadowToast.getTextOfLatestToast());
        type(register, R.id.phone, "13900000001"); // already registered
        // The failed request must stop the countdown, enable the button again and restore its
        // label.
        assertEquals("验证码获取失败", click(register, R.id.get_sms_code));
        assertTrue(button.isEnabled());
        assertEquals("获取验证码", button.getText().toString());
    }

    @Test
    public void registerByPhoneCreatesTheAccountAndLogsIn() {
        Activity register = start(new Intent(app(), PhoneRegisterActivity.class));
        type(register, R.id.phone, "13800000002");
        click(register, R.id.get_sms_code);
        // A code that does not match the one the server sent is refused with a toast; the real
        // code is then read from the server by phone number.
        type(register, R.id.sms_code, "000000");
        type(register, R.id.pwd, "secret");
        type(register, R.id.nickname, "新人");
        assertEquals("验证码错误，请核对后重试", click(register, R.id.register));
        type(register, R.id.sms_code, AppLauncher.startServer().smsCode("13800000002"));
        register.findViewById(R.id.register).performClick();
        assertTrue(follow(register) instanceof MainActivity);

        ((HCApplication) app()).logout();
        // Logging in again with the password chosen at registration shows the account and password
        // were stored.
        Activity login = start(new Intent(app(), PhoneLoginActivity.class));
        type(login, R.id.phone, "13800000002");
        type(login, R.id.pwd, "secret");
        login.findViewById(R.id.login).performClick();
        assertTrue(follow(login) instanceof MainActivity);
    }

    @Test
    public void smsCodeLoginChecksTheCode() {
        Activity register = start(new Intent(app(), PhoneRegisterActivity.class));
        type(register, R.id.phone, "13800000003");
        click(register, R.id.get_sms_code);
        String code = AppLauncher.startServer().smsCode("13800000003");
        type(register, R.id.sms_code, code);
        type(register, R.id.pwd, "secret");
        type(register, R.id.nickname, "短信");
        register.findViewById(R.id.register).performClick();
        assertTrue(follow(register) instanceof MainActivity);
        ((HCApplication) app()).logout();

        // The service is built without an activity; the one-element array lets the anonymous
        // callback record the request code, since a captured local must be effectively final.
        LoginService service = Robolectric.buildService(LoginService.class).create().get();
        final int[] succeeded = new int[1];
        service.setLoginCallback(new LoginService.LoginCallback() {
            public void onSuccess(int requestCode) { succeeded[0] = requestCode; }
            public void onFailed(int requestCode) { }
        });
        // The wrong code must produce the error toast; the real code must reach onSuccess with
        // REQUEST_DYNAMIC_KEY.
        service.loginByPhoneWithSMSCode("13800000003", "000000");
        settle();
        assertEquals("验证码错误，请核对后重试", ShadowToast.getTextOfLatestToast());
        service.loginByPhoneWithSMSCode("13800000003", code);
        settle();
        assertEquals(LoginService.REQUEST_DYNAMIC_KEY, succeeded[0]);
    }

    @Test
    public void phoneLoginAfterLeavingTheRegisterScreenClosesItsDialog() {
        // Registers this service's binder so that any bindService call for LoginService made by
        // the activities receives it.
        ServiceController<LoginService> service = Robolectric.buildService(LoginService.class).create();
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), LoginService.class), service.get().onBind(null));
        ActivityController<PhoneLoginActivity> login = Robolectric.buildActivity(PhoneLoginActivity.class).setup();
        settle();
        // The login screen is stopped while a register screen is created and destroyed, then
        // restarted; the login that follows must leave its latest dialog closed.
        login.pause().stop();
        Robolectric.buildActivity(PhoneRegisterActivity.class).setup().pause().stop().destroy();
        settle();
        login.restart().resume();
        type(login.get(), R.id.phone, "13900000001");
        type(login.get(), R.id.pwd, "123456");
        click(login.get(), R.id.login);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void returningUserOpensMainAndTheMeTabShowsTheName() {
        AppLauncher.loginByQQ("returning", "回头客");
        Activity main = start(new Intent(app(), MainActivity.class));
        assertFalse(main.isFinishing());
        main.findViewById(R.id.tab_me).performClick();
        settle();
        // The me tab's fragment is looked up by the tag "tab3", and its name view must show the
        // nickname given at QQ login.
        TextView name = (TextView) ((MainActivity) main).getSupportFragmentManager().findFragmentByTag("tab3").getView().findViewById(R.id.name);
        assertEquals("回头客", name.getText().toString());
    }

    @Test
    public void logoutReturnsToTheLoginScreenForGood() {
        AppLauncher.loginByQQ("leaving", "过客");
        Activity settings = start(new Intent(app(), SettingActivity.class));
        settings.findViewById(R.id.logout_layout).performClick();
        // Logout must start LoginActivity and finish the settings screen; a new MainActivity set
        // up afterwards finishes itself, so the session does not come back.
        assertEquals(LoginActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        assertTrue(settings.isFinishing());
        assertTrue(Robolectric.buildActivity(MainActivity.class).setup().get().isFinishing());
    }

    @Test
    public void ossUploadIsServedBackAtItsUrl() throws Exception {
        // The file sits in the app's cache directory, and its content is the exact text checked
        // when it is read back.
        File file = new File(app().getCacheDir(), "photo.png");
        Files.write(file.toPath(), "picture bytes".getBytes("UTF-8"));
        final String[] url = new String[1];
        // The upload reports on its own callback, so a latch makes the test wait; both callbacks
        // count down, so a failure returns at once with url[0] null and the URL constructor then
        // throws.
        final CountDownLatch done = new CountDownLatch(1);
        HCImageUtil.uploadFileToAliyun(app(), file, null, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
            @Override
            public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                url[0] = HCImageUtil.assembleAliyunFilePath(request.getObjectKey());
                done.countDown();
            }

            @Override
            public void onFailure(PutObjectRequest request, ClientException clientException, ServiceException serviceException) {
                done.countDown();
            }
        });
        assertTrue(done.await(20, TimeUnit.SECONDS));
        try (InputStream in = new URL(url[0]).openStream()) {
            // The delimiter \A matches only the start of input, so next() returns the whole stream
            // as one token.
            assertEquals("picture bytes", new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        }
    }

    @Test
    public void expiredTokenBringsANewTokenAndOneResentRequest() throws Exception {
        AppLauncher.loginByQQ("refresh", "续期");
        ((HCApplication) app()).setSelfDetail(null);
        PreferenceUtil.save(app(), "TOKEN", "expired0token");
        // the token interceptor binds to the first request helper of the process: start afresh
        Field client = OkHttpClientHelper.class.getDeclaredField("sOkHttpClient");
        client.setAccessible(true);
        client.set(null, null);
        start(new Intent(app(), MainActivity.class));
        // A changed stored token shows the renewal happened, and the loaded name shows the request
        // was sent again with the new token.
        assertNotEquals("expired0token", PreferenceUtil.readString(app(), "TOKEN"));
        assertEquals("续期", ((HCApplication) app()).getSelfDetail().getName());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void expiredTokenWithSignsThatTheFormEncodesIsRenewedToo() throws Exception {
        // The user's decrypted app id is the key under which the server keeps the account.
        String id = ((BaseActivity) AppLauncher.loginByQQ("refresh-signs", "符号")).getSelfDecryptAppId();
        StandInServer server = AppLauncher.startServer(); // the server's new token has signs too
        // Private server maps are reached by reflection so the renewed token can be set to one
        // containing plus and equals signs.
        Field users = StandInServer.class.getDeclaredField("users"), tokens = StandInServer.class.getDeclaredField("tokens");
        users.setAccessible(true);
        tokens.setAccessible(true);
        ((Map<String, JSONObject>) users.get(server)).get(id).put("_token", "fresh+token==");
        ((Map<String, String>) tokens.get(server)).put("fresh+token==", id);
        ((HCApplication) app()).setSelfDetail(null);
        // The expired token also holds such signs, so both the token sent and the one received
        // must survive form encoding unchanged.
        PreferenceUtil.save(app(), "TOKEN", "expired+token=");
        Field client = OkHttpClientHelper.class.getDeclaredField("sOkHttpClient");
        client.setAccessible(true);
        client.set(null, null);
        start(new Intent(app(), MainActivity.class));
        // An exact match shows the renewed token was stored without the signs being altered.
        assertEquals("fresh+token==", PreferenceUtil.readString(app(), "TOKEN"));
        assertEquals("符号", ((HCApplication) app()).getSelfDetail().getName());
    }
}
