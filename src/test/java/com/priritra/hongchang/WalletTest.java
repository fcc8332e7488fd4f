/*
 * Exercises the me tab's recharge, bills, withdrawal, favourites, blacklist and settings screens
 * under Robolectric, driving them by clicks and checking toasts, dialog messages and views. Tests
 * seed and read the state held by StandInServer through reflection on its private fields and
 * methods. Each test logs in under its own user id, so the records on the shared server stay
 * apart. Every helper that clicks calls settle afterwards, so posted work and server replies
 * finish before the latest toast or dialog is read.
 */
package com.priritra.hongchang;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.alipay.sdk.app.PayTask;
import com.calvano.lib.ui.BasicToolbar;
import com.calvano.lib.util.PreferenceUtil;
import com.priritra.hongchang.common.RechargeActivity;
import com.priritra.hongchang.common.WebViewActivity;
import com.priritra.hongchang.entity.GoddessStatusItem;
import com.priritra.hongchang.hongchang.GoddnessStatusDetailActivity;
import com.priritra.hongchang.me.ConsumeLogActivity;
import com.priritra.hongchang.me.FavoriteActivity;
import com.priritra.hongchang.me.FeedbackActivity;
import com.priritra.hongchang.me.InviteActivity;
import com.priritra.hongchang.me.WithdrawCashActivity;
import com.priritra.hongchang.net.HCRequester;
import com.tencent.android.tpush.XGPushManager;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import server.StandInServer;

import static com.priritra.hongchang.AppLauncher.app;
import static com.priritra.hongchang.AppLauncher.follow;
import static com.priritra.hongchang.AppLauncher.settle;
import static com.priritra.hongchang.AppLauncher.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The me tab's wallet and account jobs through the screens against the stand-in server and the payment stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class WalletTest {

    /**
     * Runs once for the whole class, so every test talks to the same server and keeps whatever
     * earlier tests left on it; server(field) calls startServer again to reach the instance whose
     * fields it reads.
     */
    @BeforeClass
    public static void server() {
        AppLauncher.startServer();
        AppLauncher.mainThreadCallbacks();
    }

    /*==================== helpers ====================*/

    private static String click(View view) {
        // The result is whatever toast was shown last, which may come from an earlier step if this
        // click shows none.
        view.performClick();
        settle();
        return ShadowToast.getTextOfLatestToast();
    }

    private static String click(Activity activity, int id) {
        return click(activity.findViewById(id));
    }

    /** Clicks a row of the me tab and returns the screen it opens. */
    private static Activity open(Activity activity, int id) {
        activity.findViewById(id).performClick();
        return follow(activity);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    private static void type(View parent, int id, String text) {
        ((TextView) parent.findViewById(id)).setText(text);
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String message() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Gives null once the latest dialog is dismissed, so assertNull(message()) means no dialog
        // is on screen; otherwise it reads the framework message view of that dialog.
        return dialog.isShowing() ? text(dialog.getWindow().getDecorView(), android.R.id.message) : null;
    }

    private static void press(int which) {
        // Takes a DialogInterface button constant such as BUTTON_POSITIVE, and settles so the work
        // the button starts has finished.
        dialog().getButton(which).performClick();
        settle();
    }

    /** Binds data row i of a screen's list as the list would, returning the row view. */
    @SuppressWarnings("unchecked")
    private static View row(Activity activity, int i) {
        RecyclerView list = activity.findViewById(R.id.list);
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = list.getAdapter();
        // A new holder is created and bound on each call, so the view returned is not attached to
        // the list; its click and long-click listeners are whichever ones the adapter set while
        // binding.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
        adapter.bindViewHolder(holder, i);
        return holder.itemView;
    }

    private static int rows(Activity activity) {
        // Counts data items through BaseRecyclerViewAdapter rather than asking the RecyclerView
        // adapter for its item count.
        return ((BaseRecyclerViewAdapter<?>) ((RecyclerView) activity.findViewById(R.id.list)).getAdapter()).getDataItemCount();
    }

    /** Long-presses row i and picks entry `entry` of the menu dialog. */
    private static String longPress(Activity activity, int i, int entry) {
        row(activity, i).performLongClick();
        ListView menu = ShadowDialog.getLatestDialog().findViewById(R.id.listview);
        // The menu entry index is passed as both the position and the id of the clicked item.
        menu.performItemClick(null, entry, entry);
        settle();
        return ShadowToast.getTextOfLatestToast();
    }

    @SuppressWarnings("unchecked")
    private static <T> T server(String field) throws Exception {
        // Reads a private field by name, so a rename in StandInServer breaks the lookup at run
        // time rather than at compile time.
        Field f = StandInServer.class.getDeclaredField(field);
        f.setAccessible(true);
        return (T) f.get(AppLauncher.startServer());
    }

    private static String self(Activity activity) {
        return ((BaseActivity) activity).getSelfDecryptAppId();
    }

    /** The signed-in user's record on the stand-in server (tests set their data there). */
    private static JSONObject serverUser(Activity activity) throws Exception {
        // The users map is keyed by the id the activity reports from getSelfDecryptAppId.
        return WalletTest.<Map<String, JSONObject>>server("users").get(self(activity));
    }

    /** A new user whose verification passed and who holds the given red tickets; the main screen has reloaded them. */
    private static Activity verifiedUser(String uid, int tickets) throws Exception {
        Activity main = AppLauncher.loginByQQ(uid, "小" + uid);
        // fluentPut returns the same record so put can chain; isauth 1 marks the user as verified
        // and awardamount sets the red-ticket balance.
        serverUser(main).fluentPut("isauth", 1).put("awardamount", tickets);
        // The profile-changed broadcast makes the main screen reload the profile, and settle waits
        // for that reload, so the new balance and verified state are on screen before the caller
        // continues.
        LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent("com.priritra.hongchang.ACTION_PROFILE_CHANGED"));
        settle();
        return main;
    }

    private static void alipayAnswers(String result) throws Exception {
        // PayTask keeps its answer in a static field, which is why the value is set with a null
        // target and stays for every later payment in the same process until it is set again.
        Field f = PayTask.class.getDeclaredField("sResult");
        f.setAccessible(true);
        f.set(null, result);
    }

    /** Step one of a withdrawal: amount, Alipay, the notice; returns step two's view. */
    private static View withdrawStepTwo(Activity withdraw, String amount) {
        type(withdraw.getWindow().getDecorView(), R.id.withdraw, amount);
        withdraw.findViewById(R.id.alipay).performClick();
        click(withdraw, R.id.commit);
        press(DialogInterface.BUTTON_POSITIVE);
        // Fragment 1 of the withdraw screen is the second step, which is shown once the notice is
        // confirmed.
        return ((WithdrawCashActivity) withdraw).getSupportFragmentManager().getFragments().get(1).getView();
    }

    /** Clicks a list row and returns the status the detail screen it starts is given. */
    private static Object startedOpening(Activity activity, View row) {
        row.performClick();
        // getNextStartedActivity takes the intent off the queue, so a second call would not see it
        // again.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(GoddnessStatusDetailActivity.class.getName(), next.getComponent().getClassName());
        return next.getSerializableExtra("EXTRA_STATUS_ITEM");
    }

    /*==================== jobs ====================*/

    @Test
    public void rechargeAddsRedTicketsOnlyWhenPaid() throws Exception {
        Activity main = AppLauncher.loginByQQ("wallet-recharge", "小钱");
        Activity recharge = open(main, R.id.recharge_layout);
        // A new user starts with a zero balance; withdrawal stays disabled and its tip shows
        // because this user is not verified, unlike the users made by verifiedUser.
        assertEquals("0", text(recharge, R.id.balance));
        assertEquals("100", text(recharge, R.id.rate));
        assertFalse(recharge.findViewById(R.id.withdraw).isEnabled());
        assertEquals(View.VISIBLE, recharge.findViewById(R.id.withdraw_tip).getVisibility());

        assertEquals("请选择购买金额", click(recharge, R.id.alipay_pay));
        recharge.findViewById(R.id.money_100).performClick();
        // With no answer set, the payment returns the cancel result left by the earlier restore,
        // so the dialog reports a cancel; the WeChat path fails and the server balance stays at 0.
        click(recharge, R.id.alipay_pay);
        assertEquals("支付已取消", message());
        click(recharge, R.id.wechat_pay);
        assertEquals("购买失败", message());
        assertEquals(0, serverUser(main).getIntValue("awardamount"));

        alipayAnswers("resultStatus={9000};memo={支付成功};result={}");
        // The finally block puts the cancel answer back even if the click throws, so later tests
        // that rely on it do not see a paid result.
        try {
            click(recharge, R.id.alipay_pay);
        } finally {
            alipayAnswers("resultStatus={6001};memo={用户中途取消};result={}");
        }
        assertEquals("购买成功", message());
        // The 100 option at the shown rate of 100 gives 100 × 100 = 10000 red tickets.
        assertEquals("10000", text(recharge, R.id.balance));
    }

    @Test
    public void billsShowEachKindFilterAndLoadMore() throws Exception {
        Activity main = AppLauncher.loginByQQ("wallet-bills", "小账");
        JSONObject me = serverUser(main);
        Object api = server("mHandlers");
        // log(user, optype, money, amount) is private on the handler object, so it is reached
        // through reflection and made accessible.
        Method log = api.getClass().getDeclaredMethod("log", JSONObject.class, int.class, float.class, int.class);
        log.setAccessible(true);
        // Writes one entry for each optype from 1 to 8: optype 1 carries 10 and optype 2 carries
        // 20 in money, the rest carry 0, and every entry carries 100 × optype tickets; four more
        // optype-1 entries follow, for 12 in all.
        for (int optype = 1; optype <= 8; optype++) log.invoke(api, me, optype, optype <= 2 ? 10f * optype : 0f, 100 * optype);
        for (int i = 0; i < 4; i++) log.invoke(api, me, 1, 1f, 100);

        Activity bills = open(open(main, R.id.recharge_layout), R.id.consume_log);
        assertTrue(bills instanceof ConsumeLogActivity);
        // The first page holds 10 of the 12 entries, and load more brings the other 2; the oldest
        // entries come last, so row 10 is optype 2 (-20) and row 11 is optype 1 (+10).
        assertEquals(10, rows(bills));
        ((ConsumeLogActivity) bills).onLoadMore(bills.findViewById(R.id.list));
        settle();
        assertEquals(12, rows(bills));
        assertEquals("-20人民币", text(row(bills, 10), R.id.money));
        assertEquals("+10人民币", text(row(bills, 11), R.id.money));

        int[] items = {R.id.hq_recharge, R.id.hq_withdraw, R.id.reward_income, R.id.reward_out, R.id.meet_income,
                R.id.meet_out, R.id.party_income, R.id.party_out, R.id.all};
        String[] titles = {"红券充值", "红券提现", "打赏收入", "打赏支出", "约见收入", "约见支出", "聚会收入", "聚会支出", "全部"};
        String[] first = {"+1人民币 红券购买", "-20人民币 红券兑换", "+300红券 打赏收入", "-400红券 打赏支出", "+500红券 约见收入",
                "-600红券 约见支出", "+700红券 聚会收入", "-800红券 聚会支出", "+1人民币 红券购买"};
        // Recharge has 5 entries, one from the loop plus the four extra, and its first row is the
        // newest extra at +1; "全部" shows only the first page of 10.
        int[] counts = {5, 1, 1, 1, 1, 1, 1, 1, 10};
        for (int i = 0; i < items.length; i++) {
            click(bills, R.id.consume_type);
            BasicToolbar toolbar = bills.findViewById(R.id.toolbar);
            assertTrue(toolbar.isPopupMenuShowing());
            Field menu = BasicToolbar.class.getDeclaredField("mPopupMenu");
            menu.setAccessible(true);
            ((PopupMenu) menu.get(toolbar)).getMenu().performIdentifierAction(items[i], 0);
            settle();
            assertEquals(titles[i], text(bills, R.id.consume_type));
            // The title is also the assertion message, so a failure names the filter that went
            // wrong.
            assertEquals(titles[i], counts[i], rows(bills));
            View row = row(bills, 0);
            assertEquals(first[i], text(row, R.id.money) + " " + text(row, R.id.money_type));
        }

        bills.findViewById(R.id.right_action).performClick();
        // The toolbar's right action starts the recharge screen rather than opening it inside the
        // bills screen.
        assertEquals(RechargeActivity.class.getName(), shadowOf(bills).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withdrawBindsWeChatAndLowersTheBalance() throws Exception {
        Activity main = verifiedUser("wallet-withdraw", 25000);
        Activity recharge = open(main, R.id.recharge_layout);
        assertTrue(recharge.findViewById(R.id.withdraw).isEnabled());
        Activity withdraw = open(recharge, R.id.withdraw);
        assertEquals("25000红券", text(withdraw, R.id.hongquan));
        // A balance of 25000 red tickets allows at most 25000 / 100 = 250 yuan.
        assertEquals("250元", text(withdraw, R.id.max_withdraw));

        type(withdraw.getWindow().getDecorView(), R.id.withdraw, "200");
        withdraw.findViewById(R.id.wechat).performClick();
        click(withdraw, R.id.commit);
        // 200 yuan uses 200 × 100 = 20000 red tickets.
        assertEquals("你将使用20000红券兑换200元（已包含平台扣除的费用）", message());
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("绑定的微信账号将成为你的兑换账户", message());
        press(DialogInterface.BUTTON_POSITIVE);
        View two = ((WithdrawCashActivity) withdraw).getSupportFragmentManager().getFragments().get(1).getView();
        assertTrue(two.isShown());
        // For WeChat the account is filled in with the user's id and cannot be edited, so only the
        // real name has to be typed.
        assertEquals("wallet-withdraw", text(two, R.id.account));
        assertFalse(two.findViewById(R.id.account).isEnabled());
        assertEquals("请输入真实姓名", click(two.findViewById(R.id.commit)));
        type(two, R.id.name, "王小明");
        click(two.findViewById(R.id.commit));
        assertEquals("已经兑换，请注意查收", message());
        // The recharge screen is already finishing while the success dialog shows; the withdraw
        // screen finishes only after OK is pressed.
        assertTrue(recharge.isFinishing());
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(withdraw.isFinishing());
        // Reopening the recharge screen shows 25000 − 20000 = 5000.
        assertEquals("5000", text(open(main, R.id.recharge_layout), R.id.balance));
    }

    @Test
    public void withdrawAmountRulesAndARefusedWithdrawal() throws Exception {
        verifiedUser("wallet-refused", 25000);
        Activity first = start(new Intent(app(), WithdrawCashActivity.class));
        // Both screens are opened before any withdrawal, so the second one keeps showing the full
        // 25000 balance.
        Activity second = start(new Intent(app(), WithdrawCashActivity.class));
        assertEquals("请输入兑换金额", click(first, R.id.commit));
        type(first.getWindow().getDecorView(), R.id.withdraw, "150");
        // 150 is rejected because it is not a whole multiple of 100, and 300 is rejected because
        // it is over the 250 maximum.
        assertEquals("兑换规则：最低兑换额100元，整百兑换", click(first, R.id.commit));
        type(first.getWindow().getDecorView(), R.id.withdraw, "300");
        assertEquals("输入金额超过最大兑换金额", click(first, R.id.commit));
        type(first.getWindow().getDecorView(), R.id.withdraw, "200");
        click(first, R.id.commit);
        press(DialogInterface.BUTTON_POSITIVE);
        // The amount passes and the notice is confirmed, but with no payout method chosen the
        // screen shows a toast instead of moving on.
        assertEquals("请选择兑换方式", ShadowToast.getTextOfLatestToast());

        View two = withdrawStepTwo(first, "200");
        // Unlike WeChat, the Alipay account field starts empty and must be filled in.
        assertEquals("请输入兑换账户", click(two.findViewById(R.id.commit)));
        type(two, R.id.account, "13900001111");
        type(two, R.id.name, "李雷");
        click(two.findViewById(R.id.commit));
        assertEquals("已经兑换，请注意查收", message());
        press(DialogInterface.BUTTON_POSITIVE);

        two = withdrawStepTwo(second, "200"); // still shows the balance from before the first withdrawal
        type(two, R.id.account, "13900001111");
        type(two, R.id.name, "李雷");
        // The server refuses because only 5000 red tickets remain, fewer than the 20000 needed;
        // the refusal comes as a toast with no dialog, and the screen stays open.
        assertEquals("兑换申请失败", click(two.findViewById(R.id.commit)));
        assertNull(message());
        assertFalse(second.isFinishing());
    }

    @Test
    public void withdrawKeepsItsTwoStepsWhenRecreatedAndPaysToABankCard() throws Exception {
        verifiedUser("wallet-bank", 25000);
        ActivityController<WithdrawCashActivity> controller = Robolectric.buildActivity(WithdrawCashActivity.class).setup();
        settle();
        // Recreating the activity must leave exactly the two step fragments, with no duplicates
        // added during the rebuild.
        WithdrawCashActivity withdraw = controller.recreate().get();
        settle();
        assertEquals(2, withdraw.getSupportFragmentManager().getFragments().size());
        type(withdraw.getWindow().getDecorView(), R.id.withdraw, "100");
        withdraw.findViewById(R.id.bankcard).performClick();
        click(withdraw, R.id.commit);
        press(DialogInterface.BUTTON_POSITIVE);
        View two = withdraw.getSupportFragmentManager().getFragments().get(1).getView();
        // Picking bank card changes the label of the account field.
        assertEquals("银行卡号", text(two, R.id.account_tip));
        type(two, R.id.account, "6222020000000000");
        type(two, R.id.name, "韩梅梅");
        click(two.findViewById(R.id.commit));
        assertEquals("已经兑换，请注意查收", message());
    }

    @Test
    public void favouritesOpenDeleteShareAndLoadMore() throws Exception {
        Activity main = AppLauncher.loginByQQ("wallet-favourites", "小藏");
        // The first two status ids in the server's key order are added as favourites through the
        // app's own requester.
        List<String> seed = new ArrayList<>(WalletTest.<Map<String, JSONObject>>server("statuses").keySet()).subList(0, 2);
        HCRequester requester = new HCRequester(main, (BaseActivity) main);
        for (String id : seed) {
            requester.favoriteStatus(true, id, 99);
            settle();
        }
        Activity favourites = open(main, R.id.favorite_layout);
        assertEquals(2, rows(favourites));
        // Row 0 is the second status favourited, so the list shows the newest favourite first.
        assertEquals(seed.get(1), ((GoddessStatusItem) startedOpening(favourites, row(favourites, 0))).getDynamicid());

        ((FavoriteActivity) favourites).onLoadMore(favourites.findViewById(R.id.list));
        settle();
        // Load more adds no rows when the server has no further page.
        assertEquals(2, rows(favourites));

        // Menu entry 1 deletes the favourite; the list and the user's _collect record on the
        // server both drop to 1.
        assertEquals("删除收藏成功", longPress(favourites, 0, 1));
        assertEquals(1, rows(favourites));
        assertEquals(1, serverUser(main).getJSONArray("_collect").size());

        longPress(favourites, 0, 0);
        // Menu entry 0 opens a popup window for sharing, which is read as the latest popup on the
        // application.
        View share = shadowOf(app()).getLatestPopupWindow().getContentView();
        assertEquals("分享成功", click(share.findViewById(R.id.share_wechat)));
    }

    @Test
    public void blacklistUnblocksWithALongPressOnlyWhenTheServerDoes() throws Exception {
        Activity main = AppLauncher.loginByQQ("wallet-blacklist", "小黑");
        HCRequester requester = new HCRequester(main, (BaseActivity) main);
        requester.blacklistGoddness("20003", true, 99);
        settle();
        requester.blacklistGoddness("20005", true, 99);
        settle();
        Activity blacklist = open(main, R.id.blacklist_layout);
        // This second screen is opened before the unblock, so it still lists the user that gets
        // unblocked.
        Activity stale = open(main, R.id.blacklist_layout);
        assertEquals(2, rows(blacklist));
        assertEquals("苏晴", text(row(blacklist, 0), R.id.name));

        assertEquals("取消拉黑成功", longPress(blacklist, 0, 0));
        assertEquals(1, rows(blacklist));
        // Unblocking the same user again from the older screen is refused by the server, and the
        // row stays in that list.
        assertEquals("取消拉黑失败", longPress(stale, 0, 0));
        assertEquals(2, rows(stale));
        Activity reopened = open(main, R.id.blacklist_layout);
        assertEquals("王浩然", text(row(reopened, 0), R.id.name));
        assertEquals(1, rows(reopened));
    }

    @Test
    public void settingsSwitchWithGuardCachePagesFeedbackAndInvite() throws Exception {
        Activity main = AppLauncher.loginByQQ("wallet-settings", "小设");
        Activity setting = open(main, R.id.setting_layout);
        CheckBox notification = setting.findViewById(R.id.notification_switch);
        assertTrue(notification.isChecked());
        notification.performClick();
        // Unchecking unregisters push and saves false under NOTIFICATION_SWITCH at once, without
        // waiting for settle.
        assertFalse(XGPushManager.isRegistered(app()));
        assertFalse(PreferenceUtil.readBoolean(app(), "NOTIFICATION_SWITCH"));
        // A second toggle right away is refused by the guard, and the box stays unchecked.
        assertEquals("你的操作太频繁啦", click(notification));
        assertFalse(notification.isChecked());
        // Sleeping 3000 ms lets enough real time pass for the guard to accept the next toggle.
        Thread.sleep(3000); // the guard counts real time
        notification.performClick();
        assertTrue(notification.isChecked());
        assertTrue(XGPushManager.isRegistered(app()));
        assertTrue(PreferenceUtil.readBoolean(app(), "NOTIFICATION_SWITCH"));

        assertEquals("缓存已清理", click(setting, R.id.cache_layout));
        // Clearing the cache sets the shown cache size to 0.
        assertEquals("0", text(setting, R.id.cache_size));
        Activity privacy = open(setting, R.id.private_layout);
        assertTrue(privacy instanceof WebViewActivity);
        assertEquals("隐私声明", text(privacy, R.id.title));
        assertEquals("关于我们", text(open(setting, R.id.about_layout), R.id.title));
        Activity invite = open(setting, R.id.invite_layout);
        assertTrue(invite instanceof InviteActivity);
        assertEquals("邀请好友", text(invite, R.id.title));

        Activity feedback = open(setting, R.id.feedback_layout);
        assertTrue(feedback instanceof FeedbackActivity);
        // An empty message is refused; once text is entered, the feedback is sent and the screen
        // finishes.
        assertEquals("请输入反馈的内容", click(feedback, R.id.commit));
        type(feedback.getWindow().getDecorView(), R.id.content, "希望多些线下活动");
        assertEquals("感谢您的反馈", click(feedback, R.id.commit));
        assertTrue(feedback.isFinishing());
        List<JSONObject> feedbacks = server("feedbacks");
        // The newest entry on the server's feedback list is the last one added.
        assertEquals("希望多些线下活动", feedbacks.get(feedbacks.size() - 1).getString("content"));
    }
}
