/*
 * Robolectric tests that drive the messages tab of MainActivity and the screens it opens
 * (conversation list, chat, reward, comment and meet notices), while a second user acts only
 * through HTTP form posts to the test server. Each test first creates that second user with
 * other() and then logs in the user under test, because a login replaces the token kept in
 * preferences. The UI side is checked through laid-out RecyclerView rows, toasts and started
 * intents. The server side is checked through its private users map, read by reflection and edited
 * in place to grant red tickets or a verified mark. The local side is checked through ORMLite DAOs
 * queried by owneruserid.
 */
package com.priritra.hongchang;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.calvano.lib.util.PreferenceUtil;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.priritra.hongchang.comment.ChatActivity;
import com.priritra.hongchang.comment.SpecialMessageActivity;
import com.priritra.hongchang.db.DBHelper;
import com.priritra.hongchang.entity.ChatCommentDetail;
import com.priritra.hongchang.entity.GoddessStatusItem;
import com.priritra.hongchang.entity.MeetCommentDetail;
import com.priritra.hongchang.entity.RewardCommentDetail;
import com.priritra.hongchang.hongchang.GoddessDetailActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.sql.SQLException;
import java.util.ArrayList;

import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;

import server.StandInServer;

import static com.priritra.hongchang.AppLauncher.app;
import static com.priritra.hongchang.AppLauncher.follow;
import static com.priritra.hongchang.AppLauncher.settle;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The messages tab (聊天) and the screens it opens, against the stand-in server and the local database. */
@RunWith(RobolectricTestRunner.class)
public class MessagesTabTest {

    /**
     * Runs once for the class. post() and record() call startServer() again and take the port and
     * the users map from what that call returns. Each test logs in under login ids of its own, all
     * prefixed m7-, so tests on the shared server do not mix users.
     */
    @BeforeClass
    public static void server() {
        AppLauncher.startServer();
        AppLauncher.mainThreadCallbacks();
    }

    /** Another user: logs in once to get an account, returns {userid, token}; the caller logs its own user in after. */
    private static String[] other(String uid, String name) {
        // The token must be read here, before the caller's own login stores another one. Index 0
        // is the id the server knows this user by; index 1 is the access-token that post() sends.
        String id = ((BaseActivity) AppLauncher.loginByQQ(uid, name)).getSelfDecryptAppId();
        return new String[]{id, PreferenceUtil.readString(app(), "TOKEN")};
    }

    /** A form post to the stand-in server as the user the token belongs to. */
    private static JSONObject post(String[] user, String path, String... keyValues) throws Exception {
        // The token goes in as it is, while each value is URL-encoded as UTF-8 and keys are not
        // encoded. keyValues alternate key and value, so post(b, path, "touserid", a, "message",
        // "你好") yields access-token=TOKEN&touserid=A&message= followed by the encoded text. An odd
        // count throws ArrayIndexOutOfBoundsException on the missing value.
        StringBuilder body = new StringBuilder("access-token=" + user[1]);
        for (int i = 0; i < keyValues.length; i += 2) {
            body.append('&').append(keyValues[i]).append('=').append(URLEncoder.encode(keyValues[i + 1], "UTF-8"));
        }
        // setDoOutput(true) makes HttpURLConnection send a POST once the body is written; no
        // content type is set.
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + AppLauncher.startServer().getPort() + "/" + path).openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes("UTF-8"));
        }
        // The \A delimiter makes next() return the whole response body as one token. An error
        // status makes getInputStream() throw, and an empty body makes next() throw
        // NoSuchElementException, so calls that ignore the result still fail on those.
        return JSON.parseObject(new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A").next());
    }

    /** The server's record of a user (to give a test user red tickets or a verified mark). */
    @SuppressWarnings("unchecked")
    private static JSONObject record(String id) throws Exception {
        // Reads the server's private users field by reflection. The JSONObject returned is the one
        // held in that map, so put() on it changes what the server reads afterwards; an unknown id
        // gives null.
        Field users = StandInServer.class.getDeclaredField("users");
        users.setAccessible(true);
        return ((Map<String, JSONObject>) users.get(AppLauncher.startServer())).get(id);
    }

    private static String id(Activity activity) {
        return ((BaseActivity) activity).getSelfDecryptAppId();
    }

    /** The rows a list shows, laid out as on a screen. */
    private static List<View> rows(View list) {
        // Robolectric does not lay views out by itself, so the list is measured and laid out at a
        // fixed 1080 by 5000 pixels. The RecyclerView only creates children for rows that fit that
        // height.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 5000);
        List<View> rows = new ArrayList<>();
        // The view must be a RecyclerView, or the cast throws ClassCastException.
        RecyclerView recycler = (RecyclerView) list;
        for (int i = 0; i < recycler.getChildCount(); i++) {
            View row = recycler.getChildAt(i);
            // Children not bound to an adapter position (NO_POSITION, -1) and children whose view
            // type is 10000 or more are left out, so indexes in the tests count only the remaining
            // rows, in child order.
            if (recycler.getChildAdapterPosition(row) >= 0 && recycler.getAdapter().getItemViewType(recycler.getChildAdapterPosition(row)) < 10000) rows.add(row);
        }
        return rows;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Only VISIBLE counts; INVISIBLE and GONE both read as not shown.
     */
    private static boolean shown(View row, int id) {
        return row.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Opens the messages tab of the main screen (from another tab, so it asks the server again) and returns its list. */
    private static View tab(Activity main) {
        // Clicking tab_me before tab_comment makes the second click a real switch even when the
        // messages tab is already showing. settle() then lets the requests it starts finish before
        // the fragment tagged tab2 is read.
        main.findViewById(R.id.tab_me).performClick();
        main.findViewById(R.id.tab_comment).performClick();
        settle();
        return ((MainActivity) main).getSupportFragmentManager().findFragmentByTag("tab2").getView().findViewById(R.id.content_list);
    }

    /** Long-presses a row and picks 删除 in the menu it opens. */
    private static void delete(View row) {
        // The long press opens the row menu as a dialog. Position 0 of its list is the entry
        // clicked, and getView builds the item view that performItemClick needs.
        row.performLongClick();
        Dialog menu = ShadowDialog.getLatestDialog();
        ListView items = (ListView) menu.findViewById(R.id.listview);
        items.performItemClick(items.getAdapter().getView(0, null, items), 0, 0);
        settle();
    }

    /**
     * Goes through whatever helper OpenHelperManager holds at the time of the call.
     */
    private static <T> Dao<T, Integer> dao(Class<T> table) throws Exception {
        return OpenHelperManager.getHelper(app(), DBHelper.class).getDao(table);
    }

    private static List<String> contents(View list) {
        List<String> texts = new ArrayList<>();
        for (View row : rows(list)) texts.add(text(row, R.id.content));
        return texts;
    }

    /**
     * The toast shadow is reset first, so a null result means this click showed no toast; the
     * empty-send check in the chat test relies on that.
     */
    private static String click(Activity activity, int id) {
        ShadowToast.reset();
        activity.findViewById(id).performClick();
        settle();
        return ShadowToast.getTextOfLatestToast();
    }

    /** Runs the chat screen's 5-second poll once. */
    private static void poll() {
        // Advancing the main looper clock by 5 seconds runs what falls due in that window.
        // settle() then finishes the request that the poll sends.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        settle();
    }

    /** Finishes a screen opened for a result and hands the result to the one that opened it. */
    private static void back(Activity opener, Activity opened) {
        // finish() alone does not reach the opener here. receiveResult delivers the opened
        // screen's result code and data to the opener, together with the intent that started it.
        opened.finish();
        shadowOf(opener).receiveResult(opened.getIntent(), shadowOf(opened).getResultCode(), shadowOf(opened).getResultIntent());
        settle();
    }

    @Test
    public void messageCentreShowsCountsAndConversationsAndDeletesOne() throws Exception {
        String[] b = other("m7-centre-b", "乙方");
        Activity main = AppLauncher.loginByQQ("m7-centre-a", "甲方");
        String a = id(main);
        // b needs red tickets before rewarding; 20000 on the server record covers the reward of 50
        // posted below.
        record(b[0]).put("awardamount", 20000);
        // Both posts must answer retcode 1 before the tab is read.
        assertEquals(1, post(b, "Message/Chat/sendmessage", "touserid", a, "message", "你好").getIntValue("retcode"));
        assertEquals(1, post(b, "User/Communicate/rewardmoney", "optype", "1", "targetuserid", a, "rewardnum", "50").getIntValue("retcode"));

        // Four rows are expected: the reward entry at 0, the entries at 1 and 2 that the other
        // tests open as comment and meet notices, and the conversation with b at 3. Only the
        // reward entry carries an unread mark after b's reward.
        List<View> rows = rows(tab(main));
        assertEquals(4, rows.size());
        assertEquals("打赏", text(rows.get(0), R.id.name));
        assertTrue(shown(rows.get(0), R.id.unread_mark));
        assertFalse(shown(rows.get(1), R.id.unread_mark));
        assertEquals("乙方", text(rows.get(3), R.id.name));
        assertEquals("你好", text(rows.get(3), R.id.content));
        // Loading the tab has stored b's message in the local table for owner a.
        assertEquals(1, dao(ChatCommentDetail.class).queryForEq("owneruserid", a).size());

        rows.get(0).performClick();
        assertTrue(follow(main) instanceof SpecialMessageActivity);

        // The deleted conversation is gone both from a reloaded tab, which asks the server again,
        // and from the local table.
        delete(rows.get(3));
        assertEquals(3, rows(tab(main)).size());
        assertEquals(0, dao(ChatCommentDetail.class).queryForEq("owneruserid", a).size());
    }

    @Test
    public void chatShowsStoredMessagesSendsAndPollsOnce() throws Exception {
        String[] b = other("m7-chat-b", "聊友");
        Activity main = AppLauncher.loginByQQ("m7-chat-a", "我方");
        String a = id(main);
        post(b, "Message/Chat/sendmessage", "touserid", a, "message", "在吗");
        View list = tab(main);
        // b is renamed on the server after the tab has loaded, so the name checked below can only
        // come from a later request made when the chat opens.
        record(b[0]).put("username", "聊友改名");
        rows(list).get(3).performClick();
        Activity chat = follow(main);
        View messages = chat.findViewById(R.id.list);
        assertEquals(asList("在吗"), contents(messages));
        // Opening the chat has written the new name into the stored message row.
        assertEquals("聊友改名", dao(ChatCommentDetail.class).queryForEq("owneruserid", a).get(0).getFromusername());

        // An empty send shows no toast and adds no row.
        assertEquals(null, click(chat, R.id.submit_comment));
        assertEquals(1, rows(messages).size());
        ((TextView) chat.findViewById(R.id.comment)).setText("在的");
        click(chat, R.id.submit_comment);
        assertEquals(asList("在吗", "在的"), contents(messages));
        // A sent message clears the input.
        assertEquals("", ((TextView) chat.findViewById(R.id.comment)).getText().toString());

        Thread.sleep(1000); // the server keeps times in seconds
        post(b, "Message/Chat/sendmessage", "touserid", a, "message", "晚上见");
        // The reply reaches the chat through the poll, not through a reload. Three rows are stored
        // afterwards: b's two messages and a's own.
        poll();
        poll();
        assertEquals(asList("在吗", "在的", "晚上见"), contents(messages));
        assertEquals(3, dao(ChatCommentDetail.class).queryForEq("owneruserid", a).size());

        // After the result is handed back, the old tab list shows the newest message and the new
        // name on row 3 without a reload.
        back(main, chat);
        assertEquals("晚上见", text(rows(list).get(3), R.id.content));
        assertEquals("聊友改名", text(rows(list).get(3), R.id.name));
    }

    @Test
    public void chatWithoutTheLocalDatabaseStillSendsAndShowsReplies() throws Exception {
        String[] b = other("m7-nodb-b", "无库");
        Activity main = AppLauncher.loginByQQ("m7-nodb-a", "我方");
        // The shared helper is kept so that finally can put it back. The replacement makes every
        // getDao call throw SQLException, so the chat screen runs with no working DAO.
        DBHelper shared = OpenHelperManager.getHelper(app(), DBHelper.class);
        OpenHelperManager.setHelper(new DBHelper(app()) {
            @Override
            public <D extends Dao<T, ?>, T> D getDao(Class<T> clazz) throws SQLException {
                throw new SQLException("no dao");
            }
        });
        try {
            // The chat is started directly with b's id as EXTRA_TARGET_USER_ID, without going
            // through the tab.
            Activity chat = AppLauncher.start(new Intent(app(), ChatActivity.class).putExtra(ChatActivity.EXTRA_TARGET_USER_ID, b[0]));
            ((TextView) chat.findViewById(R.id.comment)).setText("你好");
            click(chat, R.id.submit_comment);
            Thread.sleep(1000); // the server keeps times in seconds
            post(b, "Message/Chat/sendmessage", "touserid", id(main), "message", "收到");
            poll();
            assertEquals(asList("你好", "收到"), contents(chat.findViewById(R.id.list)));
        } finally {
            // Restoring the shared helper keeps the throwing one out of the tests that run after
            // this one.
            OpenHelperManager.setHelper(shared);
        }
    }

    @Test
    public void notificationsListFromDatabaseAndServerMarkReadOpenAndDelete() throws Exception {
        String[] b = other("m7-note-b", "打赏人");
        Activity main = AppLauncher.loginByQQ("m7-note-a", "收件人");
        // a's token is read right after a's login, so that a can post as itself later in this
        // test.
        String[] a = {id(main), PreferenceUtil.readString(app(), "TOKEN")};
        record(b[0]).put("awardamount", 20000);
        post(b, "User/Communicate/rewardmoney", "optype", "1", "targetuserid", a[0], "rewardnum", "50");
        // The second reward is sent a second later so that the two notices carry different times;
        // the list then shows the newer one, 60, first.
        Thread.sleep(1000);
        post(b, "User/Communicate/rewardmoney", "optype", "1", "targetuserid", a[0], "rewardnum", "60");
        View list = tab(main);

        // Row 0 of the tab opens the reward notices.
        rows(list).get(0).performClick();
        Activity rewards = follow(main);
        List<View> items = rows(rewards.findViewById(R.id.content_list));
        assertEquals(2, items.size());
        assertEquals("打赏人 打赏了 我  60红券", text(items.get(0), R.id.reward_detail));
        assertEquals(2, dao(RewardCommentDetail.class).queryForEq("owneruserid", a[0]).size());
        // Opening a notice starts the giver's profile with b's id and clears that notice's unread
        // mark.
        items.get(0).performClick();
        settle();
        Intent profile = shadowOf(rewards).getNextStartedActivity();
        assertEquals(GoddessDetailActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(b[0], profile.getStringExtra("EXTRA_GODDNESS_ID"));
        assertFalse(shown(rows(rewards.findViewById(R.id.content_list)).get(0), R.id.unread_mark));
        back(main, rewards);
        // The tab entry stays marked while the notice of 50 is still unread.
        assertTrue(shown(rows(list).get(0), R.id.unread_mark));

        rows(list).get(0).performClick();
        rewards = follow(main);
        assertEquals(2, dao(RewardCommentDetail.class).queryForEq("owneruserid", a[0]).size());
        // Row 1 is the older notice of 50, still unread. Deleting it leaves one notice in the
        // local table, and with none unread the tab entry loses its mark, both as shown and after
        // a reload.
        delete(rows(rewards.findViewById(R.id.content_list)).get(1));
        assertEquals(1, rows(rewards.findViewById(R.id.content_list)).size());
        assertEquals(1, dao(RewardCommentDetail.class).queryForEq("owneruserid", a[0]).size());
        back(main, rewards);
        assertFalse(shown(rows(list).get(0), R.id.unread_mark));
        assertFalse(shown(rows(tab(main)).get(0), R.id.unread_mark)); // the server counts none unread either

        // a comment opens the status, a party booking the party
        post(a, "Find/Publishdynamic/publishdefaultinfo", "publishtype", "1", "content", "我的动态");
        post(a, "Find/Publishdynamic/publishpartyinfo", "content", "周末聚会", "partytime", "2099/01/01 20:00", "partynum", "3",
                "partymoney", "100", "partycity", "北京");
        // Among a's dynamics, publishtype 4 marks the party and any other type is taken as the
        // status; if there are several, the last one read wins.
        String status = null, party = null;
        for (Object one : post(a, "Find/Dynamicinfo/targetiddynamic", "targetuserid", a[0]).getJSONArray("dynamicdata")) {
            if (((JSONObject) one).getIntValue("publishtype") == 4) party = ((JSONObject) one).getString("dynamicid");
            else status = ((JSONObject) one).getString("dynamicid");
        }
        // b comments on the status and books the party, which gives one comment notice (tab row 1)
        // and one meet notice (tab row 2).
        post(b, "User/Communicate/comment", "optype", "1", "dynamicid", status, "content", "好看");
        post(b, "Find/Partydynamics/appointpayment", "dynamicid", party);
        rows(tab(main)).get(1).performClick();
        Activity comments = follow(main);
        View row = rows(comments.findViewById(R.id.content_list)).get(0);
        assertEquals("打赏人评论了我的动态", text(row, R.id.name));
        row.performClick();
        // The comment notice opens the status it refers to, passed as EXTRA_STATUS_ITEM.
        assertEquals(status, ((GoddessStatusItem) shadowOf(comments).getNextStartedActivity().getSerializableExtra("EXTRA_STATUS_ITEM")).getDynamicid());
        rows(tab(main)).get(2).performClick();
        Activity meets = follow(main);
        row = rows(meets.findViewById(R.id.content_list)).get(0);
        assertEquals("聚会", text(row, R.id.type));
        row.performClick();
        GoddessStatusItem item = (GoddessStatusItem) shadowOf(meets).getNextStartedActivity().getSerializableExtra("EXTRA_STATUS_ITEM");
        assertEquals(party, item.getDynamicid());
        // The meet notice opens the party itself, with publishtype 4 kept.
        assertEquals(4, item.getPublishtype());
    }

    /** Opens the newest meet notice of the logged-in user from the messages tab. */
    private static Activity meetScreen(Activity main) {
        // Tab row 2 opens the meet notices. Row 0 there is opened, and the screen it starts is
        // returned.
        rows(tab(main)).get(2).performClick();
        Activity meets = follow(main);
        rows(meets.findViewById(R.id.content_list)).get(0).performClick();
        return follow(meets);
    }

    @Test
    public void meetIsAgreedConfirmedAndCommentedOrRefusedAndTalkedAbout() throws Exception {
        String[] b = other("m7-meet-b", "邀约人");
        // b gets 30000 red tickets, enough for two invites of 10000 each.
        record(b[0]).put("awardamount", 30000);
        Activity main = AppLauncher.loginByQQ("m7-meet-a", "受邀人");
        String a = id(main);
        post(b, "Appointment/meet/startappoint", "targetuserid", a, "appointtype", "2", "appointdate", "209901011900",
                "address", "电影院", "appointmoney", "10000", "tripplan", "看电影");

        // button1 moves the meet through agree, then confirm, then comment, and the status line
        // changes after each step.
        Activity meet = meetScreen(main);
        assertEquals("邀约人向你发起了约见", text(meet.getWindow().getDecorView(), R.id.content));
        assertEquals("你是否同意邀约人的约见？", text(meet.getWindow().getDecorView(), R.id.status));
        assertEquals("同意约见成功", click(meet, R.id.button1));
        assertEquals("你是否与邀约人已经见面？", text(meet.getWindow().getDecorView(), R.id.status));
        assertEquals("确认见面成功", click(meet, R.id.button1));
        assertEquals("你已确认与邀约人见面", text(meet.getWindow().getDecorView(), R.id.status));
        // After the meeting is confirmed, a's server record holds the 10000 of the invite.
        assertEquals(10000, record(a).getIntValue("awardamount"));
        assertEquals("去评论", text(meet.getWindow().getDecorView(), R.id.button1));
        click(meet, R.id.button1);
        // An empty comment is refused with a toast; a comment that is sent finishes the screen.
        assertEquals("请输入评论内容", click(meet, R.id.commit_comment));
        ((TextView) meet.findViewById(R.id.evaluation)).setText("很愉快");
        assertEquals("评论成功", click(meet, R.id.commit_comment));
        assertTrue(meet.isFinishing());
        // Reopened, the meet shows as met, and button3 shows the comment a wrote.
        meet = meetScreen(main);
        assertEquals("你与邀约人已经见面", text(meet.getWindow().getDecorView(), R.id.status));
        click(meet, R.id.button3);
        assertEquals("很愉快", text(meet.getWindow().getDecorView(), R.id.my_comment));

        post(b, "Appointment/meet/startappoint", "targetuserid", a, "appointtype", "1", "appointdate", "209901021900",
                "address", "餐厅", "appointmoney", "10000", "tripplan", "吃饭");
        meet = meetScreen(main);
        // Refusing returns the held money. b paid 10000 for the met invite and got back the 10000
        // of the refused one: 30000 - 10000 = 20000.
        assertEquals("拒绝约见成功", click(meet, R.id.button2));
        assertEquals("你已拒绝邀约人的约见", text(meet.getWindow().getDecorView(), R.id.status));
        assertEquals(20000, record(b[0]).getIntValue("awardamount"));

        // Logging in as b replaces a's session. b then sees the refusal, and button1 starts a chat
        // with a.
        main = AppLauncher.loginByQQ("m7-meet-b", "邀约人");
        meet = meetScreen(main);
        assertEquals("受邀人已拒绝你的约见", text(meet.getWindow().getDecorView(), R.id.status));
        meet.findViewById(R.id.button1).performClick();
        Intent chat = shadowOf(meet).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(a, chat.getStringExtra("EXTRA_TARGET_USER_ID"));
    }

    /**
     * Finds the first row whose name text matches. A missing name fails the test with that name as
     * the message.
     */
    private static View row(View list, String name) {
        for (View row : rows(list)) if (text(row, R.id.name).equals(name)) return row;
        throw new AssertionError(name);
    }

    @Test
    public void messagesAreStoredOnceSortedAcrossMonthsAndOnlyVerifiedSendersBadged() throws Exception {
        String[] verified = other("m7-rule-v", "已认证");
        String[] plain = other("m7-rule-u", "未认证");
        record(verified[0]).put("isauth", 1);
        // 100 red tickets let the verified user send the reward of 20 further down.
        record(verified[0]).put("awardamount", 100);
        Activity main = AppLauncher.loginByQQ("m7-rule-a", "规则");
        String a = id(main);
        post(verified, "Message/Chat/sendmessage", "touserid", a, "message", "认证的");
        post(plain, "Message/Chat/sendmessage", "touserid", a, "message", "普通的");
        // The tab is loaded twice, so the table count below shows that the same messages were not
        // stored twice.
        tab(main);
        View list = tab(main);
        assertEquals(2, dao(ChatCommentDetail.class).queryForEq("owneruserid", a).size());
        assertTrue(shown(row(list, "已认证"), R.id.verify_icon));
        assertFalse(shown(row(list, "未认证"), R.id.verify_icon));

        // One month is taken as 30 days of 86400000 ms, which is 2592000000 ms and so above
        // Integer.MAX_VALUE. The L suffix keeps the product in long arithmetic.
        long now = System.currentTimeMillis(), month = 30 * 86400000L;
        // A message from the plain user, written straight into the table with a time a month back,
        // must be listed before the newer server message, so the chat runs oldest first.
        ChatCommentDetail old = new ChatCommentDetail();
        old.setOwneruserid(a);
        old.setFromuserid(plain[0]);
        old.setContent("上个月");
        old.setMessagetime(now - month);
        dao(ChatCommentDetail.class).create(old);
        row(list, "未认证").performClick();
        assertEquals(asList("上个月", "普通的"), contents(follow(main).findViewById(R.id.list)));

        // A read reward notice from a month back, written straight into the table, must come after
        // the new reward of 20, so the notices run newest first.
        RewardCommentDetail oldReward = new RewardCommentDetail();
        oldReward.setOwneruserid(a);
        oldReward.setMessagetype(1);
        oldReward.setMessageid("m7-old-reward");
        oldReward.setPublishtime(now - month);
        oldReward.setRewardtype(1);
        oldReward.setOpusername("老朋友");
        oldReward.setRewardnum(10);
        oldReward.setIsread(1);
        dao(RewardCommentDetail.class).create(oldReward);
        post(verified, "User/Communicate/rewardmoney", "optype", "1", "targetuserid", a, "rewardnum", "20");
        rows(tab(main)).get(0).performClick();
        List<View> rewards = rows(follow(main).findViewById(R.id.content_list));
        assertEquals("已认证 打赏了 我  20红券", text(rewards.get(0), R.id.reward_detail));
        assertEquals("老朋友 打赏了 我  10红券", text(rewards.get(1), R.id.reward_detail));
    }

    @Test
    public void cancellingAMeetTheOtherSideCancelledFirstSaysSo() throws Exception {
        String[] b = other("m7-cancel-b", "先取消");
        // b's 10000 is exactly the invite money, so the record drops to 0 once the invite is sent.
        record(b[0]).put("awardamount", 10000);
        Activity main = AppLauncher.loginByQQ("m7-cancel-a", "后取消");
        post(b, "Appointment/meet/startappoint", "targetuserid", id(main), "appointtype", "3", "appointdate", "209901031900",
                "address", "公园", "appointmoney", "10000", "tripplan", "拍照");
        assertEquals(0, record(b[0]).getIntValue("awardamount"));
        Activity meet = meetScreen(main);
        click(meet, R.id.button1);
        // The meet id comes from the EXTRA_DATA that the meet screen was started with.
        String meetId = ((MeetCommentDetail) meet.getIntent().getSerializableExtra("EXTRA_DATA")).getDynamicid();
        // After a has agreed, b cancels first through the server.
        assertEquals(1, post(b, "Appointment/meet/appointverify", "operatetype", "2", "dynamicid", meetId, "appointtype", "3").getIntValue("retcode"));
        // a's later cancel gets the failure toast, and b's record shows the 10000 back only once.
        assertEquals("取消见面失败，对方可能已取消见面", click(meet, R.id.button2));
        assertEquals(10000, record(b[0]).getIntValue("awardamount"));
    }
}
