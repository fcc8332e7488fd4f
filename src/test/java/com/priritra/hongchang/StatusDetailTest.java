/*
 * Exercises the status and party detail screen end to end under Robolectric on a tall 360 by 1600
 * dp screen, clicking its views and checking toasts, dialogs, popups, started intents and the
 * server's records. Helpers reach by reflection into the server object that
 * AppLauncher.startServer returns: record reads its users and statuses maps so tests can set
 * balances, flags, likes and joins directly, and addStatus calls its handlers' addStatus to seed a
 * status. Each click is followed by settle so replies land before assertions, and follow opens the
 * activity the previous screen started. Server setup happens once for the class, and each test
 * logs in with its own ids.
 */
package com.priritra.hongchang;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calvano.lib.ui.BasicRecyclerView;
import com.calvano.lib.ui.BasicRecyclerViewAdapter;
import com.priritra.hongchang.common.ImageDispalyActivity;
import com.priritra.hongchang.common.RechargeActivity;
import com.priritra.hongchang.common.ReportActivity;
import com.priritra.hongchang.common.VideoDispalyActivity;
import com.priritra.hongchang.entity.GoddessStatusDetail;
import com.priritra.hongchang.entity.GoddessStatusItem;
import com.priritra.hongchang.hongchang.GoddnessStatusDetailActivity;
import com.priritra.hongchang.hongchang.RewardListActivity;
import com.priritra.hongchang.hongchang.StatusPraisePersonListActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static com.priritra.hongchang.AppLauncher.app;
import static com.priritra.hongchang.AppLauncher.follow;
import static com.priritra.hongchang.AppLauncher.settle;
import static com.priritra.hongchang.AppLauncher.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The status and party detail and the lists it opens, through the screens against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class StatusDetailTest {

    /**
     * Image URL for every seeded photo; the ?2 and ?b suffixes used below make the second photo of
     * a status a distinct string.
     */
    private static final String PHOTO = "http://127.0.0.1/sd.png";

    /**
     * The helpers call startServer again to get the server object they reflect on.
     */
    @BeforeClass
    public static void server() {
        AppLauncher.startServer();
        AppLauncher.mainThreadCallbacks();
    }

    /*==================== helpers ====================*/

    /** The server's record of a user or (kind "statuses") a status: test code sets balances and flags there. */
    @SuppressWarnings("unchecked")
    private static JSONObject record(String kind, String id) throws Exception {
        // Reads the field named by kind, users or statuses, from the server's class; Map.get hands
        // back the stored JSONObject itself, so a test's changes to it are what the server sees,
        // and an unknown id gives null.
        Field field = AppLauncher.startServer().getClass().getDeclaredField(kind);
        field.setAccessible(true);
        return ((Map<String, JSONObject>) field.get(AppLauncher.startServer())).get(id);
    }

    /** A status of the owner on the server, from key-value pairs; returns its id. */
    private static String addStatus(String owner, Object... fields) throws Exception {
        Object server = AppLauncher.startServer();
        // The server's request handlers sit in mHandlers; setAccessible lets both the field read
        // and the addStatus call through whatever their access.
        Field handlers = server.getClass().getDeclaredField("mHandlers");
        handlers.setAccessible(true);
        Object api = handlers.get(server);
        // The true flag makes the JSONObject keep the pairs in insertion order.
        JSONObject values = new JSONObject(true);
        // Fields alternate key and value; each key must be a String, and an odd count throws
        // ArrayIndexOutOfBoundsException on the last key.
        for (int i = 0; i < fields.length; i += 2) values.put((String) fields[i], fields[i + 1]);
        Method add = api.getClass().getDeclaredMethod("addStatus", JSONObject.class, JSONObject.class);
        add.setAccessible(true);
        // The handler takes the owner's user record and the values and returns the new status,
        // whose dynamicid is the id the tests pass to open.
        return ((JSONObject) add.invoke(api, record("users", owner), values)).getString("dynamicid");
    }

    /**
     * A party is publishtype 4 with partynum seats, partymoney per booking, partystatus 1 and a
     * start time in epoch seconds; for example hoursAhead 48 gives now / 1000 + 172800, the 3600L
     * keeping the product in long.
     */
    private static String addParty(String owner, int seats, int fee, int hoursAhead) throws Exception {
        return addStatus(owner, "publishtype", 4, "content", "周末聚餐", "partycity", "杭州", "partynum", seats,
                "partymoney", fee, "partystatus", 1, "partype", 1, "partytime", System.currentTimeMillis() / 1000 + hoursAhead * 3600L,
                "contentimg", new JSONArray().fluentAdd(PHOTO));
    }

    /** Logs in with the stand-in QQ account and returns the user's id. */
    private static String login(String uid) {
        // The display name is the fixed prefix plus the uid, which the tests later expect in name
        // views, e.g. sd-pay-viewer shows as 用户sd-pay-viewer.
        return ((BaseActivity) AppLauncher.loginByQQ(uid, "用户" + uid)).getSelfDecryptAppId();
    }

    private static void balance(String userid, int amount) throws Exception {
        // Overwrites the user's awardamount on the server; the booking and reward tests read it
        // back to check what was charged or refunded.
        record("users", userid).put("awardamount", amount);
    }

    /** The detail as a list opens it. */
    private static Activity open(String dynamicid, int publishtype) {
        // Only the id and publishtype are set, as a list row would pass them; the screen loads the
        // rest from the server, and publishtype 4 selects the party layout.
        GoddessStatusItem item = new GoddessStatusItem();
        item.setDynamicid(dynamicid);
        item.setPublishtype(publishtype);
        return start(new Intent(app(), GoddnessStatusDetailActivity.class).putExtra("EXTRA_STATUS_ITEM", item));
    }

    /** Clicks, waits for the network and returns the latest toast. */
    private static String click(View view) {
        // settle runs queued work so the request and its reply finish before the toast is read;
        // when a click shows no toast the previous one is returned, which is why the empty-comment
        // check resets toasts first.
        view.performClick();
        settle();
        return ShadowToast.getTextOfLatestToast();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    private static AlertDialog dialog() {
        // Casts to AlertDialog, so calling this while the latest dialog is a plain Dialog throws
        // ClassCastException.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String dialogMessage() {
        return text(dialog().getWindow().getDecorView(), android.R.id.message);
    }

    private static View popup() {
        // Looked up on every call, so after a click that reopens or redraws a popup the test reads
        // the newest one.
        return shadowOf(app()).getLatestPopupWindow().getContentView();
    }

    /** Whether a view showing the text is on screen. */
    private static boolean shown(View view, String text) {
        // A view that is not VISIBLE hides its whole subtree, so the search stops there; otherwise
        // the text must match exactly, and a ViewGroup's children are searched depth first.
        if (view.getVisibility() != View.VISIBLE) return false;
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return true;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shown(((ViewGroup) view).getChildAt(i), text)) return true;
        }
        return false;
    }

    /** The contents of the detail's comments, newest first. */
    private static List<String> comments(Activity detail) {
        List<String> rows = new ArrayList<>();
        // Reads the adapter's data list rather than the attached rows, so comments scrolled off
        // screen still count.
        for (Object one : ((BasicRecyclerViewAdapter<?>) ((RecyclerView) detail.findViewById(R.id.content_list)).getAdapter()).getDataList()) {
            rows.add(((GoddessStatusDetail.StatusCommentItem) one).getContent());
        }
        return rows;
    }

    /** The detail's comment at the index, newest first. */
    private static Object dataAt(Activity detail, int index) {
        return ((BasicRecyclerViewAdapter<?>) ((RecyclerView) detail.findViewById(R.id.content_list)).getAdapter()).getDataList().get(index);
    }

    /** The list row whose tag is (or is a status with) the given value. */
    private static View row(RecyclerView list, Object tag) {
        // Only attached children are searched, so a row not laid out is not found; a row matches
        // when its tag equals the value or, for feed rows, is a GoddessStatusItem with that
        // dynamicid.
        for (int i = 0; i < list.getChildCount(); i++) {
            Object rowTag = list.getChildAt(i).getTag();
            if (tag.equals(rowTag) || rowTag instanceof GoddessStatusItem && tag.equals(((GoddessStatusItem) rowTag).getDynamicid())) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row for " + tag);
    }

    /** The party grid's cells: a member's avatar cell by user id, or the join / cancel cell by view id. */
    private static View cell(Activity detail, Object key) {
        // A cell matches by its view id, compared through Integer equals since the key is boxed,
        // or by a PartyJoinItem tag with that userid; null means no such child in the grid, which
        // tests assert for a removed join cell.
        ViewGroup grid = (ViewGroup) detail.findViewById(R.id.join_person_layout);
        for (int i = 0; i < grid.getChildCount(); i++) {
            View cell = grid.getChildAt(i);
            if (key.equals(cell.getId()) || cell.getTag() instanceof GoddessStatusDetail.PartyJoinItem
                    && key.equals(((GoddessStatusDetail.PartyJoinItem) cell.getTag()).getUserid())) {
                return cell;
            }
        }
        return null;
    }

    private static String nextScreen(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        // getNextStartedActivity takes the intent off the shadow's queue, so each call consumes
        // one; null when nothing was started.
        return next == null ? null : next.getComponent().getClassName();
    }

    /** Scrolls the list past its end (load-more) or pulls it down from the top (refresh), as a finger does. */
    private static void drag(BasicRecyclerView list, boolean down) {
        // Five overscroll steps, with settle after each, then an idle scroll state for the finger
        // lifting; down true passes 600 per step and refreshes, false passes -10 and loads more.
        for (int i = 0; i < 5; i++) {
            list.onOverScroll(down ? 600 : -10);
            settle();
        }
        list.onScrollStateChanged(RecyclerView.SCROLL_STATE_IDLE);
        settle();
    }

    /*==================== jobs ====================*/

    @Test
    public void openAStatusFromTheFeedAndPullToRefresh() throws Exception {
        // The owner seeds the status, then the second login makes the viewer current, whose main
        // screen opens the find tab, the fragment tagged tab1.
        String owner = login("sd-open-owner");
        String dynamicid = addStatus(owner, "content", "湖边散步", "city", "杭州",
                "contentimg", new JSONArray().fluentAdd(PHOTO).fluentAdd(PHOTO + "?2"));
        Activity main = AppLauncher.loginByQQ("sd-open-viewer", "看客");
        main.findViewById(R.id.tab_find).performClick();
        settle();
        Fragment find = ((MainActivity) main).getSupportFragmentManager().findFragmentByTag("tab1");
        row((RecyclerView) find.getView().findViewById(R.id.data_list), dynamicid).performClick();
        // follow opens the detail that the row click started.
        Activity detail = follow(main);

        assertTrue(detail instanceof GoddnessStatusDetailActivity);
        assertEquals("用户sd-open-owner", text(detail, R.id.name));
        assertEquals("湖边散步", text(detail, R.id.status_content));
        assertEquals("杭州", text(detail, R.id.location));
        assertEquals(2, ((ViewGroup) detail.findViewById(R.id.photo_list_layout)).getChildCount());
        assertEquals("0", text(detail, R.id.good_count));
        // Nobody has liked the status yet, so the likers strip is gone.
        assertEquals(View.GONE, detail.findViewById(R.id.contribute_person_layout).getVisibility());

        // _likes is the server's list of user ids liking the status; a change made here shows on
        // screen only after a refetch.
        record("statuses", dynamicid).getJSONArray("_likes").add(owner); // the owner likes it meanwhile
        // Pulling down refreshes the detail, so the count goes from 0 to 1 and one liker cell
        // appears.
        drag((BasicRecyclerView) detail.findViewById(R.id.content_list), true);
        assertEquals("1", text(detail, R.id.good_count));
        assertEquals(1, ((ViewGroup) detail.findViewById(R.id.contribute_person_layout)).getChildCount());
    }

    @Test
    public void commentReplyAndLoadMoreComments() throws Exception {
        String owner = login("sd-comment-owner");
        String dynamicid = addStatus(owner, "content", "说点什么");
        login("sd-comment-viewer");
        Activity detail = open(dynamicid, 1);
        TextView input = (TextView) detail.findViewById(R.id.comment);
        View submit = detail.findViewById(R.id.submit_comment);

        // Reset so a null toast proves the empty submit showed none, rather than reading one left
        // by an earlier test.
        ShadowToast.reset();
        assertNull(click(submit)); // nothing typed: nothing sent
        input.setText("第一条");
        assertEquals("评论成功", click(submit));
        // A sent comment raises the count to 1 and clears the input.
        assertEquals("1", text(detail, R.id.msg_count));
        assertEquals("", input.getText().toString());

        GoddessStatusDetail.StatusCommentItem first = (GoddessStatusDetail.StatusCommentItem)
                ((BasicRecyclerViewAdapter<?>) ((RecyclerView) detail.findViewById(R.id.content_list)).getAdapter()).getDataList().get(0);
        // Tapping a comment row switches the input to reply mode, naming that comment's author in
        // the hint.
        row((RecyclerView) detail.findViewById(R.id.content_list), first).performClick();
        assertEquals("回复 用户sd-comment-viewer", input.getHint().toString());
        input.setText("回一句");
        click(submit);
        // Once the reply is sent the hint returns to the default, so reply mode lasts for one
        // message.
        assertEquals("输入评论内容...", input.getHint().toString());
        // The newest item is at index 0; because the viewer answered its own comment, the reply
        // row shows the self label on both sides.
        View reply = row((RecyclerView) detail.findViewById(R.id.content_list), dataAt(detail, 0));
        assertEquals("我 回复 我: 回一句", text(reply, R.id.content));

        input.setText("第三条"); // after a reply the next one comments on the status again
        click(submit);
        // Commenttype 1 marks a comment on the status rather than a reply.
        assertEquals(1, ((GoddessStatusDetail.StatusCommentItem) dataAt(detail, 0)).getCommenttype());
        assertEquals("第三条", text(row((RecyclerView) detail.findViewById(R.id.content_list), dataAt(detail, 0)), R.id.content));

        // Eight more sends bring the total to 11: the first comment, the reply, the third, then 4
        // to 11.
        for (int i = 4; i <= 11; i++) {
            input.setText("第" + i + "条");
            click(submit);
        }
        // Only 10 of the 11 are listed, so the oldest, the first comment, waits for the next page.
        assertEquals(10, comments(detail).size());
        // Loading more appends the remaining comment; index 10 holds the oldest because the newest
        // come first.
        drag((BasicRecyclerView) detail.findViewById(R.id.content_list), false);
        assertEquals(11, comments(detail).size());
        assertEquals("第一条", comments(detail).get(10));
    }

    @Test
    public void likeDislikeFavouriteAndReport() throws Exception {
        String owner = login("sd-like-owner");
        String dynamicid = addStatus(owner, "content", "点个赞");
        String viewer = login("sd-like-viewer");
        Activity detail = open(dynamicid, 1);

        // Like, then dislike, then like again: the dislike adds 1 to bad_count while good stays 1,
        // and the second like tap takes good back to 0 and unselected.
        click(detail.findViewById(R.id.good_count));
        assertEquals("1", text(detail, R.id.good_count));
        assertTrue(detail.findViewById(R.id.good_count).isSelected());
        click(detail.findViewById(R.id.bad_count));
        assertEquals("1", text(detail, R.id.bad_count));
        click(detail.findViewById(R.id.good_count));
        assertEquals("0", text(detail, R.id.good_count));
        assertFalse(detail.findViewById(R.id.good_count).isSelected());

        // The right action opens the menu popup; its favorite item flips both its label and the
        // viewer's _collect list on each click.
        detail.findViewById(R.id.right_action).performClick();
        assertEquals("收藏", text(popup(), R.id.favorite));
        assertEquals("收藏成功", click(popup().findViewById(R.id.favorite)));
        assertTrue(record("users", viewer).getJSONArray("_collect").contains(dynamicid));
        assertEquals("取消收藏", text(popup(), R.id.favorite));
        assertEquals("取消收藏成功", click(popup().findViewById(R.id.favorite)));
        assertFalse(record("users", viewer).getJSONArray("_collect").contains(dynamicid));

        assertEquals("举报这条动态", text(popup(), R.id.report_status));
        // Report starts ReportActivity carrying the status id as EXTRA_STATUS_ID.
        popup().findViewById(R.id.report_status).performClick();
        Intent report = shadowOf(detail).getNextStartedActivity();
        assertEquals(ReportActivity.class.getName(), report.getComponent().getClassName());
        assertEquals(dynamicid, report.getStringExtra("EXTRA_STATUS_ID"));
    }

    @Test
    public void ownStatusPinIsForAVerifiedUserAndDeleteAsksFirst() throws Exception {
        String owner = login("sd-own-owner");
        String dynamicid = addStatus(owner, "content", "我的动态");
        Activity detail = open(dynamicid, 1);
        detail.findViewById(R.id.right_action).performClick();
        // An owner whose record lacks the verified flag gets no pin item.
        assertEquals(View.GONE, popup().findViewById(R.id.top_status).getVisibility());

        // Setting isauth alone does not reach an open session, so the owner logs out and in again
        // before reopening the detail.
        record("users", owner).put("isauth", 1);
        ((HCApplication) app()).logout();
        login("sd-own-owner"); // the main screen loads the verified self detail
        detail = open(dynamicid, 1);
        detail.findViewById(R.id.right_action).performClick();
        assertEquals(View.VISIBLE, popup().findViewById(R.id.top_status).getVisibility());
        assertEquals("置顶", text(popup(), R.id.top_status));
        assertEquals("置顶成功", click(popup().findViewById(R.id.top_status)));
        // istop becomes 1 when pinned and 2 when unpinned, not back to 0.
        assertEquals(1, record("statuses", dynamicid).getIntValue("istop"));
        assertEquals("取消置顶", text(popup(), R.id.top_status));
        assertEquals("取消置顶成功", click(popup().findViewById(R.id.top_status)));
        assertEquals(2, record("statuses", dynamicid).getIntValue("istop"));

        // Delete asks in a dialog; its positive button deletes, finishes the detail and removes
        // the status from the server map, so record returns null.
        popup().findViewById(R.id.delete_status).performClick();
        assertEquals("确定删除这条动态？", dialogMessage());
        assertEquals("删除成功", click(dialog().getButton(DialogInterface.BUTTON_POSITIVE)));
        assertTrue(detail.isFinishing());
        assertNull(record("statuses", dynamicid));
    }

    @Test
    public void payToSeeAHongbaoPhotoAndTheRewardList() throws Exception {
        String owner = login("sd-pay-owner");
        String dynamicid = addStatus(owner, "publishtype", 2, "content", "红包照片", "allowview", 100,
                "contentimg", new JSONArray().fluentAdd(PHOTO));
        String viewer = login("sd-pay-viewer");
        Activity detail = open(dynamicid, 2);
        // The only photo of this publishtype 2 status must be paid for before it opens.
        View photo = ((ViewGroup) detail.findViewById(R.id.photo_list_layout)).getChildAt(0);

        photo.performClick();
        // Before any balance is set, the dialog shows the price of 100 from allowview and sending
        // fails for a low balance.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("100", text(dialog.getWindow().getDecorView(), R.id.hongbao_count));
        assertEquals("红券余额不足", click(dialog.findViewById(R.id.send_hongbao)));
        // The pay dialog also offers recharge, which starts RechargeActivity.
        photo.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.recharge).performClick();
        assertEquals(RechargeActivity.class.getName(), nextScreen(detail));

        // With 150 the payment goes through, leaving 150 - 100 = 50 on the viewer, and the summary
        // counts one viewer and 100 income.
        balance(viewer, 150);
        photo.performClick();
        assertEquals("打赏成功", click(ShadowDialog.getLatestDialog().findViewById(R.id.send_hongbao)));
        assertEquals("1人看了照片，共收入100红券", text(detail, R.id.reward_detail));
        assertEquals(50, record("users", viewer).getIntValue("awardamount"));
        ((ViewGroup) detail.findViewById(R.id.photo_list_layout)).getChildAt(0).performClick();
        // Once paid, the same photo opens the image viewer instead of the pay dialog.
        assertEquals(ImageDispalyActivity.class.getName(), nextScreen(detail));

        // The reward count opens RewardListActivity, which lists the payer with the 100 it paid.
        detail.findViewById(R.id.reward_count).performClick();
        Activity rewards = follow(detail);
        assertTrue(rewards instanceof RewardListActivity);
        assertEquals("用户sd-pay-viewer", text(rewards, R.id.name));
        assertEquals("100", text(rewards, R.id.reward_count));
    }

    @Test
    public void likersShareImagesAndVideo() throws Exception {
        String owner = login("sd-media-owner");
        String photos = addStatus(owner, "content", "两张图", "contentimg", new JSONArray().fluentAdd(PHOTO).fluentAdd(PHOTO + "?b"));
        String video = addStatus(owner, "publishtype", 3, "content", "视频", "videourl", "http://127.0.0.1/v.mp4",
                "videoimgurl", PHOTO);
        login("sd-media-viewer");
        Activity detail = open(photos, 1);

        // The viewer likes first so the likers list has an entry.
        click(detail.findViewById(R.id.good_count));
        detail.findViewById(R.id.contribute_person).performClick();
        Activity likers = follow(detail);
        assertTrue(likers instanceof StatusPraisePersonListActivity);
        assertEquals("用户sd-media-viewer", text(likers, R.id.name));
        // Loading more on a list that already holds every liker must not show the loading footer
        // text.
        drag((BasicRecyclerView) likers.findViewById(R.id.list), false); // every liker is shown: nothing loads
        assertFalse(shown(likers.getWindow().getDecorView(), "正在加载…"));

        // The share popup's share_qq item ends with a success toast.
        detail.findViewById(R.id.share_layout).performClick();
        assertEquals("分享成功", click(popup().findViewById(R.id.share_qq)));

        ((ViewGroup) detail.findViewById(R.id.photo_list_layout)).getChildAt(1).performClick();
        // Tapping the second photo passes index 1 and the full list of both URLs to the image
        // viewer.
        Intent images = shadowOf(detail).getNextStartedActivity();
        assertEquals(ImageDispalyActivity.class.getName(), images.getComponent().getClassName());
        assertEquals(1, images.getIntExtra("EXTRA_IMAGE_INDEX", -1));
        assertEquals(2, images.getStringArrayExtra("EXTRA_IMAGE_LIST").length);

        // publishtype 3 is a video status, whose detail shows video_layout.
        detail = open(video, 3);
        assertEquals(View.VISIBLE, detail.findViewById(R.id.video_layout).getVisibility());
        // Registers a 3000 ms duration with no preparation delay for the video URL, so the
        // player's data source resolves in ShadowMediaPlayer.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app(), android.net.Uri.parse("http://127.0.0.1/v.mp4")),
                new ShadowMediaPlayer.MediaInfo(3000, 0));
        detail.findViewById(R.id.video_layout).performClick();
        Activity player = follow(detail);
        assertTrue(player instanceof VideoDispalyActivity);
        SurfaceView surface = (SurfaceView) player.findViewById(R.id.video_view);
        // Robolectric's fake holder does not report a surface by itself, so the test calls
        // surfaceCreated on each registered callback; after that play_action must be enabled.
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface.getHolder());
        }
        settle();
        assertTrue(player.findViewById(R.id.play_action).isEnabled());
    }

    @Test
    public void bookAPartyThenTheOwnerConfirmsAndCancels() throws Exception {
        String owner = login("sd-party-owner");
        // Two seats, 50 per booking, starting 48 hours from now.
        String dynamicid = addParty(owner, 2, 50, 48);
        String guest = login("sd-party-guest");
        // 80 covers one booking and leaves 80 - 50 = 30 afterwards.
        balance(guest, 80);
        Activity detail = open(dynamicid, 4);
        assertEquals("聚会详情", text(detail, R.id.title));
        assertEquals("总名额2名，预约0名，剩下2个名额", text(detail, R.id.appointment_detail));

        // The join cell opens a popup with the fee and the book button; booking removes this
        // user's join cell, adds the guest's cell marked pending and charges 50.
        click(cell(detail, R.id.add_join));
        View window = popup();
        assertEquals("50", text(window, R.id.hongquan));
        assertEquals("预约", text(window, R.id.appoint));
        assertEquals("预约成功", click(window.findViewById(R.id.appoint)));
        assertEquals("总名额2名，预约1名，剩下1个名额", text(detail, R.id.appointment_detail));
        assertNull(cell(detail, R.id.add_join)); // joined: no join cell any more
        assertEquals("待确定", text(cell(detail, guest), R.id.confirm));
        assertEquals(30, record("users", guest).getIntValue("awardamount"));

        // As the owner, confirming with nobody ticked gets the error toast, and ticking the guest
        // then confirms that seat.
        login("sd-party-owner");
        detail = open(dynamicid, 4);
        assertEquals("未选择聚会人员", chooseAndConfirm(detail, null));
        assertEquals("确认聚会人员成功", chooseAndConfirm(detail, guest));
        assertEquals("已确定", text(cell(detail, guest), R.id.confirm));

        // Cancel asks first, and here the negative button is the yes answer; with a guest already
        // confirmed the refusal comes back as a dialog, not a toast.
        click(cell(detail, R.id.cancel_party));
        assertEquals("确认取消这次聚会？", dialogMessage());
        click(dialog().getButton(DialogInterface.BUTTON_NEGATIVE)); // 是的
        assertEquals("已有用户被确认参加聚会，聚会无法取消！",
                dialogMessage());

        // A fresh party with nobody confirmed can be cancelled: the detail finishes and
        // partystatus becomes 3.
        String other = addParty(owner, 2, 50, 48);
        detail = open(other, 4);
        click(cell(detail, R.id.cancel_party));
        assertEquals("聚会已取消", click(dialog().getButton(DialogInterface.BUTTON_NEGATIVE)));
        assertTrue(detail.isFinishing());
        assertEquals(3, record("statuses", other).getIntValue("partystatus"));
    }

    @Test
    public void chooserRowsScrolledAwayKeepTheirTicks() throws Exception {
        String owner = login("sd-recycle-owner");
        // Nine seats, with nine pending joins written straight into the status's _joins.
        String dynamicid = addParty(owner, 9, 50, 48);
        JSONArray joins = new JSONArray();
        record("statuses", dynamicid).put("_joins", joins);
        // Each login creates the user record whose id goes into the join.
        for (int i = 0; i < 9; i++) joins.add(new JSONObject().fluentPut("userid", login("sd-recycle-" + i)).fluentPut("isconfirm", 0));
        login("sd-recycle-owner");
        Activity detail = open(dynamicid, 4);
        click(detail.findViewById(R.id.appointment_detail));
        View chooser = popup();
        RecyclerView list = (RecyclerView) chooser.findViewById(R.id.join_list);
        // Measured and laid out 1 pixel tall, so only the rows within that height become children
        // and get ticked.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 1); // the first row only
        List<String> ticked = new ArrayList<>();
        // Rows without a checkbox are skipped, and the ticked ids come from each box's
        // PartyJoinItem tag.
        for (int i = 0; i < list.getChildCount(); i++) {
            CheckBox box = (CheckBox) list.getChildAt(i).findViewById(R.id.checkbox);
            if (box == null) continue;
            box.performClick();
            ticked.add(((GoddessStatusDetail.PartyJoinItem) box.getTag()).getUserid());
        }
        list.scrollBy(0, 10000); // its rows are reused for the members below
        // Each join's isconfirm must be 1 exactly for the ticked users and 0 for the rest, so a
        // reused row must neither carry a tick to another member nor lose one.
        assertEquals("确认聚会人员成功", click(chooser.findViewById(R.id.confirm_join_item)));
        for (Object one : joins) {
            JSONObject join = (JSONObject) one;
            assertEquals(join.getString("userid"), ticked.contains(join.getString("userid")) ? 1 : 0, join.getIntValue("isconfirm"));
        }
    }

    /** The owner taps the seat summary, ticks the given user (none when null) in the chooser and confirms. */
    private static String chooseAndConfirm(Activity detail, String userid) {
        // The seat summary opens the chooser popup; laying its list out 1000 by 1000 makes the
        // rows children so their checkboxes can be found.
        click(detail.findViewById(R.id.appointment_detail));
        View chooser = popup();
        RecyclerView list = (RecyclerView) chooser.findViewById(R.id.join_list);
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 1000);
        // For null the loop never runs, so the confirm goes out with nothing ticked.
        for (int i = 0; userid != null && i < list.getChildCount(); i++) {
            CheckBox box = (CheckBox) list.getChildAt(i).findViewById(R.id.checkbox);
            if (box != null && userid.equals(((GoddessStatusDetail.PartyJoinItem) box.getTag()).getUserid())) box.performClick();
        }
        // The result is the toast the confirm produced.
        return click(chooser.findViewById(R.id.confirm_join_item));
    }

    /*==================== rules ====================*/

    @Test
    public void aMissingStatusOrPartyEndsWithItsToast() {
        // Unknown id 999999: the status detail finishes after its toast, the party detail shows
        // its own toast and stays open, and the likers list opened without extras finishes with
        // the status toast.
        login("sd-missing");
        Activity status = open("999999", 1);
        assertEquals("动态详情获取失败", ShadowToast.getTextOfLatestToast());
        assertTrue(status.isFinishing());
        Activity party = open("999999", 4);
        assertEquals("聚会不存在", ShadowToast.getTextOfLatestToast());
        assertFalse(party.isFinishing());
        Activity likers = start(new Intent(app(), StatusPraisePersonListActivity.class));
        assertEquals("动态详情获取失败", ShadowToast.getTextOfLatestToast());
        assertTrue(likers.isFinishing());
    }

    @Test
    public void seatRulesAndRefusalCodes() throws Exception {
        String owner = login("sd-seat-owner");
        String dynamicid = addParty(owner, 2, 50, 48);
        String a = login("sd-seat-a");
        // 40 is below the fee of 50, so the first booking is refused; at 50 it goes through and
        // leaves 0.
        balance(a, 40);
        Activity detail = open(dynamicid, 4);
        click(cell(detail, R.id.add_join));
        assertEquals("红券余额不足", click(popup().findViewById(R.id.appoint)));
        balance(a, 50);
        click(cell(detail, R.id.add_join));
        // stale is opened before A books, so its grid still shows the join cell, and tapping it
        // later is refused as already booked.
        Activity stale = open(dynamicid, 4);
        assertEquals("预约成功", click(popup().findViewById(R.id.appoint)));
        // Tapping one's own pending seat is refused.
        assertEquals("你自己的预约不能加倍抢哦", click(cell(detail, a)));
        assertEquals("已预约过此聚会", click(cell(stale, R.id.add_join)));

        String b = login("sd-seat-b");
        balance(b, 50);
        detail = open(dynamicid, 4);
        click(cell(detail, R.id.add_join));
        // B's popup is already open when an entry for the owner fills the last seat on the server,
        // so the booking is refused as full; once that entry is removed B takes the second seat.
        JSONArray joins = record("statuses", dynamicid).getJSONArray("_joins");
        joins.add(new JSONObject().fluentPut("userid", owner).fluentPut("isconfirm", 0)); // the last seat goes meanwhile
        assertEquals("聚会预约人数已满", click(popup().findViewById(R.id.appoint)));
        joins.remove(joins.size() - 1);
        click(cell(detail, R.id.add_join));
        assertEquals("预约成功", click(popup().findViewById(R.id.appoint)));

        // Confirming A's join leaves C with no join cell, since both seats are taken.
        joins.getJSONObject(0).put("isconfirm", 1); // the owner confirms A
        String c = login("sd-seat-c");
        balance(c, 99);
        detail = open(dynamicid, 4);
        assertNull(cell(detail, R.id.add_join));
        // A confirmed seat can't be taken and a dialog says so; a pending seat can, at twice the
        // fee, 2 x 50 = 100, with the button marked X2.
        click(cell(detail, a));
        assertEquals("本席位已确定无法抢，但可以抢待确定的席位",
                dialogMessage());
        click(cell(detail, b));
        assertEquals("100", text(popup(), R.id.hongquan));
        assertEquals("预约 X2", text(popup(), R.id.appoint));
        assertEquals("这是待确定席位，可以马上抢", text(popup(), R.id.notice));
        // 99 is one short of 100, so the double fee is refused.
        assertEquals("余额不足以支付双倍预约金", click(popup().findViewById(R.id.appoint)));
        balance(c, 100);
        // stale2 opens while B still holds its pending seat.
        Activity stale2 = open(dynamicid, 4);
        // C takes B's seat: B is refunded from 0 back to 50, C's cell shows pending and B's cell
        // is gone.
        click(cell(detail, b));
        assertEquals("预约成功", click(popup().findViewById(R.id.appoint)));
        assertEquals(50, record("users", b).getIntValue("awardamount")); // refunded
        assertEquals("待确定", text(cell(detail, c), R.id.confirm));
        assertNull(cell(detail, b));

        // With the second join confirmed and partystatus 2, stale2 still shows B's cell, and
        // tapping it is refused because bookings have closed.
        joins.getJSONObject(1).put("isconfirm", 1);
        record("statuses", dynamicid).put("partystatus", 2); // every seat confirmed: bookings close
        assertEquals("聚会确认时间已过，无法进行预约", click(cell(stale2, b)));

        // A party 3 hours ahead is refused cancellation with a toast.
        String soon = addParty(owner, 2, 50, 3);
        login("sd-seat-owner");
        detail = open(soon, 4);
        click(cell(detail, R.id.cancel_party));
        assertEquals("离聚会时间小于5小时，不能取消聚会",
                click(dialog().getButton(DialogInterface.BUTTON_NEGATIVE)));
    }

    @Test
    public void theFeedRowShowsTheDetailsNewCounts() throws Exception {
        String owner = login("sd-feed-owner");
        String dynamicid = addStatus(owner, "content", "回到列表");
        Activity main = AppLauncher.loginByQQ("sd-feed-viewer", "回访");
        main.findViewById(R.id.tab_find).performClick();
        settle();
        RecyclerView feed = (RecyclerView) ((MainActivity) main).getSupportFragmentManager().findFragmentByTag("tab1")
                .getView().findViewById(R.id.data_list);
        row(feed, dynamicid).performClick();
        // peek leaves the intent queued so follow can still start it, and keeps it to deliver the
        // result back to the feed.
        Intent opened = shadowOf(main).peekNextStartedActivityForResult().intent;
        Activity detail = follow(main);
        click(detail.findViewById(R.id.good_count));
        ((TextView) detail.findViewById(R.id.comment)).setText("好");
        click(detail.findViewById(R.id.submit_comment));
        detail.finish(); // back: under Robolectric the back key does not finish a task root

        // The detail returns RESULT_OK with the updated item under EXTRA_RETURN_DATA: one like by
        // this viewer and one comment.
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
        GoddessStatusItem back = (GoddessStatusItem) shadowOf(detail).getResultIntent().getSerializableExtra("EXTRA_RETURN_DATA");
        assertEquals(1, back.getLikecount());
        assertTrue(back.getIsliked());
        assertEquals(1, back.getCommentcount());
        // receiveResult hands that result to MainActivity as if the detail had returned, after
        // which the feed row shows the new counts.
        shadowOf(main).receiveResult(opened, Activity.RESULT_OK, shadowOf(detail).getResultIntent());
        settle();
        View row = row(feed, dynamicid);
        assertEquals("1", text(row, R.id.good_count));
        assertEquals("1", text(row, R.id.msg_count));
    }
}
