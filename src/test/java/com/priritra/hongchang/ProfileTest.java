/*
 * Robolectric tests of the me tab and the profile screens it leads to: profile fields, sex,
 * avatar, city choice, constellation, labels, medal links and the verification steps, each checked
 * against the test server. A click does not open its screen by itself. clickStarts takes the
 * intent the click started, start() opens it, and answer() hands the finished screen's result back
 * to its host before the host's text is read. Gallery and crop screens are answered with small PNG
 * files in the cache directory; NATIVE graphics mode lets Bitmap.compress write real image data
 * for them. until() polls the main looper for work that ends later, such as uploads, location and
 * city loading.
 */
package com.priritra.hongchang;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.baidu.location.LocationClient;
import com.calvano.lib.ui.BasicActivity;
import com.calvano.lib.ui.SlideBar;
import com.priritra.hongchang.entity.ProvinceItem;
import com.priritra.hongchang.me.CitySelectActivity;
import com.priritra.hongchang.me.LabelActivity;
import com.priritra.hongchang.me.MedalActivity;
import com.priritra.hongchang.me.ProfileActivity;
import com.priritra.hongchang.me.ProfileInputActivity;
import com.priritra.hongchang.me.VerifyActivity;
import com.priritra.hongchang.me.VerifyFourFragment;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import server.StandInServer;

import static com.priritra.hongchang.AppLauncher.app;
import static com.priritra.hongchang.AppLauncher.settle;
import static com.priritra.hongchang.AppLauncher.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The me tab's profile side (profile, city, constellation, labels, medals, verification) against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileTest {

    /**
     * Counts the photos made so far by this class. It is never reset, so each file name stays new
     * across tests.
     */
    private static int sPhotos;

    /**
     * Each test logs in under its own QQ uid, so users on the shared server do not mix.
     */
    @BeforeClass
    public static void server() {
        AppLauncher.startServer();
        AppLauncher.mainThreadCallbacks();
    }

    /** Runs the main looper until done (at most 20 s), then lets the network settle. */
    private static void until(BooleanSupplier done) {
        // Runs at most 800 rounds of 25 ms, that is 20 seconds. Each round runs the main looper's
        // due tasks and sleeps so that other threads can progress. Reaching the limit does not
        // fail here; callers assert afterwards.
        for (int i = 0; i < 800 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        settle();
    }

    private static void untilToast(String text) {
        // The wait ends once the latest toast equals text. If that never happens, the assert
        // reports the last toast seen.
        until(() -> text.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(text, ShadowToast.getTextOfLatestToast());
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /**
     * ShadowToast is not reset here. If this click shows no toast, the result is the latest toast
     * from earlier in the test, or null if there was none.
     */
    private static String click(View view) {
        view.performClick();
        settle();
        return ShadowToast.getTextOfLatestToast();
    }

    private static Intent clickStarts(View view) {
        view.performClick();
        settle();
        // getNextStartedActivity removes the intent it returns from the application's queue, so
        // each started intent is read once; null means the click started nothing.
        return shadowOf(app()).getNextStartedActivity();
    }

    private static String startedClass(View view) {
        Intent next = clickStarts(view);
        // The package part is cut off up to the last dot, so .me.ProfileActivity becomes
        // ProfileActivity.
        return next == null ? null : next.getComponent().getShortClassName().replaceFirst(".*\\.", "");
    }

    /** Hands the finished child's result back to the host that started it with intent. */
    private static void answer(Activity host, Intent intent, Activity child) {
        // The child must already be finishing. Its result code and data are then delivered
        // together with the same intent that started it.
        assertTrue(child.isFinishing());
        shadowOf(host).receiveResult(intent, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        settle();
    }

    /** Edits one field on the input screen a row opens and saves it; returns the toast. */
    private static String edit(Activity host, View row, String value) {
        // The input screen stays open when its input is refused, and then no result is handed
        // back. The toast is returned either way, so refusals such as 请输入昵称 come back as the
        // return value.
        Intent intent = clickStarts(row);
        Activity input = start(intent);
        ((EditText) input.findViewById(R.id.content)).setText(value);
        String toast = click(input.findViewById(R.id.right_action));
        if (input.isFinishing()) answer(host, intent, input);
        return toast;
    }

    private static void pickSign(Activity host, View row, int cellId) {
        Intent intent = clickStarts(row);
        Activity signs = start(intent);
        // Clicking a sign cell selects it, and saving must answer 修改成功 before the result goes
        // back.
        signs.findViewById(cellId).performClick();
        assertEquals("修改成功", click(signs.findViewById(R.id.right_action)));
        answer(host, intent, signs);
    }

    private static Activity openCities(Intent intent) {
        Activity cities = start(intent);
        // The list gets its adapter only once the city data has loaded, so opening waits for the
        // header row to exist.
        until(() -> header(cities) != null);
        return cities;
    }

    private static View header(Activity cities) {
        ExpandableListView list = (ExpandableListView) cities.findViewById(R.id.list);
        // Position 0 of the flat adapter is the header that holds the located and hot city cells;
        // null means the adapter is not set yet.
        return list.getAdapter() == null ? null : list.getAdapter().getView(0, null, list);
    }

    private static void pickCity(Activity host, View row, int hotId) {
        Intent intent = clickStarts(row);
        Activity cities = openCities(intent);
        // The hot city cell with the given id saves straight from the header.
        assertEquals("修改成功", click(header(cities).findViewById(hotId)));
        answer(host, intent, cities);
    }

    /** A small PNG that no earlier pick used, as the gallery hands it out. */
    private static Uri photo() {
        // Makes an 8 by 8 ARGB bitmap and writes it as PNG to cacheDir/photoN.png, where N is the
        // next count.
        File file = new File(app().getCacheDir(), "photo" + (++sPhotos) + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return Uri.fromFile(file);
    }

    /** Answers the gallery the view opens with a new photo. */
    private static void pickPhoto(Activity host, View view) {
        // The view must start ACTION_PICK. The photo's file Uri goes back as the result data with
        // RESULT_OK, and crop() then expects the host to have started a crop.
        Intent pick = clickStarts(view);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(host).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo()));
    }

    /** Answers the crop screen the host started; a directory at the output makes the upload fail. */
    private static void crop(Activity host, boolean asDirectory) throws Exception {
        // The crop intent must carry EXTRA_OUTPUT. The picked file, read from the crop intent's
        // data, is copied to that path as if cropped, or a directory is made at the path instead.
        Intent crop = shadowOf(app()).getNextStartedActivity();
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        File out = new File(((Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        if (asDirectory) assertTrue(out.mkdirs());
        else Files.copy(new File(crop.getData().getPath()).toPath(), out.toPath());
        // The result carries no data; the two cases differ only in what is at the output path.
        shadowOf(host).receiveResult(crop, Activity.RESULT_OK, new Intent());
    }

    private static View popup(Activity activity) throws Exception {
        // Reads BasicActivity's private mBottomPopupMenuWindow by reflection to reach the bottom
        // menu that the sex field opens.
        Field field = BasicActivity.class.getDeclaredField("mBottomPopupMenuWindow");
        field.setAccessible(true);
        return ((PopupWindow) field.get(activity)).getContentView();
    }

    private static View meTab(Activity main) {
        // The me tab is the fragment tagged tab3; settle() lets its load finish.
        main.findViewById(R.id.tab_me).performClick();
        settle();
        return ((MainActivity) main).getSupportFragmentManager().findFragmentByTag("tab3").getView();
    }

    /** The main screen as after a restart: the self detail is loaded afresh. */
    private static View restartedMeTab() {
        ((HCApplication) app()).setSelfDetail(null);
        return meTab(start(new Intent(app(), MainActivity.class)));
    }

    @Test
    public void meTabShowsTheUserAndEachRowOpensItsScreen() {
        Activity main = AppLauncher.loginByQQ("me-tab", "我的页");
        View tab = meTab(main);
        // A fresh login shows the given name, the unverified text, no verified icon and none of
        // the three medal badges.
        assertEquals("我的页", text(tab, R.id.name));
        assertEquals("未认证", text(tab, R.id.ask_verify));
        assertEquals(View.GONE, tab.findViewById(R.id.verify_icon).getVisibility());
        for (int id : new int[]{R.id.sina, R.id.taobao, R.id.video}) assertEquals(View.GONE, tab.findViewById(id).getVisibility());
        assertEquals("ProfileActivity", startedClass(tab.findViewById(R.id.header_layout_layout)));
        assertEquals("VerifyActivity", startedClass(tab.findViewById(R.id.ask_verify_layout)));
        assertEquals("MedalActivity", startedClass(tab.findViewById(R.id.medal_layout)));
        assertEquals("LabelActivity", startedClass(tab.findViewById(R.id.lable_layout)));
        assertEquals("RechargeActivity", startedClass(tab.findViewById(R.id.recharge_layout)));
        assertEquals("FavoriteActivity", startedClass(tab.findViewById(R.id.favorite_layout)));
        assertEquals("SettingActivity", startedClass(tab.findViewById(R.id.setting_layout)));
        // The blacklist screen receives the user's own id as EXTRA_USER_ID.
        Intent blacklist = clickStarts(tab.findViewById(R.id.blacklist_layout));
        assertEquals(((BaseActivity) main).getSelfDecryptAppId(), blacklist.getStringExtra("EXTRA_USER_ID"));
    }

    @Test
    public void profileSavesAFieldTheSexAndTheAvatarAndTheTabReloads() throws Exception {
        Activity main = AppLauncher.loginByQQ("profile", "改名前");
        View tab = meTab(main);
        Activity profile = start(clickStarts(tab.findViewById(R.id.header_layout_layout)));
        assertEquals("改名前", text(profile, R.id.nickname));
        // A new user's profile starts with sex 女.
        assertEquals("女", text(profile, R.id.sex));

        assertEquals("修改成功", edit(profile, profile.findViewById(R.id.nickname_layout), "改名后"));
        assertEquals("改名后", text(profile, R.id.nickname));
        // The tab view, still attached to main, shows the edits without being reopened.
        assertEquals("改名后", text(tab, R.id.name));
        assertEquals("修改成功", edit(profile, profile.findViewById(R.id.qianming_layout), "一句话"));
        assertEquals("一句话", text(tab, R.id.words));

        Intent intent = clickStarts(profile.findViewById(R.id.sex_layout));
        Activity input = start(intent);
        // Clicking the sex field opens a bottom menu instead of the keyboard. Choosing male shows
        // 男 and is returned as code 2.
        input.findViewById(R.id.content).performClick();
        popup(input).findViewById(R.id.male).performClick();
        assertEquals("男", text(input, R.id.content));
        click(input.findViewById(R.id.right_action));
        assertEquals("2", shadowOf(input).getResultIntent().getStringExtra("EXTRA_RETUREN_DATA"));
        answer(profile, intent, input);
        assertEquals("男", text(profile, R.id.sex));

        // The avatar path is a pick, a crop and then an upload that ends with a toast. After it,
        // the self detail's header is a URL on the server named by the hongchang.server property,
        // and that URL answers 200.
        pickPhoto(profile, profile.findViewById(R.id.header_layout));
        crop(profile, false);
        untilToast("头像更新成功");
        String url = ((HCApplication) app()).getSelfDetail().getHeader();
        assertTrue(url, url.startsWith(System.getProperty("hongchang.server")));
        assertEquals(200, ((HttpURLConnection) new URL(url).openConnection()).getResponseCode());

        // A fresh profile screen shows the saved values.
        Activity again = start(new Intent(app(), ProfileActivity.class));
        assertEquals("改名后", text(again, R.id.nickname));
        assertEquals("一句话", text(again, R.id.qianming));
        assertEquals("男", text(again, R.id.sex));
    }

    @Test
    public void profileInputKeepsEachLimitAndRefusesAnEmptyNameOrSex() throws Exception {
        AppLauncher.loginByQQ("input-rules", "规则");
        Activity profile = start(new Intent(app(), ProfileActivity.class));
        // These are parallel arrays. Each row id is built as name_layout and looked up by name,
        // and each input screen must cut the 59-character text to the matching max; height, for
        // example, keeps 3 characters.
        String[] rows = {"nickname", "qianming", "height", "weight", "caree", "school"};
        int[] max = {10, 50, 3, 3, 10, 20};
        for (int i = 0; i < rows.length; i++) {
            int row = profile.getResources().getIdentifier(rows[i] + "_layout", "id", profile.getPackageName());
            Activity input = start(clickStarts(profile.findViewById(row)));
            EditText content = (EditText) input.findViewById(R.id.content);
            content.setText("12345678901234567890123456789012345678901234567890123456789");
            assertEquals(rows[i], max[i], content.length());
        }
        // Nickname and sex are required and refused when empty. The screen stays open and nothing
        // is saved, as the unchanged nickname at the end shows.
        assertEquals("请输入昵称", edit(profile, profile.findViewById(R.id.nickname_layout), ""));
        assertEquals("请选择性别", edit(profile, profile.findViewById(R.id.sex_layout), ""));
        // Height takes 175 and shows it on the profile.
        assertEquals("修改成功", edit(profile, profile.findViewById(R.id.height_layout), "175"));
        assertEquals("175", text(profile, R.id.height));
        assertEquals("修改成功", edit(profile, profile.findViewById(R.id.school_layout), "大学"));
        assertEquals("修改成功", edit(profile, profile.findViewById(R.id.school_layout), "")); // optional fields clear
        assertEquals("", text(profile, R.id.school));
        assertEquals("修改成功", edit(profile, profile.findViewById(R.id.sex_layout), "不详"));
        assertEquals("", text(profile, R.id.sex)); // any other text saves code 1, shown as nothing
        assertEquals("规则", text(profile, R.id.nickname));
    }

    @Test
    public void citySelectShowsTheLocatedAndHotCitiesAndSavesTheChosenOne() {
        // The located city comes from this system property; finally clears it so that it does not
        // reach later tests.
        System.setProperty("stub.location", "30.5728,104.0668,成都市,成都市锦江区");
        try {
            chooseCities();
        } finally {
            System.clearProperty("stub.location");
        }
    }

    private static void chooseCities() {
        AppLauncher.loginByQQ("city", "城市");
        Activity profile = start(new Intent(app(), ProfileActivity.class));
        Intent intent = clickStarts(profile.findViewById(R.id.city_layout));
        Activity cities = openCities(intent);
        View header = header(cities);
        // The located city is shown with its progress view hidden, and hot5 holds 重庆市. Tapping the
        // located city saves it.
        assertEquals("成都市", text(header, R.id.current_location));
        assertEquals(View.GONE, header.findViewById(R.id.location_inprogress).getVisibility());
        assertEquals("重庆市", text(header, R.id.hot5));
        assertEquals("修改成功", click(header.findViewById(R.id.current_location)));
        answer(profile, intent, cities);
        assertEquals("成都市", text(profile, R.id.city));

        // hot2 saves 上海市, which a new profile screen reads back.
        pickCity(profile, profile.findViewById(R.id.city_layout), R.id.hot2);
        assertEquals("上海市", text(start(new Intent(app(), ProfileActivity.class)), R.id.city));
    }

    @Test
    public void citySelectStopsTheLocationClientWhenClosed() throws Exception {
        AppLauncher.loginByQQ("city-close", "关城");
        // Built through a controller so the screen can be paused, stopped and destroyed step by
        // step.
        ActivityController<CitySelectActivity> cities = Robolectric.buildActivity(CitySelectActivity.class).setup();
        until(() -> header(cities.get()) != null);
        // Both fields are private and read by reflection: the screen's mLocClient, then that
        // client's mListeners, which must be empty after destroy.
        Field field = CitySelectActivity.class.getDeclaredField("mLocClient");
        field.setAccessible(true);
        Object client = field.get(cities.get());
        cities.pause().stop().destroy();
        Field listeners = LocationClient.class.getDeclaredField("mListeners");
        listeners.setAccessible(true);
        assertTrue(((List<?>) listeners.get(client)).isEmpty());
    }

    /** The names on the list's visible rows after a jump ("" for the header). */
    private static List<String> shownRows(Activity cities) {
        ExpandableListView list = (ExpandableListView) cities.findViewById(R.id.list);
        // Idling 100 ms lets a pending jump apply before the visible range is read.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        List<String> rows = new ArrayList<>();
        for (int position = list.getFirstVisiblePosition(); position <= list.getLastVisiblePosition(); position++) {
            long packed = list.getExpandableListPosition(position);
            int group = ExpandableListView.getPackedPositionGroup(packed);
            int type = ExpandableListView.getPackedPositionType(packed);
            // Each visible flat position is mapped to a packed position. A group row gives its
            // province name, a child row gives its city name, and any other row, such as the
            // header, gives an empty string.
            rows.add(type == ExpandableListView.PACKED_POSITION_TYPE_GROUP
                    ? ((ProvinceItem) list.getExpandableListAdapter().getGroup(group)).name
                    : type == ExpandableListView.PACKED_POSITION_TYPE_CHILD
                    ? ((ProvinceItem.CityItem) list.getExpandableListAdapter()
                    .getChild(group, ExpandableListView.getPackedPositionChild(packed))).name : "");
        }
        return rows;
    }

    private static String shownRow(Activity cities) {
        return shownRows(cities).get(0);
    }

    private static void touchLetter(SlideBar bar, String letter) {
        int index = Arrays.asList(SlideBar.LETTERS).indexOf(letter);
        // Touches the middle of the letter's slot. The padded height is split into LETTERS.length
        // equal slots, and y is paddingTop plus (index + 0.5) slots; with no padding, a height of
        // 400 px and 20 letters, index 1 gives 30.
        float y = bar.getPaddingTop() + (index + 0.5f) * (bar.getHeight() - bar.getPaddingTop() - bar.getPaddingBottom()) / SlideBar.LETTERS.length;
        // A DOWN and an UP at the same point make one tap.
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, y, 0));
    }

    @Test
    public void cityLettersAndSearchFollowThePinyin() {
        AppLauncher.loginByQQ("city-index", "索引");
        Activity cities = openCities(new Intent(app(), CitySelectActivity.class));
        SlideBar bar = (SlideBar) cities.findViewById(R.id.slidebar);
        touchLetter(bar, "B");
        // B jumps to the first province under it, 北京市.
        assertEquals("北京市", shownRow(cities));
        touchLetter(bar, "I"); // no province
        assertEquals("", shownRow(cities));
        touchLetter(bar, "C"); // 重庆 is read chong
        assertTrue(shownRows(cities).contains("重庆市"));
        assertFalse(shownRows(cities).contains(""));
        // 热门 jumps back to the header.
        touchLetter(bar, "热门");
        assertEquals("", shownRow(cities));

        EditText search = (EditText) header(cities).findViewById(R.id.content);
        search.setText("成都"); // the first reading of each character: chengdou
        assertEquals("成都市", shownRow(cities));
        // A text that matches no pinyin leaves only the header.
        search.setText("qqqq");
        assertEquals("", shownRow(cities));
        search.setText("haerbin");
        // Full pinyin finds 哈尔滨市. Tapping the first visible row saves it and returns its name as
        // EXTRA_RETUREN_DATA.
        assertEquals("哈尔滨市", shownRow(cities));
        ExpandableListView list = (ExpandableListView) cities.findViewById(R.id.list);
        assertEquals("修改成功", click(list.getChildAt(0)));
        assertEquals("哈尔滨市", shadowOf(cities).getResultIntent().getStringExtra("EXTRA_RETUREN_DATA"));
    }

    @Test
    public void constellationPreselectsTheSavedSign() {
        AppLauncher.loginByQQ("sign", "星座");
        Activity profile = start(new Intent(app(), ProfileActivity.class));
        Intent intent = clickStarts(profile.findViewById(R.id.constellation_layout));
        Activity signs = start(intent);
        assertNull(click(signs.findViewById(R.id.right_action))); // nothing chosen, nothing sent
        assertFalse(signs.isFinishing());
        // Signs are single choice. Picking juxie after shizi clears shizi's selected mark, and
        // saving gives 巨蟹座 on the profile.
        signs.findViewById(R.id.shizi).performClick();
        signs.findViewById(R.id.juxie).performClick();
        assertEquals(View.GONE, signs.findViewById(R.id.shizi).findViewById(R.id.selected).getVisibility());
        assertEquals("修改成功", click(signs.findViewById(R.id.right_action)));
        answer(profile, intent, signs);
        assertEquals("巨蟹座", text(profile, R.id.constellation));

        signs = start(clickStarts(profile.findViewById(R.id.constellation_layout)));
        // Reopened, the saved sign shows its mark, and its name is selected.
        assertEquals(View.VISIBLE, signs.findViewById(R.id.juxie).findViewById(R.id.selected).getVisibility());
        assertTrue(signs.findViewById(R.id.juxie).findViewById(R.id.name).isSelected());
    }

    private static String[] chips(Activity labels) {
        // Only VISIBLE chips count, and their names come in child order.
        ViewGroup layout = (ViewGroup) labels.findViewById(R.id.select_layout);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < layout.getChildCount(); i++) {
            if (layout.getChildAt(i).getVisibility() == View.VISIBLE) shown.add(text(layout.getChildAt(i), R.id.name));
        }
        return shown.toArray(new String[0]);
    }

    private static String addLabel(Activity labels, String label) {
        ((EditText) labels.findViewById(R.id.label)).setText(label);
        return click(labels.findViewById(R.id.commit));
    }

    @Test
    public void labelsShowTheHotOnesAddRemoveAndSave() {
        AppLauncher.loginByQQ("labels", "标签");
        Activity labels = start(new Intent(app(), LabelActivity.class));
        ViewGroup hot = (ViewGroup) labels.findViewById(R.id.recommend_layout);
        assertEquals("旅行", ((TextView) hot.getChildAt(0)).getText().toString());
        // Clicking the first hot label, 旅行, adds it. After 爬山 is added, the field is cleared.
        hot.getChildAt(0).performClick();
        addLabel(labels, "爬山");
        assertEquals("", text(labels, R.id.label));
        addLabel(labels, "看书");
        ((ViewGroup) labels.findViewById(R.id.select_layout)).getChildAt(1).performClick();
        assertEquals("我的标签更新成功", click(labels.findViewById(R.id.right_action)));
        assertTrue(labels.isFinishing());

        assertEquals("[旅行, 看书]", Arrays.toString(chips(start(new Intent(app(), LabelActivity.class)))));
    }

    @Test
    public void labelsAreRefusedOverFiveCharactersOrFiveLabelsAndDuplicatesIgnored() {
        AppLauncher.loginByQQ("label-rules", "标签规则");
        Activity labels = start(new Intent(app(), LabelActivity.class));
        // A full-width character counts as one and a half-width one as half. Six Chinese
        // characters and eleven letters (5.5) are refused, ten letters (5) pass, and refused text
        // stays in the field.
        assertEquals("标签最多允许5个字符哦", addLabel(labels, "六个字的标签"));
        assertEquals("标签最多允许5个字符哦", addLabel(labels, "abcdefghijk")); // eleven half characters
        assertEquals("abcdefghijk", text(labels, R.id.label));
        // The ten letters are shown shortened to abcde..., the second ab中 is dropped as a
        // duplicate, and a sixth label is refused with its text left in the field.
        addLabel(labels, "abcdefghij");
        addLabel(labels, "五个字标签");
        addLabel(labels, "ab中");
        addLabel(labels, "ab中"); // ignored
        addLabel(labels, "一");
        addLabel(labels, "二");
        assertEquals("[abcde..., 五个字标签, ab中, 一, 二]", Arrays.toString(chips(labels)));
        assertEquals("最多可以添加五个标签哦", addLabel(labels, "三"));
        assertEquals("三", text(labels, R.id.label));
    }

    @Test
    public void medalLinksLoadSaveWithHttpAndShowAsBadges() {
        Activity main = AppLauncher.loginByQQ("medal", "勋章");
        Activity medal = start(new Intent(app(), MedalActivity.class));
        // verify brings up the commit button, enabled.
        medal.findViewById(R.id.verify).performClick();
        settle();
        assertTrue(medal.findViewById(R.id.commit).isShown());
        assertTrue(medal.findViewById(R.id.commit).isEnabled());
        ((EditText) medal.findViewById(R.id.video_url)).setText("live.example/room1");
        ((EditText) medal.findViewById(R.id.sina_weibo_url)).setText("https://weibo.example/me");
        assertEquals("勋章信息更新成功", click(medal.findViewById(R.id.commit)));
        assertTrue(medal.isFinishing());

        medal = start(new Intent(app(), MedalActivity.class));
        assertEquals("http://live.example/room1", text(medal, R.id.video_url));
        View tab = meTab(main); // reloaded by ACTION_PROFILE_CHANGED, no restart
        // With no taobao link its badge stays hidden, and the other two badges open their links as
        // EXTRA_URL.
        assertEquals(View.GONE, tab.findViewById(R.id.taobao).getVisibility());
        assertEquals("https://weibo.example/me", clickStarts(tab.findViewById(R.id.sina)).getStringExtra("EXTRA_URL"));
        assertEquals("http://live.example/room1", clickStarts(tab.findViewById(R.id.video)).getStringExtra("EXTRA_URL"));
    }

    private static void addPhotos(Activity verify, int count) {
        // Each pick waits for the photo list to grow before the next one, so photos are added one
        // at a time.
        for (int i = 0; i < count; i++) {
            ViewGroup list = (ViewGroup) verify.findViewById(R.id.photo_list_layout);
            int before = list.getChildCount();
            pickPhoto(verify, verify.findViewById(R.id.add_photo));
            until(() -> list.getChildCount() > before);
        }
    }

    private static Activity verifyAtStep(int step) {
        Activity verify = start(new Intent(app(), VerifyActivity.class));
        // Step 2 is reached with verify, and step 3 with verify and then next_step; step 1 is the
        // screen as opened.
        if (step >= 2) verify.findViewById(R.id.verify).performClick();
        if (step >= 3) verify.findViewById(R.id.next_step).performClick();
        settle();
        return verify;
    }

    @SuppressWarnings("unchecked")
    private static void approveAfterAMinute(String userId) throws Exception {
        Field users = StandInServer.class.getDeclaredField("users");
        users.setAccessible(true);
        ((Map<String, JSONObject>) users.get(AppLauncher.startServer())).get(userId).put("_verifytime", 0L);
    }

    @Test
    public void verifyCompletesTheProfileSubmitsSixToTenPhotosAndIsApproved() throws Exception {
        Activity main = AppLauncher.loginByQQ("verify", "认证");
        Activity verify = verifyAtStep(2);
        // Moving on is refused until height, weight, caree, school, city and sign are filled. Each
        // edit goes through its own input screen and back.
        assertEquals("个人资料不全，请先进行完善", click(verify.findViewById(R.id.next_step)));
        assertEquals("修改成功", edit(verify, verify.findViewById(R.id.height_layout), "168"));
        assertEquals("修改成功", edit(verify, verify.findViewById(R.id.weight_layout), "50"));
        assertEquals("修改成功", edit(verify, verify.findViewById(R.id.caree_layout), "主播"));
        assertEquals("修改成功", edit(verify, verify.findViewById(R.id.school_layout), "大学"));
        pickCity(verify, verify.findViewById(R.id.city_layout), R.id.hot1);
        pickSign(verify, verify.findViewById(R.id.constellation_layout), R.id.baiyang);
        assertEquals("北京市", text(verify, R.id.city));
        assertEquals("白羊座", text(verify, R.id.constellation));

        Activity other = verifyAtStep(3); // a second screen, opened before the first one is sent
        View add = other.findViewById(R.id.add_photo);
        assertTrue(add.isShown());
        // Five photos are refused as fewer than six. Ten photos hide the add button, and delete
        // shows it again.
        addPhotos(other, 5);
        assertEquals("至少上传6张个人照片", click(other.findViewById(R.id.commit)));
        addPhotos(other, 5);
        assertEquals(View.GONE, add.getVisibility());
        other.findViewById(R.id.delete).performClick();
        assertEquals(View.VISIBLE, add.getVisibility());
        assertEquals(10, ((ViewGroup) other.findViewById(R.id.photo_list_layout)).getChildCount());

        // The first screen moves on, submits six photos and finishes. The second screen, submitted
        // afterwards, is told the data was already sent.
        verify.findViewById(R.id.next_step).performClick();
        settle();
        addPhotos(verify, 6);
        verify.findViewById(R.id.commit).performClick();
        untilToast("提交认证资料成功");
        assertTrue(verify.isFinishing());

        other.findViewById(R.id.commit).performClick();
        untilToast("已提交过认证资料，请耐心等待审核结果");

        // A new verify screen opens on VerifyFourFragment while the review is pending, and the tab
        // reads 认证中.
        Activity waiting = start(new Intent(app(), VerifyActivity.class));
        assertTrue(((VerifyActivity) waiting).getSupportFragmentManager().getFragments().get(0) instanceof VerifyFourFragment);
        assertEquals("认证中", text(restartedMeTab(), R.id.ask_verify));

        approveAfterAMinute(((BaseActivity) main).getSelfDecryptAppId());
        View tab = restartedMeTab();
        // Once verified, the tab shows the icon and hides the arrow, and the verify row starts
        // nothing.
        assertEquals("已认证", text(tab, R.id.ask_verify));
        assertEquals(View.VISIBLE, tab.findViewById(R.id.verify_icon).getVisibility());
        assertEquals(View.GONE, tab.findViewById(R.id.arrow_right2).getVisibility());
        assertNull(clickStarts(tab.findViewById(R.id.ask_verify_layout)));
    }

    @Test
    public void verifyOpensTheSignatureAndMedalRowsAndAFailedUploadClosesTheDialog() throws Exception {
        AppLauncher.loginByQQ("verify-rules", "认证规则");
        Activity verify = verifyAtStep(2);
        // The signature row starts ProfileInputActivity with EXTRA_TYPE 4.
        assertEquals(4, clickStarts(verify.findViewById(R.id.qianming_layout)).getIntExtra(ProfileInputActivity.EXTRA_TYPE, 0));
        assertEquals("MedalActivity", startedClass(verify.findViewById(R.id.medal_layout)));

        pickPhoto(verify, verify.findViewById(R.id.header_layout));
        // A directory at the crop output makes the upload answer 头像上传失败, and the latest dialog is
        // no longer showing. A second pick with a real file then succeeds.
        crop(verify, true);
        untilToast("头像上传失败");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        pickPhoto(verify, verify.findViewById(R.id.header_layout));
        crop(verify, false);
        untilToast("头像更新成功");
    }
}
