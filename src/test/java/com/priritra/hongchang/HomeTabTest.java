/*
 * Robolectric tests that drive the home tab, search, profile, status and reward screens through
 * their real views against a server started once for the class, checking list rows, toasts,
 * started intents and popup contents. Each test logs in through AppLauncher first, and switching
 * users mid-test is done by logging in again before opening the next screen. The helpers reach
 * into the screens: page finds a child fragment under the "tab0" fragment, rows reads an adapter's
 * data list, row lays a list out so view holders exist, and gesture and popup use reflection on
 * non-public members. Most steps go through click, which clears the toast record, clicks, settles
 * queued work and returns the newest toast text, so a null result means no toast appeared.
 */
package com.priritra.hongchang;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.calvano.lib.ui.BasicActivity;
import com.calvano.lib.ui.BasicRecyclerView;
import com.calvano.lib.ui.BasicRecyclerViewAdapter;
import com.priritra.hongchang.comment.ChatActivity;
import com.priritra.hongchang.common.ImageDispalyActivity;
import com.priritra.hongchang.common.RechargeActivity;
import com.priritra.hongchang.common.WebViewActivity;
import com.priritra.hongchang.entity.GoddessDetail;
import com.priritra.hongchang.entity.GoddessItem;
import com.priritra.hongchang.entity.GoddessStatusItem;
import com.priritra.hongchang.entity.HongquanContributeItem;
import com.priritra.hongchang.find.CreateMeetActivity;
import com.priritra.hongchang.find.CreateStatusActivity;
import com.priritra.hongchang.hongchang.GoddessDetailActivity;
import com.priritra.hongchang.hongchang.GoddnessSearchActivity;
import com.priritra.hongchang.hongchang.GoddnessStatusDetailActivity;
import com.priritra.hongchang.hongchang.HotGoddessFragment;
import com.priritra.hongchang.hongchang.LatestGoddessFragment;
import com.priritra.hongchang.hongchang.MyAttentionFragment;
import com.priritra.hongchang.login.PhoneLoginActivity;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import static com.priritra.hongchang.AppLauncher.app;
import static com.priritra.hongchang.AppLauncher.follow;
import static com.priritra.hongchang.AppLauncher.settle;
import static com.priritra.hongchang.AppLauncher.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The home tab (红场) and the profile screen through the screens against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class HomeTabTest {

    /**
     * Runs once before any test; every login below needs the server running and main-thread
     * callbacks hooked up.
     */
    @BeforeClass
    public static void server() {
        AppLauncher.startServer();
        AppLauncher.mainThreadCallbacks();
    }

    @Before
    public void located() {
        // Reset before each test so every test sees the same location property; the distances
        // asserted on grid rows depend on it.
        System.setProperty("stub.location", "39.9087,116.3975,北京市,北京市东城区东长安街");
    }

    /*==================== helpers ====================*/

    /** The home tab's page of the given class, from a main screen. */
    private static <T extends Fragment> T page(Activity main, Class<T> type) {
        // The home tab is found by tag in the main screen's fragment manager and its pages are
        // that fragment's children; a screen that is not a MainActivity fails the cast, and an
        // absent tag gives a NullPointerException.
        Fragment tab = ((MainActivity) main).getSupportFragmentManager().findFragmentByTag("tab0");
        for (Fragment one : tab.getChildFragmentManager().getFragments()) {
            // The first attached page of the requested class wins.
            if (type.isInstance(one)) return type.cast(one);
        }
        // No page of that class is attached, so the test fails with the class's simple name as its
        // message.
        throw new AssertionError(type.getSimpleName());
    }

    private static BasicRecyclerView list(View root, int id) {
        return (BasicRecyclerView) root.findViewById(id);
    }

    @SuppressWarnings("unchecked")
    private static <T> List<T> rows(BasicRecyclerView list) {
        // The cast is unchecked: the caller picks the element type, as in
        // this.<GoddessItem>rows(...), and a wrong choice only fails when an element is used.
        return (List<T>) ((BasicRecyclerViewAdapter<?>) list.getAdapter()).getDataList();
    }

    private static List<GoddessItem> grid(Fragment page) {
        // Needs the page's view to exist; a page whose view is not created yet gives a
        // NullPointerException here.
        return rows(list(page.getView(), R.id.listview));
    }

    private static List<String> names(List<GoddessItem> rows) {
        List<String> names = new ArrayList<>();
        for (GoddessItem one : rows) names.add(one.getName());
        return names;
    }

    private static int indexOf(List<GoddessStatusItem> rows, String content) {
        // Returns a data-list index, not an adapter position; row adds the header count itself.
        for (int i = 0; i < rows.size(); i++) if (content.equals(rows.get(i).getContent())) return i;
        // Fails with the missing content as the message, so a lookup also serves as an assertion
        // that the status is listed.
        throw new AssertionError(content);
    }

    /** The view of data row i, laid out as on a screen. */
    private static View row(BasicRecyclerView list, int i) {
        // A RecyclerView only has view holders for children it has laid out, so the list is
        // measured and laid out at a fixed 1080 by 4000 first; a row beyond that area has no
        // holder and itemView throws.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        // Header views come before the data rows, so with one header, data row 3 is adapter
        // position 4.
        int position = ((BasicRecyclerViewAdapter<?>) list.getAdapter()).getHeaderViewSize() + i;
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** What the list does when scrolled to its end (onLoadMore) or pulled down (onRefresh). */
    private static void gesture(BasicRecyclerView list, String name) throws Exception {
        // getDeclaredMethod only finds no-argument methods declared on BasicRecyclerView itself;
        // calling them directly stands in for the scroll or pull that would trigger them.
        Method method = BasicRecyclerView.class.getDeclaredMethod(name);
        method.setAccessible(true);
        method.invoke(list);
        // Lets the load finish so the adapter holds the new rows before the caller reads them.
        settle();
    }

    private static String click(View view) {
        // Clearing first means the returned text belongs to this click, or is null if it showed no
        // toast.
        ShadowToast.reset();
        view.performClick();
        settle();
        return ShadowToast.getTextOfLatestToast();
    }

    private static String click(Activity activity, int id) {
        return click(activity.findViewById(id));
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /** The content of a popup window the screen keeps in the named field. */
    private static View popup(Object owner, Class<?> declaring, String name) throws Exception {
        // The field must be declared on the given class itself, which is why the shared bottom
        // menu is read through BasicActivity rather than the screen's own class.
        Field field = declaring.getDeclaredField(name);
        field.setAccessible(true);
        // The popup exists only after the click that opens it; reading earlier gives a
        // NullPointerException.
        return ((PopupWindow) field.get(owner)).getContentView();
    }

    private static Class<?> startedClass(Activity activity) {
        // Each call consumes one started intent, so repeated checks see successive launches; null
        // means nothing was started.
        Intent next = shadowOf(activity).getNextStartedActivity();
        try {
            // Turns the component name into a Class so tests can compare against class literals.
            return next == null ? null : Class.forName(next.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static GoddessDetailActivity profile(String userId) {
        // The profile screen takes the user id in the EXTRA_GODDNESS_ID extra; start returns the
        // launched screen.
        return (GoddessDetailActivity) start(new Intent(app(), GoddessDetailActivity.class).putExtra("EXTRA_GODDNESS_ID", userId));
    }

    private static String idOf(Activity activity) {
        // The logged-in user's id as the screen reports it, used to open one's own profile or
        // another test user's.
        return ((BaseActivity) activity).getSelfDecryptAppId();
    }

    /** Logs in with a seed phone account (it has a balance) and returns its main screen. */
    private static Activity loginByPhone(String phone) {
        ((HCApplication) app()).logout();
        // Logging out first makes the phone login start from no session, whatever the previous
        // test or step left behind.
        Activity login = start(new Intent(app(), PhoneLoginActivity.class));
        ((TextView) login.findViewById(R.id.phone)).setText(phone);
        ((TextView) login.findViewById(R.id.pwd)).setText("123456");
        // follow returns the screen the login screen starts next, the main screen on success.
        login.findViewById(R.id.login).performClick();
        return follow(login);
    }

    /** Runs the looper until the toast shows (uploads answer on their own threads). */
    private static String awaitToast(String expected) throws Exception {
        // At most 100 rounds of 100 ms, about ten seconds; sleeping lets the upload thread post
        // its result and settle runs what it posted.
        for (int i = 0; i < 100 && !expected.equals(ShadowToast.getTextOfLatestToast()); i++) {
            Thread.sleep(100);
            settle();
        }
        // Returns the latest toast even on timeout, so the caller's assertEquals reports what
        // actually appeared.
        return ShadowToast.getTextOfLatestToast();
    }

    /*==================== jobs ====================*/

    @Test
    public void homeTabSwitchesPagesRefreshesAndOpensAProfile() throws Exception {
        // After login the pager opens on index 1, the hot page; the follow page is 0 and the
        // latest page 2.
        Activity main = AppLauncher.loginByQQ("home-grid", "看客");
        ViewPager pager = (ViewPager) main.findViewById(R.id.viewpager);
        assertEquals(1, pager.getCurrentItem());
        HotGoddessFragment hot = page(main, HotGoddessFragment.class);
        BasicRecyclerView hotList = list(hot.getView(), R.id.listview);
        // Recorded before the refresh so the later check can show a pull-down keeps the row in the
        // same place.
        int lin = names(grid(hot)).indexOf("林小雨");
        // from the stand-in location (a seed user who never logs in, so her place stays where the seed puts it)
        assertEquals("距离1068.2km", text(row(hotList, names(grid(hot)).indexOf("陈思琪")), R.id.distance));

        // Tapping the tab label moves the pager to index 2 and marks the label selected.
        click(main, R.id.last_new);
        assertEquals(2, pager.getCurrentItem());
        assertTrue(main.findViewById(R.id.last_new).isSelected());
        LatestGoddessFragment latest = page(main, LatestGoddessFragment.class);
        assertFalse(names(grid(latest)).contains("看客")); // not oneself
        // Setting the pager directly stands in for a swipe; the assertion after it shows the tab
        // labels follow the pager.
        pager.setCurrentItem(0); // swipe
        settle();
        assertTrue(main.findViewById(R.id.attention).isSelected());
        // A fresh account follows nobody, so the follow page is empty.
        assertTrue(grid(page(main, MyAttentionFragment.class)).isEmpty());

        gesture(hotList, "onRefresh");
        assertEquals(lin, names(grid(hot)).indexOf("林小雨"));
        // Tapping a grid row opens that user's profile, with the seed user's id in the extra.
        click(row(hotList, lin));
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(GoddessDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("20001", next.getStringExtra("EXTRA_GODDNESS_ID"));
    }

    @Test
    public void pagesLoadAgainAfterTheScreenIsRecreatedOrAPageViewIsRebuilt() throws Exception {
        AppLauncher.loginByQQ("home-recreate", "重建");
        // The screen is built through a controller so it can be recreated, which destroys and
        // rebuilds it as a configuration change does.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        controller.recreate(); // rotation
        settle();
        HotGoddessFragment hot = page(controller.get(), HotGoddessFragment.class);
        assertEquals("距离1068.2km", text(row(list(hot.getView(), R.id.listview), names(grid(hot)).indexOf("陈思琪")), R.id.distance));

        // Detaching and reattaching through the pages' own fragment manager destroys and rebuilds
        // the page view while keeping the fragment; commitNow applies each step at once.
        FragmentManager pages = hot.getParentFragment().getChildFragmentManager();
        pages.beginTransaction().detach(hot).commitNow();
        pages.beginTransaction().attach(hot).commitNow();
        settle();
        assertTrue(names(grid(hot)).contains("陈思琪"));
    }

    @Test
    public void hotPageFiltersBySexAndItsAdsOpenAPageOrAProfile() throws Exception {
        Activity main = AppLauncher.loginByQQ("home-ads", "看广告");
        HotGoddessFragment hot = page(main, HotGoddessFragment.class);
        View header = hot.getView().findViewById(R.id.hot_header);
        // The filter button opens the sex popup, read below from its private field.
        click(hot.getView().findViewById(R.id.filter));
        click(popup(hot, HotGoddessFragment.class, "mSexFilterPopupWindow").findViewById(R.id.male));
        List<GoddessItem> rows = grid(hot);
        assertFalse(rows.isEmpty());
        // After choosing the male option every loaded row carries sex value 2.
        for (GoddessItem one : rows) assertEquals(2, one.getSex());

        ViewPager ads = (ViewPager) header.findViewById(R.id.viewpager);
        assertEquals(View.VISIBLE, hot.getView().findViewById(R.id.ad_layout).getVisibility());
        List<View> pages = new ArrayList<>();
        // Only the pages the ad pager currently holds as children are collected and clicked.
        for (int i = 0; i < ((ViewPager) ads).getChildCount(); i++) pages.add(ads.getChildAt(i));
        for (View ad : pages) ad.performClick();
        settle();
        List<String> opened = new ArrayList<>();
        // Drains every intent started through the application, one per loop, until none remain.
        for (Intent next; (next = shadowOf(app()).getNextStartedActivity()) != null; ) {
            // Missing extras print as null, so the web-page entry ends in null and the profile
            // entry starts with null before the id.
            opened.add(next.getComponent().getShortClassName() + " " + next.getStringExtra("EXTRA_TITLE") + next.getStringExtra("EXTRA_GODDNESS_ID"));
        }
        assertTrue(opened.toString(), opened.contains(".common.WebViewActivity 新人活动null"));
        assertTrue(opened.toString(), opened.contains(".hongchang.GoddessDetailActivity null20001"));
    }

    @Test
    public void searchWithHistoryHotWordsFollowAndOpen() throws Exception {
        AppLauncher.loginByQQ("home-search", "搜索者");
        Activity search = start(new Intent(app(), GoddnessSearchActivity.class));
        View hotWords = search.findViewById(R.id.hotsearch_content);
        assertEquals(View.VISIBLE, search.findViewById(R.id.hotsearch_layout).getVisibility());
        assertEquals("林小雨", ((TextView) ((ViewGroup) hotWords).getChildAt(0)).getText().toString());

        TextView input = (TextView) search.findViewById(R.id.search_text);
        // Enter with an empty box must not run a search or record history, so the recent layout
        // stays hidden.
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        settle();
        assertEquals(View.GONE, search.findViewById(R.id.recentsearch_layout).getVisibility()); // empty text ignored

        // Tapping a hot word runs a search for it and fills the result list.
        click(((ViewGroup) hotWords).getChildAt(1)); // 舞蹈
        BasicRecyclerView results = list(search.getWindow().getDecorView(), R.id.searchresult_content);
        int chen = names(this.<GoddessItem>rows(results)).indexOf("陈思琪");
        // The follow button inside a result row; the row is fetched again afterwards because the
        // list rebinds after the request.
        click(row(results, chen).findViewById(R.id.attention));
        assertEquals(View.VISIBLE, row(results, chen).findViewById(R.id.has_attention).getVisibility());
        click(row(results, chen));
        assertEquals(GoddessDetailActivity.class, startedClass(search));

        // Typing and pressing Enter runs a second search, so history should hold two words.
        input.setText("王");
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        settle();
        assertTrue(names(this.<GoddessItem>rows(results)).contains("王浩然"));

        // history: both words, kept for the next visit; tap one, delete one
        search.finish();
        search = start(new Intent(app(), GoddnessSearchActivity.class));
        ViewGroup recent = (ViewGroup) search.findViewById(R.id.recentsearch_content);
        assertEquals(View.VISIBLE, search.findViewById(R.id.recentsearch_layout).getVisibility());
        assertEquals(2, recent.getChildCount());
        // History order is not asserted, so the entry is picked by its label.
        View wang = text(recent.getChildAt(0), R.id.name).equals("王") ? recent.getChildAt(0) : recent.getChildAt(1);
        // Tapping a history word reruns that search.
        click(wang);
        assertTrue(names(this.<GoddessItem>rows(list(search.getWindow().getDecorView(), R.id.searchresult_content))).contains("王浩然"));
        // Deleting an entry removes it from storage, so the next visit shows one word.
        click(wang.findViewById(R.id.delete));
        search.finish();
        search = start(new Intent(app(), GoddnessSearchActivity.class));
        recent = (ViewGroup) search.findViewById(R.id.recentsearch_content);
        assertEquals(1, recent.getChildCount());
        assertEquals("舞蹈", text(recent.getChildAt(0), R.id.name));
    }

    @Test
    public void profileOfAnotherUserLoadsAndItsButtonsOpenTheirScreens() throws Exception {
        AppLauncher.loginByQQ("home-visit", "访客");
        GoddessDetailActivity detail = profile("20001");
        assertEquals("林小雨", text(detail, R.id.name));
        assertEquals("实名认证  直播认证", text(detail, R.id.verify_name));
        BasicRecyclerView statuses = list(detail.getWindow().getDecorView(), R.id.content);
        // Throws if the status is missing, so it also checks the profile's status list loaded.
        indexOf(this.<GoddessStatusItem>rows(statuses), "新拍的写真，打赏可见");

        click(detail, R.id.chat);
        assertEquals(ChatActivity.class, startedClass(detail));
        click(detail, R.id.meet);
        assertEquals(CreateMeetActivity.class, startedClass(detail));
        click(detail, R.id.hongquan_layout);
        // The next started intent is launched for real so the ranking screen's title and survival
        // can be checked.
        Activity ranking = start(shadowOf(detail).getNextStartedActivity());
        assertEquals("红券贡献榜", text(ranking, R.id.title));
        assertFalse(ranking.isFinishing());
        click(detail, R.id.attention_count_layout);
        Activity follows = start(shadowOf(detail).getNextStartedActivity());
        assertTrue(names(this.<GoddessItem>rows(list(follows.getWindow().getDecorView(), R.id.list))).contains("陈思琪"));
        click(detail, R.id.fans_count_layout);
        // The fans screen is opened for the profile's user, not for the viewer.
        Intent fans = shadowOf(detail).getNextStartedActivity();
        assertEquals("20001", fans.getStringExtra("EXTRA_USER_ID"));
        Activity fansList = start(fans);
        assertEquals("粉丝", text(fansList, R.id.title));
        click(detail, R.id.sina);
        Activity web = start(shadowOf(detail).getNextStartedActivity());
        assertEquals("新浪微博", text(web, R.id.title));
        click(detail, R.id.video_icon);
        assertEquals("直播", shadowOf(detail).getNextStartedActivity().getStringExtra("EXTRA_TITLE"));

        // Tapping the small header opens a card popup with the user's signature and star sign.
        click(detail, R.id.small_header);
        View card = popup(detail, GoddessDetailActivity.class, "mCardPopupWindow");
        assertEquals("喜欢旅行和摄影", text(card, R.id.sign));
        assertEquals("狮子座", text(card, R.id.constellation));
        click(card.findViewById(R.id.card_report));
        Intent report = shadowOf(detail).getNextStartedActivity();
        assertEquals("20001", report.getStringExtra("EXTRA_USER_ID"));
        Activity reportScreen = start(report);
        // Submitting before choosing a type only shows a toast.
        assertEquals("请选择举报类型", click(reportScreen, R.id.submit_report));
        click(reportScreen, R.id.fraud_layout);
        // With a type chosen, submitting opens a confirmation dialog; its positive button sends
        // the report and closes the screen.
        click(reportScreen, R.id.submit_report);
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        assertTrue(reportScreen.isFinishing()); // 举报成功

        // A user without verification blocks meeting, rewarding and the ticket ranking, each with
        // its own toast.
        GoddessDetailActivity unverified = profile("20004");
        assertEquals("对方尚未认证，不能进行约见", click(unverified, R.id.meet));
        assertEquals("对方尚未认证，不能进行打赏", click(unverified, R.id.reward));
        assertEquals("尚未认证，无法查看", click(unverified, R.id.hongquan_layout));
    }

    @Test
    public void ownProfileShowsIncomeAddsAndDeletesPhotosAndChangesTheBackground() throws Exception {
        Activity main = AppLauncher.loginByQQ("home-own", "自己");
        GoddessDetailActivity own = profile(idOf(main));
        // One's own profile hides the function buttons used on other people.
        assertEquals(View.GONE, own.findViewById(R.id.function_layout).getVisibility());
        // An account from QQ login is unverified, so income cannot be opened.
        assertEquals("尚未认证，无法查看", click(own, R.id.shouyi_layout));

        File picture = new File(app().getCacheDir(), "pick.png");
        // The bytes only need to form a readable file for the pick result; they are not a real
        // image.
        Files.write(picture.toPath(), "album picture".getBytes("UTF-8"));
        click(own, R.id.add_photo);
        Intent pick = shadowOf(own).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Feeding the picked file back as the activity result starts an upload on another thread,
        // hence awaitToast.
        shadowOf(own).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        assertEquals("个人相片增加成功", awaitToast("个人相片增加成功"));
        ViewGroup photos = (ViewGroup) own.findViewById(R.id.photo_list_layout);
        assertEquals(1, photos.getChildCount());

        // The big header picks the background image through the same pick flow.
        click(own, R.id.big_header);
        pick = shadowOf(own).getNextStartedActivity();
        shadowOf(own).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        assertEquals("个人背景图片设置成功", awaitToast("个人背景图片设置成功"));
        Field field = GoddessDetailActivity.class.getDeclaredField("mGoddessDetail");
        field.setAccessible(true);
        // The screen's private detail object shows which image the upload changed.
        GoddessDetail shown = (GoddessDetail) field.get(own);
        assertEquals("http://127.0.0.1/home-own.png", shown.getHeader()); // the avatar stays
        assertFalse(shown.getBackimage().isEmpty());

        // A photo on one's own profile opens the viewer with deletion allowed.
        click(photos.getChildAt(0));
        Intent display = shadowOf(own).getNextStartedActivity();
        assertTrue(display.getBooleanExtra("EXTRA_IMAGE_CAN_DEL", false));
        Activity viewer = start(display);
        // The viewer's right action asks for confirmation before deleting.
        click(viewer, R.id.right_action);
        assertEquals("图片删除成功", click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE)));
        // The deleted photo's view is hidden, not removed, so child 0 still exists.
        assertEquals(View.GONE, photos.getChildAt(0).getVisibility());

        // The menu key opens the shared bottom menu, whose create-status item opens the status
        // editor.
        own.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        click(popup(own, BasicActivity.class, "mBottomPopupMenuWindow").findViewById(R.id.create_status));
        assertEquals(CreateStatusActivity.class, startedClass(own));

        // This seed phone account is verified, so its own income screen opens and stays open.
        Activity verified = loginByPhone("13900000001");
        own = profile(idOf(verified));
        click(own, R.id.shouyi_layout);
        Activity income = start(shadowOf(own).getNextStartedActivity());
        assertEquals("今日收益", text(income, R.id.title));
        assertFalse(income.isFinishing());
    }

    @Test
    public void statusRowsLikeShareOpenAndPayForAHongbaoPhoto() throws Exception {
        AppLauncher.loginByQQ("home-status", "看动态");
        GoddessDetailActivity detail = profile("20001");
        BasicRecyclerView statuses = list(detail.getWindow().getDecorView(), R.id.content);
        int paid = indexOf(this.<GoddessStatusItem>rows(statuses), "新拍的写真，打赏可见");
        int free = indexOf(this.<GoddessStatusItem>rows(statuses), "今天的晚霞真美");
        // Both row views are taken once and kept; the later clicks act on these same views.
        View hongbao = row(statuses, paid), plain = row(statuses, free);
        String likes = text(plain, R.id.good_count);
        click(plain.findViewById(R.id.good_count));
        assertEquals(String.valueOf(Integer.parseInt(likes) + 1), text(plain, R.id.good_count));
        // A second profile screen loads the statuses again, so the liked flag comes from the
        // server.
        GoddessDetailActivity again = profile("20001");
        assertTrue(this.<GoddessStatusItem>rows(list(again.getWindow().getDecorView(), R.id.content)).get(free).getIsliked());

        click(plain.findViewById(R.id.share_layout));
        // Sharing to QQ through the share popup reports success in a toast.
        assertEquals("分享成功", click(popup(detail, GoddessDetailActivity.class, "mSharePopupWindow").findViewById(R.id.share_qq)));

        click(plain);
        assertEquals(GoddnessStatusDetailActivity.class, startedClass(detail));
        click(((ViewGroup) plain.findViewById(R.id.photo_list_layout)).getChildAt(0));
        assertEquals(ImageDispalyActivity.class, startedClass(detail));

        // A paid photo opens a pay dialog showing a price of 100 instead of the viewer.
        click(((ViewGroup) hongbao.findViewById(R.id.photo_list_layout)).getChildAt(0));
        Dialog pay = ShadowDialog.getLatestDialog();
        assertEquals("100", text(pay.findViewById(android.R.id.content), R.id.hongbao_count));
        // A QQ account has no balance, so paying fails with a toast.
        assertEquals("红券余额不足", click(pay.findViewById(R.id.send_hongbao)));
        click(((ViewGroup) hongbao.findViewById(R.id.photo_list_layout)).getChildAt(0));
        // Recharge is clicked on a fresh pay dialog, before any reward popup could cover it.
        click(ShadowDialog.getLatestDialog().findViewById(R.id.recharge)); // before any reward popup
        assertEquals(RechargeActivity.class, startedClass(detail));

        // This phone account has a balance, so the payment succeeds.
        loginByPhone("13900000003");
        detail = profile("20001");
        statuses = list(detail.getWindow().getDecorView(), R.id.content);
        paid = indexOf(this.<GoddessStatusItem>rows(statuses), "新拍的写真，打赏可见");
        click(((ViewGroup) row(statuses, paid).findViewById(R.id.photo_list_layout)).getChildAt(0));
        assertEquals("打赏成功", click(ShadowDialog.getLatestDialog().findViewById(R.id.send_hongbao)));
        // The list is read again after paying, because paying reloads the statuses.
        assertTrue(this.<GoddessStatusItem>rows(statuses).get(paid).getIsaward()); // reloaded
        // Once paid, the same photo opens the viewer directly.
        click(((ViewGroup) row(statuses, paid).findViewById(R.id.photo_list_layout)).getChildAt(0));
        assertEquals(ImageDispalyActivity.class, startedClass(detail));
    }

    @Test
    public void webPageShowsItsTitle() {
        AppLauncher.loginByQQ("home-web", "网页");
        Activity home = start(new Intent(app(), MainActivity.class));
        // The static starter takes the title and address; follow returns the web screen it
        // launched.
        WebViewActivity.start(home, "新人活动", "http://127.0.0.1/");
        Activity web = follow(home);
        assertEquals("新人活动", text(web, R.id.title));
    }

    /*==================== rules ====================*/

    @Test
    public void followAndBlockToggleBroadcastAndABlockedUserCannotFollow() throws Exception {
        // The user to be blocked is created first only to learn its id.
        Activity blocked = AppLauncher.loginByQQ("home-blocked", "被拉黑");
        String blockedId = idOf(blocked);
        Activity main = AppLauncher.loginByQQ("home-follow", "关注者");
        String followerId = idOf(main);
        MyAttentionFragment attention = page(main, MyAttentionFragment.class);
        GoddessDetailActivity detail = profile("20002");
        // Read before following so the count can be checked to rise by one.
        String fans = text(detail, R.id.fans_count);
        assertEquals("关注成功", click(detail, R.id.attention));
        assertEquals("已关注", text(detail, R.id.attention));
        assertEquals(String.valueOf(Integer.parseInt(fans) + 1), text(detail, R.id.fans_count));
        // Following on the profile also reloads the follow page of the already open main screen.
        assertEquals("[陈思琪]", names(grid(attention)).toString()); // the follow page reloaded
        assertEquals("取消关注成功", click(detail, R.id.attention));
        assertEquals("关注", text(detail, R.id.attention));
        assertTrue(grid(attention).isEmpty());

        GoddessDetailActivity other = profile(blockedId);
        click(other, R.id.right_action);
        // The bottom menu is created once; the same view is read again after reopening to see its
        // label toggle.
        View menu = popup(other, BasicActivity.class, "mBottomPopupMenuWindow");
        assertEquals("拉黑", text(menu, R.id.blacklist));
        assertEquals("拉黑成功", click(menu.findViewById(R.id.blacklist)));
        // A blocked user cannot be followed from one's profile, so the button is disabled.
        assertFalse(other.findViewById(R.id.attention).isEnabled());
        click(other, R.id.right_action);
        assertEquals("取消拉黑", text(menu, R.id.blacklist));

        // Logging in as the blocked user and opening the blocker's profile tests the rule from the
        // other side.
        AppLauncher.loginByQQ("home-blocked", "被拉黑");
        GoddessDetailActivity back = profile(followerId);
        assertEquals("你已被对方拉黑，无法进行关注", click(back, R.id.attention));

        // Back as the blocker: unblocking enables following again.
        AppLauncher.loginByQQ("home-follow", "关注者");
        other = profile(blockedId);
        click(other, R.id.right_action);
        assertEquals("取消拉黑成功", click(popup(other, BasicActivity.class, "mBottomPopupMenuWindow").findViewById(R.id.blacklist)));
        assertTrue(other.findViewById(R.id.attention).isEnabled());
    }

    @Test
    public void rewardChecksTheAmountAndMovesTheBalance() throws Exception {
        // A fresh QQ account has no balance.
        AppLauncher.loginByQQ("home-poor", "穷人");
        GoddessDetailActivity detail = profile("20002");
        click(detail, R.id.reward);
        View popup = popup(detail, GoddessDetailActivity.class, "mRewardPopupWindow");
        TextView money = (TextView) popup.findViewById(R.id.money);
        // An empty amount fails first, then 99 fails the 100-ticket minimum, and the 100 preset
        // fails on balance.
        assertEquals("请输入或选择打赏金额", click(popup.findViewById(R.id.reward_ok)));
        money.setText("99");
        assertEquals("打赏金额金额至少为100红券", click(popup.findViewById(R.id.reward_ok)));
        assertEquals("红券余额不足", click(popup.findViewById(R.id.money_100)));

        loginByPhone("13900000003");
        detail = profile("20002");
        // The profile's received-ticket count before the reward.
        String tickets = text(detail, R.id.hongquan_count);
        click(detail, R.id.reward);
        popup = popup(detail, GoddessDetailActivity.class, "mRewardPopupWindow");
        // The recharge screen shows the giver's balance, read before and after the reward.
        click(popup.findViewById(R.id.recharge));
        String before = text(start(shadowOf(detail).getNextStartedActivity()), R.id.balance);
        // Reopening the reward reuses the popup view already held, so its buttons stay valid.
        click(detail, R.id.reward);
        assertEquals("打赏成功", click(popup.findViewById(R.id.money_520)));
        assertEquals(String.valueOf(Integer.parseInt(tickets) + 520), text(detail, R.id.hongquan_count));
        click(detail, R.id.reward);
        click(popup.findViewById(R.id.recharge));
        String after = text(start(shadowOf(detail).getNextStartedActivity()), R.id.balance);
        assertEquals(Integer.parseInt(before) - 520, Integer.parseInt(after));
        // After the reward the giver's name appears in the receiver's ticket ranking.
        click(detail, R.id.hongquan_layout);
        Activity ranking = start(shadowOf(detail).getNextStartedActivity());
        List<HongquanContributeItem> top = rows(list(ranking.getWindow().getDecorView(), R.id.list));
        List<String> givers = new ArrayList<>();
        for (HongquanContributeItem one : top) givers.add(one.getUsername());
        assertTrue(givers.toString(), givers.contains("王浩然"));
    }

    @Test
    public void gridAndSearchLoadMoreAfterTheLastUser() throws Exception {
        // Eleven extra users give more than one page of 10 on the latest page.
        for (int i = 0; i < 11; i++) AppLauncher.loginByQQ("home-page" + i, "翻页" + i);
        Activity main = AppLauncher.loginByQQ("home-pager", "翻页人");
        LatestGoddessFragment latest = page(main, LatestGoddessFragment.class);
        List<String> first = names(grid(latest));
        assertEquals(10, first.size());
        // Newest first, so the last user created leads the first page.
        assertEquals("翻页10", first.get(0)); // newest first
        // Loading more appends the 11th batch user at index 10, the first one created, and leaves
        // the first page unchanged.
        gesture(list(latest.getView(), R.id.listview), "onLoadMore");
        List<String> all = names(grid(latest));
        assertEquals("翻页0", all.get(10));
        assertEquals(first, all.subList(0, 10));
        // A set of the names is as large as the list only if no user appears twice across pages.
        assertEquals(all.size(), new HashSet<>(all).size());

        Activity search = start(new Intent(app(), GoddnessSearchActivity.class));
        TextView input = (TextView) search.findViewById(R.id.search_text);
        input.setText("翻页");
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        settle();
        BasicRecyclerView results = list(search.getWindow().getDecorView(), R.id.searchresult_content);
        // The search also pages in tens before loading more.
        assertEquals(10, rows(results).size());
        gesture(results, "onLoadMore");
        List<String> found = names(this.<GoddessItem>rows(results));
        // The 11 batch users match the word; the searcher's own name also contains it but is left
        // out, giving 11 rather than 12.
        assertEquals(11, found.size()); // not oneself
        assertEquals(found.size(), new HashSet<>(found).size());
    }

    @Test
    public void searchHistoryKeepsTenWords() {
        AppLauncher.loginByQQ("home-history", "历史");
        Activity search = start(new Intent(app(), GoddnessSearchActivity.class));
        TextView input = (TextView) search.findViewById(R.id.search_text);
        // Twelve words are entered, two more than the history keeps.
        for (int i = 0; i < 12; i++) {
            input.setText("词" + i);
            input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        }
        settle();
        search.finish();
        search = start(new Intent(app(), GoddnessSearchActivity.class));
        ViewGroup recent = (ViewGroup) search.findViewById(R.id.recentsearch_content);
        // Only 10 words survive into the next visit.
        assertEquals(10, recent.getChildCount());
    }
}
