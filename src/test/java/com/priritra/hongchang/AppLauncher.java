package com.priritra.hongchang;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calvano.lib.net.OkHttpClientHelper;
import com.priritra.hongchang.login.LoginService;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

import okhttp3.OkHttpClient;

import server.StandInServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app under Robolectric as a user would (not a test): the stand-in server on a free port,
 * the launcher activity that the manifest names, then the clicks named in -Dapp.clicks (view id names,
 * comma-separated), following each screen they open. Prints the texts of every screen and saves the
 * last one as target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    private static StandInServer sServer;

    public static void main(String[] args) {
        startServer();
        Result result = new JUnitCore().run(Request.method(AppLauncher.class, "launch"));
        for (Failure failure : result.getFailures()) System.out.println(failure.getTrace());
        sServer.stop();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** The stand-in server on a free port, once per class loader; the app's server setting points at it. */
    static synchronized StandInServer startServer() {
        if (sServer == null) {
            sServer = StandInServer.start(0, new File("stubs/server/seed.json"));
            System.setProperty("hongchang.server", "http://localhost:" + sServer.getPort() + "/");
        }
        return sServer;
    }

    /** Retrofit delivers results on the main thread as on a device (Dalvik): it decides once, when its Platform loads. */
    static void mainThreadCallbacks() {
        String vm = System.getProperty("java.vm.name");
        System.setProperty("java.vm.name", "Dalvik");
        try {
            Class.forName("retrofit2.Platform", true, AppLauncher.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        } finally {
            System.setProperty("java.vm.name", vm);
        }
    }

    @Test
    public void launch() throws Exception {
        mainThreadCallbacks();
        Activity activity = follow(start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app().getPackageName())));
        for (String click : System.getProperty("app.clicks", "").split(",")) {
            if (click.isEmpty()) continue;
            System.out.println("== click " + click);
            activity.findViewById(activity.getResources().getIdentifier(click, "id", activity.getPackageName())).performClick();
            activity = follow(activity);
        }
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/screen.png");
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Logs in through the login screen with the stand-in QQ account uid, and returns the main screen. */
    static Activity loginByQQ(String uid, String name) {
        System.setProperty("stub.signin", uid + "," + name + ",http://127.0.0.1/" + uid + ".png,女");
        Activity login = start(new Intent(app(), com.priritra.hongchang.login.LoginActivity.class));
        login.findViewById(R.id.login_qq).performClick();
        return follow(login);
    }

    /** Opens the activity an intent names, with the login service bound as a device would. */
    static Activity start(Intent intent) {
        ServiceController<LoginService> service = Robolectric.buildService(LoginService.class).create();
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), LoginService.class), service.get().onBind(null));
        ComponentName component = intent.getComponent() != null ? intent.getComponent()
                : app().getPackageManager().resolveActivity(intent, 0).activityInfo.getComponentName();
        Activity activity = Robolectric.buildActivity(classOf(component), intent).setup().get();
        settle();
        print(activity);
        return activity;
    }

    /** Waits for the network and follows the screen the current one opened, if any. */
    static Activity follow(Activity activity) {
        settle();
        Intent next = shadowOf(activity).getNextStartedActivity();
        if (next == null) next = shadowOf(app()).getNextStartedActivity();
        if (next == null) {
            print(activity);
            return activity;
        }
        return start(next);
    }

    /** Runs the main looper until no network call has been in flight for a while (at most 10 s). */
    static void settle() {
        int quiet = 0;
        for (int i = 0; i < 200 && quiet < 10; i++) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(50);
                Field field = OkHttpClientHelper.class.getDeclaredField("sOkHttpClient");
                field.setAccessible(true);
                OkHttpClient client = (OkHttpClient) field.get(null);
                quiet = client == null || client.dispatcher().runningCallsCount() == 0 ? quiet + 1 : 0;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        ShadowLooper.idleMainLooper();
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> classOf(ComponentName component) {
        try {
            return (Class<? extends Activity>) Class.forName(component.getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    static void print(Activity activity) {
        StringBuilder texts = new StringBuilder();
        collect(activity.getWindow().getDecorView(), texts);
        System.out.println("[" + activity.getClass().getSimpleName() + "]" + texts);
    }

    private static void collect(View view, StringBuilder texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append(" | ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }
}
