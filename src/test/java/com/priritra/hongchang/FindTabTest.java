package com.priritra.hongchang;

import android.app.Activity;
import android.support.v7.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baidu.location.LocationClient;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.model.LatLng;
import com.calvano.lib.ui.BasicRecyclerView;
import com.calvano.lib.ui.BasicRecyclerViewAdapter;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.priritra.hongchang.common.HCZoomableDraweeView;
import com.priritra.hongchang.common.ImageDispalyActivity;
import com.priritra.hongchang.common.LocationSelectActivity;
import com.priritra.hongchang.common.RechargeActivity;
import com.priritra.hongchang.common.VideoDispalyActivity;
import com.priritra.hongchang.entity.GoddessStatusItem;
import com.priritra.hongchang.entity.SelectLocation;
import com.priritra.hongchang.find.CreateMeetActivity;
import com.priritra.hongchang.find.CreatePartyActivity;
import com.priritra.hongchang.find.CreateStatusActivity;
import com.priritra.hongchang.find.DateTimeSelectActivity;
import com.priritra.hongchang.find.TabFindFragment;
import com.priritra.hongchang.hongchang.GoddessDetailActivity;
import com.priritra.hongchang.hongchang.GoddnessStatusDetailActivity;
import com.priritra.hongchang.me.VerifyActivity;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import static com.priritra.hongchang.AppLauncher.app;
import static com.priritra.hongchang.AppLauncher.follow;
import static com.priritra.hongchang.AppLauncher.settle;
import static com.priritra.hongchang.AppLauncher.start;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The find tab (发现) and the publishing screens through the screens against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FindTabTest {

    /**
     * Latitude, longitude, city and address. This city and address reappear in the assertions on
     * published statuses and on the meet screen.
     */
    private static final String BEIJING = "39.9087,116.3975,北京市,北京市东城区东长安街";

    /**
     * Runs once for the class: the server must be up and Retrofit switched to main-thread
     * callbacks before any activity sends a request.
     */
    @BeforeClass
    public static void server() {
        AppLauncher.startServer();
        AppLauncher.mainThreadCallbacks();
    }

    /**
     * Set before every test because some tests clear the property to act out having no fix.
     */
    @Before
    public void located() {
        System.setProperty("stub.location", BEIJING);
    }

    /*==================== helpers ====================*/

    private static Object field(Object owner, String name) {
        // Searches the owner's class and then each superclass in turn. Throws
        // IllegalArgumentException when no class in the chain declares the field.
        for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(owner);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalArgumentException(name);
    }

    /** A record the stand-in server holds: a user by id, or a status by its content. */
    @SuppressWarnings("unchecked")
    private static JSONObject user(String id) {
        // The users map is keyed by the app id, the same value myId returns.
        return ((Map<String, JSONObject>) field(AppLauncher.startServer(), "users")).get(id);
    }

    @SuppressWarnings("unchecked")
    private static JSONObject status(String content) {
        // A linear search by content, so each test uses contents that no other test shares.
        // Returns null when no status matches.
        for (JSONObject st : ((Map<String, JSONObject>) field(AppLauncher.startServer(), "statuses")).values()) {
            if (content.equals(st.getString("content"))) return st;
        }
        return null;
    }

    private static String myId(Activity activity) {
        return ((BaseActivity) activity).getSelfDecryptAppId();
    }

    /** Logs in as a new user, verified or not, and returns the main screen with its self detail loaded. */
    private static Activity main(String uid, boolean verified) {
        // Every call uses a new QQ uid, so each one creates a separate server user.
        Activity main = AppLauncher.loginByQQ(uid, "用户" + uid);
        if (!verified) return main;
        // Sets the flag on the server record, clears the cached self detail, and starts the main
        // screen again so the app fetches the verified state.
        user(myId(main)).put("isauth", 1);
        ((HCApplication) app()).setSelfDetail(null);
        return start(new Intent(app(), MainActivity.class));
    }

    private static TabFindFragment findTab(Activity main) {
        main.findViewById(R.id.tab_find).performClick();
        settle();
        // The tab fragment is found by the tag the main screen gives it, after its button has been
        // clicked.
        return (TabFindFragment) ((MainActivity) main).getSupportFragmentManager().findFragmentByTag("tab1");
    }

    @SuppressWarnings("unchecked")
    private static List<GoddessStatusItem> rows(TabFindFragment tab) {
        return ((BasicRecyclerViewAdapter<GoddessStatusItem>) field(tab, "mListAdapter")).getDataList();
    }

    private static List<String> contents(TabFindFragment tab) {
        List<String> list = new ArrayList<>();
        for (GoddessStatusItem item : rows(tab)) list.add(item.getContent());
        return list;
    }

    /** The list row showing the status with this content, scrolled into view (the list has header rows). */
    private static View row(TabFindFragment tab, String content) {
        RecyclerView list = (RecyclerView) field(tab, "mListView");
        // Starts at the status's data index and walks forward, because header rows push adapter
        // positions past data positions. Each step scrolls and idles 100 ms so the row gets bound,
        // then matches the row's content text. If no row shows the content, it fails with the
        // content as the message.
        for (int position = contents(tab).indexOf(content); position < list.getAdapter().getItemCount(); position++) {
            list.scrollToPosition(position);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            for (int i = 0; i < list.getChildCount(); i++) {
                View text = list.getChildAt(i).findViewById(R.id.content);
                if (text instanceof TextView && content.equals(((TextView) text).getText().toString())) return list.getChildAt(i);
            }
        }
        throw new AssertionError(content);
    }

    private static View photo(View row) {
        return ((android.view.ViewGroup) row.findViewById(R.id.photo_list_layout)).getChildAt(0);
    }

    private static View popup(Object owner, String name, int id) {
        return ((PopupWindow) field(owner, name)).getContentView().findViewById(id);
    }

    private static String click(Activity activity, int id) {
        // The toast record is reset first, so a null return means the click raised no toast.
        ShadowToast.reset();
        activity.findViewById(id).performClick();
        settle();
        return ShadowToast.getTextOfLatestToast();
    }

    private static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /** Runs the main looper until the condition holds (uploads run off the network helper), at most 20 s. */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls every 50 ms for at most 400 rounds, about 20 s, then settles. If the condition
        // still fails, the latest toast becomes the assertion message, so a failed upload's toast
        // shows in the report.
        for (int i = 0; i < 400 && !condition.call(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        settle();
        assertTrue(ShadowToast.getTextOfLatestToast(), condition.call());
    }

    private static File png(String name, int color) throws Exception {
        // An 8x8 PNG of one colour. Different colours give different bytes, which lets the byte
        // comparisons prove which upload is which.
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = new File(app().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private static String lastStartedClass(Activity activity) {
        // Peeks without removing, so the intent is still in the queue for later checks.
        Intent next = shadowOf(activity).peekNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    /** Answers the picker the activity opened last with this file, as a gallery does. */
    private static void answer(Activity activity, Intent result) {
        // Takes the next intent started for a result and answers it with RESULT_OK. The result may
        // be null, as a camera's can be.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, result);
        settle();
    }

    private static void pickPhoto(final Activity create, File file) throws Exception {
        create.findViewById(R.id.add_photo).performClick();
        popup(create, "mBottomPopupMenuWindow", R.id.gallery).performClick();
        // The count is taken after the menu opens but before the answer, so the wait below expects
        // exactly one more photo.
        final int before = photoCount(create);
        answer(create, new Intent().setData(Uri.fromFile(file)));
        waitFor(() -> photoCount(create) == before + 1);
    }

    private static int photoCount(Activity create) {
        // One child of the strip is excluded from the count, so a strip with 6 children counts 5
        // photos.
        return ((android.view.ViewGroup) create.findViewById(R.id.photo_list_layout)).getChildCount() - 1;
    }

    private static byte[] served(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            return out.toByteArray();
        }
    }

    /** Picks a time in DateTimeSelectActivity: day offset from today, 12-hour clock, am or pm; returns the toast. */
    private static String pickTime(Activity picker, Calendar day, String hour, String minute, boolean am) {
        ((MaterialCalendarView) picker.findViewById(R.id.calendarView)).setSelectedDate(day == null ? null : CalendarDay.from(day));
        // am or pm is chosen before the hour and minute are typed. A null day clears the
        // selection, which exercises the missing-date check.
        picker.findViewById(am ? R.id.am : R.id.pm).performClick();
        type(picker, R.id.hour, hour);
        type(picker, R.id.minute, minute);
        return click(picker, R.id.commit);
    }

    private static Calendar daysFromNow(int days) {
        // Today at the current clock time, plus the given days; adding to DAY_OF_YEAR rolls into
        // the next year when needed.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_YEAR, days);
        return day;
    }

    /*==================== the find tab ====================*/

    @Test
    public void feedsHeaderAndBackground() throws Exception {
        // Two statuses from existing users in different cities. Only the first has coordinates,
        // and they lie next to the fix.
        addStatus("20001", "feeds-北京").fluentPut("city", "北京").fluentPut("releaselng", "116.397").fluentPut("releaselat", "39.909");
        addStatus("20005", "feeds-成都").put("city", "成都");
        // A verified user, so the header's verify icon must be visible.
        final Activity main = main("find-feeds", true);
        final TabFindFragment tab = findTab(main);
        assertTrue(contents(tab).containsAll(Arrays.asList("feeds-北京", "feeds-成都")));
        View header = (View) field(tab, "mHeaderView");
        assertEquals(View.VISIBLE, header.findViewById(R.id.verify_icon).getVisibility());

        // The nearby filter keeps the Beijing status and a seeded one nearby, and drops the
        // Chengdu status.
        header.findViewById(R.id.nearby).performClick();
        settle();
        assertTrue(contents(tab).containsAll(Arrays.asList("feeds-北京", "周末一起去爬山吗")));
        assertFalse(contents(tab).contains("feeds-成都"));

        header.findViewById(R.id.small_header).performClick();
        Intent profile = shadowOf(main).getNextStartedActivity();
        assertEquals(GoddessDetailActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(myId(main), profile.getStringExtra("EXTRA_GODDNESS_ID"));

        // The big header starts an image pick. Answering it uploads the picture as the background,
        // so the bytes the server serves must equal the file's bytes.
        header.findViewById(R.id.big_header).performClick();
        ShadowToast.reset();
        answer(main, new Intent().setData(Uri.fromFile(png("back.png", Color.BLUE))));
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("个人背景图片设置成功", ShadowToast.getTextOfLatestToast());
        assertArrayEquals(Files.readAllBytes(new File(app().getCacheDir(), "back.png").toPath()),
                served(user(myId(main)).getString("backimage")));
    }

    /** A status of the user put straight into the server's store, as if published earlier. */
    @SuppressWarnings("unchecked")
    private static JSONObject addStatus(String userid, String id) {
        // A status as the server stores it: publish time in seconds, type 1, content doubling as
        // the id, and no images. istop is 2 here, while a status published with the pin on is
        // stored with 1.
        JSONObject st = new JSONObject(true).fluentPut("dynamicid", id).fluentPut("publishtime", System.currentTimeMillis() / 1000)
                .fluentPut("publishtype", 1).fluentPut("istop", 2).fluentPut("content", id).fluentPut("city", "")
                .fluentPut("contentimg", new JSONArray()).fluentPut("allowview", 0).fluentPut("userid", userid);
        ((Map<String, JSONObject>) field(AppLauncher.startServer(), "statuses")).put(id, st);
        return st;
    }

    @Test
    public void feedLoadsMoreAfterTheLastIdAndRefreshes() {
        Activity main = main("find-pages", false);
        // Twelve statuses make the feed span a page of ten plus two more. The main screen is
        // started again so the tab loads them.
        for (int i = 1; i <= 12; i++) addStatus(myId(main), "pages-" + i);
        main = start(new Intent(app(), MainActivity.class));
        TabFindFragment tab = findTab(main);
        assertEquals(10, rows(tab).size());
        // The newest status comes first, so the first page runs from pages-12 down to pages-3.
        assertEquals("pages-12", contents(tab).get(0));
        // dragging past the end of the list loads the next page after the last row
        BasicRecyclerView list = (BasicRecyclerView) field(tab, "mListView");
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // A negative overscroll followed by the idle state triggers loading more. The next page
        // starts after the last shown row, pages-3, so rows 10 and 11 are pages-2 and pages-1.
        list.onOverScroll(-20);
        list.onScrollStateChanged(RecyclerView.SCROLL_STATE_IDLE);
        settle();
        assertTrue(rows(tab).size() > 10);
        assertEquals(Arrays.asList("pages-2", "pages-1"), contents(tab).subList(10, 12));
        // pulling down at the top reloads the first page in place of the list
        addStatus(myId(main), "pages-13");
        list.scrollToPosition(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Ten pulls of 60 at the top make a drag long enough to refresh. The list is replaced by a
        // fresh first page, so it is back to 10 rows with the new pages-13 first.
        for (int i = 0; i < 10; i++) list.onOverScroll(60);
        ShadowLooper.idleMainLooper();
        list.onScrollStateChanged(RecyclerView.SCROLL_STATE_IDLE);
        settle();
        assertEquals(10, rows(tab).size());
        assertEquals("pages-13", contents(tab).get(0));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void nearbyRefreshWithoutAFixEndsAndTheViewStopsLocating() {
        Activity main = main("find-nofix", false);
        TabFindFragment tab = findTab(main);
        ReflectionHelpers.setField(tab, "mMyLocation", null); // no fix has arrived yet
        ((View) field(tab, "mHeaderView")).findViewById(R.id.nearby).performClick();
        settle();
        // The data-changed broadcast makes the tab reload. With no fix, the refresh must still
        // finish, and the progress dialog must close.
        LocalBroadcastManager.getInstance(app()).sendBroadcast(new Intent("com.priritra.hongchang.ACTION_GODDESS_ALL_DATA_CHANGED"));
        settle();
        assertFalse(((android.app.Dialog) field(main, "mProgressDialog")).isShowing());

        // Once the fragment is removed, the location client must no longer keep it among its
        // listeners.
        LocationClient client = (LocationClient) field(tab, "mLocClient");
        ((MainActivity) main).getSupportFragmentManager().beginTransaction().remove(tab).commitNow();
        assertFalse(((List<Object>) field(client, "mListeners")).contains(tab));
    }

    @Test
    public void rowsLikeOpenShareAndPayForAHongbaoPhoto() throws Exception {
        // A type-2 status that costs 100 to view, reusing the image list of a seeded status.
        addStatus("20001", "rows-hongbao").fluentPut("publishtype", 2).fluentPut("allowview", 100)
                .put("contentimg", status("新拍的写真，打赏可见").getJSONArray("contentimg"));
        addStatus("20001", "rows-like");
        Activity main = main("find-rows", false);
        TabFindFragment tab = findTab(main);
        View row = row(tab, "rows-like");
        row.findViewById(R.id.good_count).performClick();
        settle();
        // _likes is the server's list of ids of users who liked the status.
        assertTrue(status("rows-like").getJSONArray("_likes").contains(myId(main)));

        row.findViewById(R.id.header).performClick();
        assertEquals("20001", shadowOf(main).getNextStartedActivity().getStringExtra("EXTRA_GODDNESS_ID"));
        // Tapping the row itself opens the status detail for a result.
        row.performClick();
        assertEquals(GoddnessStatusDetailActivity.class.getName(), shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
        row.findViewById(R.id.share_layout).performClick();
        ShadowToast.reset();
        popup(tab, "mSharePopupWindow", R.id.share_qq).performClick();
        settle();
        assertEquals("分享成功", ShadowToast.getTextOfLatestToast());

        // a hongbao photo is paid for once the balance allows it; the dialog's recharge opens the wallet
        photo(row(tab, "rows-hongbao")).performClick();
        ShadowToast.reset();
        ShadowDialog.getLatestDialog().findViewById(R.id.send_hongbao).performClick();
        settle();
        // A new user's balance is too low, so the first reward fails.
        assertEquals("打赏失败", ShadowToast.getTextOfLatestToast());
        photo(row(tab, "rows-hongbao")).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.recharge).performClick();
        assertEquals(RechargeActivity.class.getName(), lastStartedClass(main));
        // Takes the recharge intent off the queue so that later checks see only new starts.
        shadowOf(main).getNextStartedActivity();
        // 500 minus the 100 the status asks for leaves the 400 checked below, and the row is then
        // marked as awarded.
        user(myId(main)).put("awardamount", 500);
        photo(row(tab, "rows-hongbao")).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.send_hongbao).performClick();
        settle();
        assertEquals("打赏成功", ShadowToast.getTextOfLatestToast());
        assertTrue(rows(tab).get(contents(tab).indexOf("rows-hongbao")).getIsaward());
        assertEquals(400, user(myId(main)).getIntValue("awardamount"));
    }

    @Test
    public void publishMenuAsksUnverifiedUsersToVerify() {
        Activity main = main("find-menu", false);
        TabFindFragment tab = findTab(main);
        // Each case pairs a menu item with the EXTRA_TYPE the status screen should receive: 1 for
        // text, 3 for video. A 0 means an unverified user gets a verify prompt instead.
        int[][] cases = {{R.id.create_status, 1}, {R.id.video, 3}, {R.id.hongbao_photo, 0}, {R.id.party, 0}};
        for (int[] one : cases) {
            main.findViewById(R.id.right_action).performClick();
            popup(tab, "mPopupMenuWindow", one[0]).performClick();
            ShadowLooper.idleMainLooper();
            if (one[1] > 0) {
                Intent next = shadowOf(main).getNextStartedActivity();
                assertEquals(CreateStatusActivity.class.getName(), next.getComponent().getClassName());
                // The default of 1 is used only when the extra is absent.
                assertEquals(one[1], next.getIntExtra("EXTRA_TYPE", 1));
            } else {
                AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
                assertEquals(one[0] == R.id.party ? "发布聚会需要先认证" : "发布照片需要先认证", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                ShadowLooper.idleMainLooper();
                assertEquals(VerifyActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
            }
        }
        // A verified user gets type 2 for the hongbao photo, and the party item opens the party
        // screen.
        main = main("find-menu-verified", true);
        tab = findTab(main);
        main.findViewById(R.id.right_action).performClick();
        popup(tab, "mPopupMenuWindow", R.id.hongbao_photo).performClick();
        assertEquals(2, shadowOf(main).getNextStartedActivity().getIntExtra("EXTRA_TYPE", 1));
        main.findViewById(R.id.right_action).performClick();
        popup(tab, "mPopupMenuWindow", R.id.party).performClick();
        assertEquals(CreatePartyActivity.class.getName(), lastStartedClass(main));
    }

    /*==================== publishing ====================*/

    @Test
    public void imageTextStatusKeepsThePhotoOrderAndShowsInTheFeed() throws Exception {
        Activity main = main("find-status", true);
        TabFindFragment tab = findTab(main);
        main.findViewById(R.id.right_action).performClick();
        popup(tab, "mPopupMenuWindow", R.id.create_status).performClick();
        final Activity create = follow(main);
        // The checks come in order: the content first, then the photos.
        assertEquals("请输入动态内容", click(create, R.id.right_action));
        type(create, R.id.content, "三张照片的动态");
        assertEquals("请添加照片", click(create, R.id.right_action));

        File[] files = new File[5];
        int[] colors = {Color.RED, Color.GREEN, Color.YELLOW, Color.CYAN, Color.MAGENTA};
        for (int i = 0; i < files.length; i++) files[i] = png("order" + i + ".png", colors[i]);
        for (File file : files) pickPhoto(create, file);
        // the same gallery photo again is ignored
        create.findViewById(R.id.add_photo).performClick();
        popup(create, "mBottomPopupMenuWindow", R.id.gallery).performClick();
        // Picking files[0] a second time adds nothing, and the count stays at 5.
        answer(create, new Intent().setData(Uri.fromFile(files[0])));
        assertEquals(5, photoCount(create));
        // a camera shot, then the second photo removed
        create.findViewById(R.id.add_photo).performClick();
        popup(create, "mBottomPopupMenuWindow", R.id.camera).performClick();
        Intent camera = shadowOf(create).peekNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The test writes the shot to the path the camera intent asked for, then answers with no
        // data.
        File shot = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        Files.copy(png("shot.png", Color.BLACK).toPath(), shot.toPath());
        answer(create, null);
        waitFor(() -> photoCount(create) == 6);
        ((View) ((android.view.ViewGroup) create.findViewById(R.id.photo_list_layout)).getChildAt(1)).findViewById(R.id.delete).performClick();
        assertEquals(5, photoCount(create));

        // Turning the pin on makes the server store istop 1. The city comes from the fix.
        create.findViewById(R.id.top).performClick();
        create.findViewById(R.id.right_action).performClick();
        waitFor(create::isFinishing);
        assertEquals("发布成功", ShadowToast.getTextOfLatestToast());
        JSONObject st = status("三张照片的动态");
        assertEquals(1, st.getIntValue("istop"));
        assertEquals("北京市", st.getString("city"));
        JSONArray images = st.getJSONArray("contentimg");
        File[] expected = {files[0], files[2], files[3], files[4], shot};
        assertEquals(expected.length, images.size());
        for (int i = 0; i < expected.length; i++) {
            assertArrayEquals(Files.readAllBytes(expected[i].toPath()), served(images.getString(i)));
        }
        // the tab reloads on the broadcast and shows it first
        settle();
        assertEquals("三张照片的动态", contents(tab).get(0));
    }

    @Test
    public void photoCountLimits() throws Exception {
        main("find-limits", false);
        Activity create = start(new Intent(app(), CreateStatusActivity.class));
        // Nine photos hide the add button. Each has a different red, so none is dropped as a
        // repeat.
        for (int i = 0; i < 9; i++) pickPhoto(create, png("nine" + i + ".png", Color.rgb(i * 20, 0, 0)));
        assertEquals(View.GONE, create.findViewById(R.id.add_photo).getVisibility());
        assertEquals(View.GONE, create.findViewById(R.id.top).getVisibility()); // unverified: no pin

        // The party screen hides the add button after a single photo.
        Activity party = start(new Intent(app(), CreatePartyActivity.class));
        pickPhoto(party, png("party-one.png", Color.GRAY));
        assertEquals(View.GONE, party.findViewById(R.id.add_photo).getVisibility());
    }

    @Test
    public void hongbaoPhotoNeedsAnAmountFrom100To999() throws Exception {
        Activity main = main("find-hongbao", true);
        Activity create = start(new Intent(app(), CreateStatusActivity.class).putExtra("EXTRA_TYPE", 2));
        type(create, R.id.content, "红包照片");
        assertEquals("请输入红券金额", click(create, R.id.right_action));
        type(create, R.id.hongquan, "99");
        // An amount of 99 is under the minimum of 100.
        assertEquals("红券金额至少为100红券", click(create, R.id.right_action));
        type(create, R.id.hongquan, "1000"); // the field takes three digits: no amount over 999
        assertEquals("100", ((TextView) create.findViewById(R.id.hongquan)).getText().toString());
        type(create, R.id.hongquan, "100");
        assertEquals("请添加照片", click(create, R.id.right_action));
        pickPhoto(create, png("hongbao.png", Color.RED));
        create.findViewById(R.id.right_action).performClick();
        waitFor(create::isFinishing);
        JSONObject st = status("红包照片");
        assertEquals(2, st.getIntValue("publishtype"));
        // allowview stores the amount the viewer must pay.
        assertEquals(100, st.getIntValue("allowview"));
        assertEquals(myId(main), st.getString("userid"));
    }

    @Test
    public void videoStatusUploadsTheVideoAndItsThumbnail() throws Exception {
        main("find-video", false);
        final Activity create = start(new Intent(app(), CreateStatusActivity.class).putExtra("EXTRA_TYPE", 3));
        type(create, R.id.content, "一段视频");
        assertEquals("请添加视频", click(create, R.id.right_action));
        File big = new File(app().getCacheDir(), "big.mp4");
        try (RandomAccessFile file = new RandomAccessFile(big, "rw")) {
            // One byte over 30 MB, which the screen rejects with a toast.
            file.setLength(30 * 1024 * 1024 + 1);
        }
        create.findViewById(R.id.add_photo).performClick();
        ShadowToast.reset();
        answer(create, new Intent().setData(Uri.fromFile(big)));
        assertEquals("视频大小超过限制", ShadowToast.getTextOfLatestToast());

        File clip = new File(app().getCacheDir(), "clip.mp4");
        Files.write(clip.toPath(), "video bytes".getBytes("UTF-8"));
        Bitmap frame = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        ShadowMediaMetadataRetriever.addFrame(app(), Uri.fromFile(clip), 1, frame); // the frame getFrameAtTime() reads
        create.findViewById(R.id.add_photo).performClick();
        answer(create, new Intent().setData(Uri.fromFile(clip)));
        // A single video counts as one item and hides the add button.
        waitFor(() -> photoCount(create) == 1);
        assertEquals(View.GONE, create.findViewById(R.id.add_photo).getVisibility());
        create.findViewById(R.id.right_action).performClick();
        waitFor(create::isFinishing);
        JSONObject st = status("一段视频");
        assertEquals(3, st.getIntValue("publishtype"));
        // The video's bytes are served unchanged under a .mp4 key, and its thumbnail decodes as an
        // image.
        assertEquals("video bytes", new String(served(st.getString("videourl")), "UTF-8"));
        assertTrue(st.getString("videourl").endsWith(".mp4"));
        assertNotNull(android.graphics.BitmapFactory.decodeByteArray(served(st.getString("videoimgurl")), 0,
                served(st.getString("videoimgurl")).length));
    }

    @Test
    public void cameraIntentWithoutAUriAndAVideoWithoutAPath() throws Exception {
        main("find-no-uri", false);
        final Activity create = start(new Intent(app(), CreateStatusActivity.class));
        create.findViewById(R.id.add_photo).performClick();
        popup(create, "mBottomPopupMenuWindow", R.id.camera).performClick();
        Intent camera = shadowOf(create).peekNextStartedActivityForResult().intent;
        // Writes the shot where the camera intent said the file should go.
        Files.copy(png("shot-no-uri.png", Color.BLACK).toPath(), new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()).toPath());
        answer(create, new Intent()); // the camera wrote to the given path and returned an empty Intent
        waitFor(() -> photoCount(create) == 1);

        Activity video = start(new Intent(app(), CreateStatusActivity.class).putExtra("EXTRA_TYPE", 3));
        video.findViewById(R.id.add_photo).performClick();
        ShadowToast.reset();
        answer(video, new Intent().setData(Uri.parse("content://media/external/video/media/7"))); // no file path for it
        assertEquals("视频添加失败", ShadowToast.getTextOfLatestToast());
        assertEquals(0, photoCount(video));
    }

    @Test
    public void dateTimeSelectChecksItsRange() {
        main("find-time", false);
        Activity picker = start(new Intent(app(), DateTimeSelectActivity.class)
                .putExtra("EXTRA_NEED_INPUT_MINTE", true).putExtra("EXTRA_DAY_DURATION", 180).putExtra("EXTRA_MIN_HOUR_DURATION", 3));
        // The checks come in order: hour, then minute, then date, then the 3-hour minimum, then
        // the 180-day maximum.
        assertEquals("请输入小时", pickTime(picker, daysFromNow(1), "", "", true));
        assertEquals("请输入分钟", pickTime(picker, daysFromNow(1), "9", "", true));
        assertEquals("请选择日期", pickTime(picker, null, "9", "30", true));
        Calendar now = Calendar.getInstance();
        // The current time in 12-hour form with its am/pm flag, so the chosen time equals now and
        // fails the 3-hour minimum.
        assertEquals("所选时间至少需比当前时间晚3小时", pickTime(picker, now, String.valueOf(now.get(Calendar.HOUR)),
                String.valueOf(now.get(Calendar.MINUTE)), now.get(Calendar.AM_PM) == Calendar.AM));
        // 181 days ahead exceeds the 180 days passed in EXTRA_DAY_DURATION.
        assertEquals("所选时间不能超过当前时间180天后", pickTime(picker, daysFromNow(181), "9", "30", true));
        // 13 is not a valid 12-hour value; the field shows 00 instead.
        type(picker, R.id.hour, "13");
        assertEquals("00", ((TextView) picker.findViewById(R.id.hour)).getText().toString());
        // 9:30 in the pm half, two days ahead, is returned as 21:30 on that day.
        pickTime(picker, daysFromNow(2), "9", "30", false);
        assertTrue(picker.isFinishing());
        Calendar picked = Calendar.getInstance();
        picked.setTimeInMillis(shadowOf(picker).getResultIntent().getLongExtra("EXTRA_SELECT_TIME", 0));
        assertEquals(daysFromNow(2).get(Calendar.DAY_OF_YEAR), picked.get(Calendar.DAY_OF_YEAR));
        assertEquals(21, picked.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, picked.get(Calendar.MINUTE));

        // Started without the duration extras.
        picker = start(new Intent(app(), DateTimeSelectActivity.class).putExtra("EXTRA_NEED_INPUT_MINTE", true));
        pickTime(picker, daysFromNow(2), "12", "0", false); // 12 下午 is noon of that day
        picked.setTimeInMillis(shadowOf(picker).getResultIntent().getLongExtra("EXTRA_SELECT_TIME", 0));
        assertEquals(daysFromNow(2).get(Calendar.DAY_OF_YEAR), picked.get(Calendar.DAY_OF_YEAR));
        assertEquals(12, picked.get(Calendar.HOUR_OF_DAY));
    }

    @Test
    public void partyChecksEachFieldAndPublishes() throws Exception {
        Activity main = main("find-party", true);
        Activity party = start(new Intent(app(), CreatePartyActivity.class));
        // The checks come in order: content, photo, time, place, head count, then fee.
        assertEquals("请输入聚会内容", click(party, R.id.right_action));
        type(party, R.id.content, "周五晚上聚会");
        assertEquals("请添加照片", click(party, R.id.right_action));
        pickPhoto(party, png("party.png", Color.RED));
        assertEquals("请选择聚会时间", click(party, R.id.right_action));

        party.findViewById(R.id.time_layout).performClick();
        Activity picker = follow(party);
        // 8:00 in the pm half; the stored party time converts to 20 o'clock.
        pickTime(picker, daysFromNow(3), "8", "0", false);
        shadowOf(party).receiveResult(shadowOf(party).getNextStartedActivityForResult().intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        assertEquals("请选择聚会地点", click(party, R.id.right_action));

        party.findViewById(R.id.party_location_layout).performClick();
        Activity places = follow(party);
        // Commits the map centre at the fix, which resolves to 天安门.
        places.findViewById(R.id.commit).performClick();
        shadowOf(party).receiveResult(shadowOf(party).getNextStartedActivityForResult().intent, Activity.RESULT_OK, shadowOf(places).getResultIntent());
        assertEquals("天安门", ((TextView) party.findViewById(R.id.party_location)).getText().toString());
        assertEquals("请输入报名人数", click(party, R.id.right_action));
        type(party, R.id.apply_count, "6");
        assertEquals("请输入报名费用", click(party, R.id.right_action));
        type(party, R.id.apply_money, "200");
        // pay_self makes the server store partype 2.
        party.findViewById(R.id.pay_self).performClick();
        party.findViewById(R.id.right_action).performClick();
        waitFor(party::isFinishing);
        JSONObject st = status("周五晚上聚会");
        assertEquals(4, st.getIntValue("publishtype"));
        assertEquals(6, st.getIntValue("partynum"));
        assertEquals(200, st.getIntValue("partymoney"));
        assertEquals(2, st.getIntValue("partype"));
        assertEquals("北京市", st.getString("partycity"));
        Calendar time = Calendar.getInstance();
        // partytime is stored in seconds, hence the factor of 1000.
        time.setTimeInMillis(st.getLongValue("partytime") * 1000);
        assertEquals(20, time.get(Calendar.HOUR_OF_DAY));
        assertEquals(myId(main), st.getString("userid"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void meetFromAVerifiedProfileNeedsTimeMoneyAndBalance() throws Exception {
        // The target is verified and the viewer is not; only the target's verification matters for
        // the meet.
        Activity target = main("find-meet-target", true);
        String targetId = myId(target);
        Activity main = main("find-meet", false);
        Intent open = new Intent(app(), GoddessDetailActivity.class).putExtra("EXTRA_GODDNESS_ID", targetId);
        Activity profile = start(open);
        profile.findViewById(R.id.meet).performClick();
        Activity meet = follow(profile);
        assertTrue(meet instanceof CreateMeetActivity);
        // The address is filled in from the fix.
        assertEquals("北京市东城区东长安街", ((TextView) meet.findViewById(R.id.address)).getText().toString());
        assertEquals("请选择约见时间", click(meet, R.id.commit));
        meet.findViewById(R.id.time_layout).performClick();
        Activity picker = follow(meet);
        pickTime(picker, daysFromNow(2), "7", "15", false);
        shadowOf(meet).receiveResult(shadowOf(meet).getNextStartedActivityForResult().intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        assertEquals("请设置预约金", click(meet, R.id.commit));
        type(meet, R.id.money, "9999");
        // 9999 is one short of the 10000 minimum.
        assertEquals("预约金至少需要10000红券", click(meet, R.id.commit));
        type(meet, R.id.money, "10000");
        meet.findViewById(R.id.movie).performClick();
        String plan = "一起看电影，然后吃个饭，再去江边走走，聊聊天吧";
        type(meet, R.id.arrange_content, plan);
        // The plan is limited to 300 characters, and the tip counts down from the plan's length.
        assertEquals("还可输入" + (300 - plan.length()) + "字", ((TextView) meet.findViewById(R.id.arrange_tip)).getText().toString());
        assertEquals("红券余额不足", click(meet, R.id.commit));
        Set<String> blacks = (Set<String>) field(AppLauncher.startServer(), "blacks");
        // Entries have the form "blocker>blocked". With the block present, its message replaces
        // the balance one, so the block is checked first.
        blacks.add(targetId + ">" + myId(main));
        assertEquals("你已被对方拉黑，无法进行约见", click(meet, R.id.commit));
        blacks.remove(targetId + ">" + myId(main));
        meet.findViewById(R.id.recharge).performClick();
        assertEquals(RechargeActivity.class.getName(), shadowOf(meet).getNextStartedActivity().getComponent().getClassName());
        user(myId(main)).put("awardamount", 12000);
        assertEquals("约见成功", click(meet, R.id.commit));
        assertTrue(meet.isFinishing());
        // 12000 minus the 10000 deposit leaves 2000.
        assertEquals(2000, user(myId(main)).getIntValue("awardamount"));
        // Once the target is no longer verified, a fresh profile screen refuses the meet.
        user(targetId).put("isauth", 0);
        profile = start(open);
        assertEquals("对方尚未认证，不能进行约见", click(profile, R.id.meet));
    }

    @Test
    public void locationSelectReturnsTheCentreOrASearchedPlace() throws Exception {
        main("find-place", false);
        Activity places = start(new Intent(app(), LocationSelectActivity.class));
        // drag the map north-east: the centre is reverse-geocoded to the nearest place
        View map = places.findViewById(R.id.bmapView);
        long t = SystemClock.uptimeMillis();
        float x = map.getWidth() / 2f, y = map.getHeight() / 2f;
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // A 480 px downward drag. The assertion only needs the new centre to lie north of the fix.
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x, y + 480, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x, y + 480, 0));
        settle();
        places.findViewById(R.id.commit).performClick();
        SelectLocation dragged = (SelectLocation) shadowOf(places).getResultIntent().getSerializableExtra("EXTRA_SELECT_LOCATION");
        assertTrue(dragged.latitude > 39.9087);
        assertEquals("北京市", dragged.city);
        assertEquals("故宫博物院", dragged.name);

        places = start(new Intent(app(), LocationSelectActivity.class));
        type(places, R.id.search_content, "王府井");
        places.findViewById(R.id.search_content).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        settle();
        RecyclerView results = (RecyclerView) places.findViewById(R.id.search_result_list);
        // Measured and laid out by hand so the RecyclerView creates the child row the test clicks.
        results.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
        results.layout(0, 0, 480, 800);
        assertEquals(1, results.getAdapter().getItemCount());
        results.getChildAt(0).performClick();
        SelectLocation found = (SelectLocation) shadowOf(places).getResultIntent().getSerializableExtra("EXTRA_SELECT_LOCATION");
        assertEquals("王府井百货大楼", found.name);
        assertEquals("北京市东城区王府井大街255号", found.address);

        // With no fix and no pan there is no valid address, so commit refuses and leaves no
        // result.
        System.clearProperty("stub.location");
        places = start(new Intent(app(), LocationSelectActivity.class));
        assertEquals("地址无效，请重新选择", click(places, R.id.commit));
        assertFalse(places.isFinishing());
        assertNull(shadowOf(places).getResultIntent());
    }

    @Test
    public void locationSelectCentresOnTheFirstFixAfterAPan() {
        System.clearProperty("stub.location");
        Activity places = start(new Intent(app(), LocationSelectActivity.class));
        // the user moves the map to the palace before any fix: its city becomes known
        ((MapView) places.findViewById(R.id.bmapView)).getMap().animateMapStatus(MapStatusUpdateFactory.newLatLng(new LatLng(39.9163, 116.3972)));
        settle();
        System.setProperty("stub.location", BEIJING);
        ((LocationClient) field(places, "mLocClient")).requestLocation();
        settle();
        places.findViewById(R.id.commit).performClick();
        SelectLocation picked = (SelectLocation) shadowOf(places).getResultIntent().getSerializableExtra("EXTRA_SELECT_LOCATION");
        assertEquals("天安门", picked.name);
    }

    /*==================== photos and videos opened from the feed ====================*/

    private static MotionEvent twoFingers(long t, int action, float x, float y) {
        // Pointer 0 stays at (100,100) and pointer 1 sits at (x,y) with id 1, so each call moves
        // only the second finger.
        MotionEvent.PointerProperties[] properties = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        properties[1].id = 1;
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        coords[0].x = 100;
        coords[0].y = 100;
        coords[1].x = x;
        coords[1].y = y;
        return MotionEvent.obtain(t, t, action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void pinchingAPhotoKeepsItOpenAndATapClosesIt() {
        Activity images = start(new Intent(app(), ImageDispalyActivity.class).putExtra("EXTRA_IMAGE_LIST", new String[]{"http://127.0.0.1/a.png"}));
        HCZoomableDraweeView view = new HCZoomableDraweeView(images);
        long t = SystemClock.uptimeMillis();
        // Pointer index 1 placed into the action bits, marking the second finger's down and up.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        view.dispatchTouchEvent(twoFingers(t, MotionEvent.ACTION_POINTER_DOWN | second, 150, 150));
        // Spreading the second finger away from the first makes a pinch, which must not close the
        // screen.
        view.dispatchTouchEvent(twoFingers(t, MotionEvent.ACTION_MOVE, 250, 250));
        view.dispatchTouchEvent(twoFingers(t, MotionEvent.ACTION_POINTER_UP | second, 250, 250));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 100, 0)); // the still finger last
        assertFalse(images.isFinishing());
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        // A move of 2 and 1 px still counts as a tap, and a tap closes the screen.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 102, 101, 0));
        assertTrue(images.isFinishing());
    }

    @Test
    public void videoFitsTheScreenAndItsPlayerGoesWithTheSurface() {
        String url = "http://127.0.0.1/wide.mp4";
        // A 3000 ms video with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app(), Uri.parse(url)), new ShadowMediaPlayer.MediaInfo(3000, 0));
        Activity player = start(new Intent(app(), VideoDispalyActivity.class).putExtra("EXTRA_VIDEO_URL", url));
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick(); // play on the mobile network
        SurfaceView surface = (SurfaceView) player.findViewById(R.id.video_view);
        // The callback list is copied so that callbacks added or removed during the calls cannot
        // disturb the loop.
        List<SurfaceHolder.Callback> callbacks = new ArrayList<>(shadowOf(surface).getFakeSurfaceHolder().getCallbacks());
        for (SurfaceHolder.Callback callback : callbacks) callback.surfaceCreated(surface.getHolder());
        MediaPlayer first = (MediaPlayer) field(player, "mMediaPlayer");
        ReflectionHelpers.setField(shadowOf(first), "videoWidth", 640); // a landscape video wider than the screen
        ReflectionHelpers.setField(shadowOf(first), "videoHeight", 360);
        settle();
        int width = player.getWindowManager().getDefaultDisplay().getWidth();
        assertTrue(width < 640);
        assertEquals(width, surface.getLayoutParams().width);
        // The width fills the screen and the height keeps the ratio: scale = width/640 and height
        // = 360 × scale, so a width of 320 gives 180.
        assertEquals((int) (360 * ((float) width / 640)), surface.getLayoutParams().height);

        // to the background and back: the surface is destroyed and made again
        for (SurfaceHolder.Callback callback : callbacks) callback.surfaceDestroyed(surface.getHolder());
        for (SurfaceHolder.Callback callback : callbacks) callback.surfaceCreated(surface.getHolder());
        settle();
        // Destroying the surface released the first player, leaving it in END, and creating the
        // surface again made a new player.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        assertNotSame(first, field(player, "mMediaPlayer"));
    }
}
