/*
 * Drives the app under Robolectric to check the launcher's two outcomes and that each activity
 * declared in the package's manifest opens. A one-time class setup starts the server through
 * AppLauncher and installs its main-thread callbacks before any test runs. The tests log in
 * through AppLauncher.loginByQQ, and a later launch of MainActivity then stays open instead of
 * redirecting. The last test builds one intent carrying every extra the screens read and starts
 * each activity with it in turn.
 */
package com.priritra.hongchang;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.support.v4.app.Fragment;

import com.priritra.hongchang.entity.CommentItem;
import com.priritra.hongchang.entity.GoddessStatusDetail;
import com.priritra.hongchang.entity.GoddessStatusItem;
import com.priritra.hongchang.entity.MeetCommentDetail;
import com.priritra.hongchang.entity.SelfDetail;
import com.priritra.hongchang.login.LoginActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static com.priritra.hongchang.AppLauncher.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The launcher's two paths, and every activity of the manifest opening with the extras its callers send. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * Runs once before all tests of the class, and every test relies on the server and main-thread
     * callbacks it sets up.
     */
    @BeforeClass
    public static void server() {
        AppLauncher.startServer();
        AppLauncher.mainThreadCallbacks();
    }

    @Test
    public void launcherWithoutLoginOpensLoginScreen() {
        // With no login stored, setup() runs the create-start-resume cycle and MainActivity is
        // expected to finish itself and start LoginActivity, read back from the shadow's queue of
        // started intents.
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(main.isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void launcherWithStoredLoginShowsFourTabs() {
        // Stores a login first, so this launch of MainActivity stays open instead of redirecting.
        AppLauncher.loginByQQ("screens1", "小红");
        Activity main = AppLauncher.start(new Intent(app(), MainActivity.class));
        assertFalse(main.isFinishing());
        int shown = 0;
        for (Fragment tab : ((MainActivity) main).getSupportFragmentManager().getFragments()) {
            if (!tab.isHidden()) shown++;
        }
        // Four tab fragments are attached to the manager but only one is visible, the others being
        // hidden rather than removed.
        assertEquals(4, ((MainActivity) main).getSupportFragmentManager().getFragments().size());
        assertEquals(1, shown);
    }

    @Test
    public void everyActivityOpens() throws Exception {
        // The returned activity is a BaseActivity, used only to read the logged-in user's id so
        // every id extra below names a user the server knows.
        Activity main = AppLauncher.loginByQQ("screens2", "小兰");
        String self = ((BaseActivity) main).getSelfDecryptAppId();
        SelfDetail selfDetail = new SelfDetail();
        selfDetail.setUsername("小兰");
        GoddessStatusItem status = new GoddessStatusItem();
        status.setDynamicid("1006"); // the first status of the seed
        status.setUserid(self);
        CommentItem chatItem = new CommentItem();
        chatItem.setMessagetype(1);
        // The activity list comes from the package manager with GET_ACTIVITIES, so an activity
        // added to the manifest is covered without changing this test.
        for (ActivityInfo info : app().getPackageManager().getPackageInfo(app().getPackageName(), PackageManager.GET_ACTIVITIES).activities) {
            // Every extra any screen reads goes into the same intent, and a screen ignores those
            // it does not use; the assertion below needs each non-wxapi screen to stay open with
            // these values.
            Intent intent = new Intent().setClassName(app(), info.name)
                    .putExtra("EXTRA_USER_ID", self).putExtra("EXTRA_GODDNESS_ID", self).putExtra("EXTRA_TARGET_USER_ID", self)
                    .putExtra("EXTRA_TARGET_ID", self).putExtra("EXTRA_STATUS_ID", "1006").putExtra("EXTRA_VALUE", selfDetail)
                    .putExtra("EXTRA_STATUS_ITEM", status).putExtra("EXTRA_STATUS_DETAIL", new GoddessStatusDetail())
                    .putExtra("EXTRA_CHAT_ITEM", chatItem).putExtra("EXTRA_DATA", new MeetCommentDetail())
                    .putExtra("EXTRA_IMAGE_LIST", new String[]{"http://127.0.0.1/a.png"})
                    .putExtra("EXTRA_VIDEO_URL", "http://127.0.0.1/a.mp4").putExtra("EXTRA_URL", "http://127.0.0.1/")
                    .putExtra("EXTRA_TITLE", "网页");
            // Only this screen is given an int under EXTRA_CHAT_ITEM, replacing the CommentItem
            // put above under the same key.
            if (info.name.endsWith("ProfileInputActivity")) intent.putExtra("EXTRA_CHAT_ITEM", 1);
            Activity activity = AppLauncher.start(intent);
            // The check is an equality: activities in a .wxapi. package must finish at once, and
            // every other activity must stay open; the activity name is the failure message.
            assertTrue(info.name, activity.isFinishing() == info.name.contains(".wxapi."));
        }
    }
}
