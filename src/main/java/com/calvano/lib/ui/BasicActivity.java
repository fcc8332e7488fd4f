/*
 * Base AppCompatActivity that sets its layout from getContentViewId, finds the toolbar, can make
 * the status bar translucent, and exchanges integer event codes with other instances over a local
 * broadcast. onCreate registers the broadcast receiver; onDestroy unregisters it and closes the
 * progress dialog, the message dialog and the bottom popup menu. The menu key toggles the toolbar
 * popup and the bottom popup, and Back closes whichever popup is open before doing its normal
 * work. Titles and top menus go through mToolbar and do nothing when it is null.
 */
package com.calvano.lib.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.calvano.lib.R;
import com.calvano.lib.util.SystemUtil;
import com.readystatesoftware.systembartint.SystemBarTintManager;

import java.lang.reflect.Field;

/**
 * 通用Activity
 */
public abstract class BasicActivity extends AppCompatActivity {

    /**
     * 事件代码广播Action
     */
    private static final String ACTION_EVENT_CODE = "com.calvano.lib.ui.ACTION_EVENT_CODE";
    /**
     * 事件代码键
     */
    private static final String EXTRA_EVENT_CODE = "EXTRA_EVENT_CODE";

    /**
     * 基本Toolbar
     */
    protected BasicToolbar mToolbar;
    /**
     * 状态栏管理对象（透明状态栏用）
     */
    private SystemBarTintManager mSystemBarTintManager;
    /**
     * 进度对话框
     */
    protected Dialog mProgressDialog;
    /**
     * 消息对话框
     */
    protected Dialog mMessageDialog;
    /**
     * 底部弹窗菜单
     */
    private BasicPopupWindow mBottomPopupMenuWindow;

    /**
     * Order matters here: the layout must be set before initToolbar looks up R.id.toolbar, and
     * mToolbar must be found before its margin is changed below.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(getContentViewId());
        initToolbar();

        //沉浸式状态栏设置
        if (needImmersiveStatusBar() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // The cast below throws ClassCastException unless the toolbar's layout params are
            // MarginLayoutParams.
            if (mToolbar != null) {
                // Moves the toolbar down by the status bar height, because the translucent status
                // bar is drawn over the top of the content. A top margin outlasts the layout pass.
                ((ViewGroup.MarginLayoutParams) mToolbar.getLayoutParams()).topMargin = getStatusBarHeight();
            }
            // Translucent status lets the window draw under the status bar. It is applied only on
            // KITKAT and above, and only when a subclass returns true from needImmersiveStatusBar.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

        //注册事件代码广播接收器
        LocalBroadcastManager.getInstance(this).registerReceiver(mEventCodeReceiver, new IntentFilter(ACTION_EVENT_CODE));
    }

    /**
     * 获取内容View的ID
     *
     * @return
     */
    protected abstract int getContentViewId();

    /**
     * 设置Toolbar
     *
     * @param toolbar
     */
    public void setToolbar(BasicToolbar toolbar) {
        // Replaces the toolbar used by setTitle, menus and key handling. Unlike onCreate, this
        // does not push the toolbar down by the status bar height.
        mToolbar = toolbar;
    }

    /**
     * 获取状态栏高度
     *
     * @return status bar height(px)
     */
    public int getStatusBarHeight() {
        // 75 px is returned when any step of the reflection below throws, for example when the
        // internal class or field is absent.
        int statusBarHeight = 75;
        try {
            // Reads the internal resource id named status_bar_height by reflection, turns its text
            // form into an int with SystemUtil.string2Int, and resolves it to this device's pixel
            // size.
            Class<?> c = Class.forName("com.android.internal.R$dimen");
            Object obj = c.newInstance();
            Field field = c.getField("status_bar_height");
            int resourceId = SystemUtil.string2Int(field.get(obj).toString());
            statusBarHeight = getResources().getDimensionPixelSize(resourceId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return statusBarHeight;
    }

    /**
     * 是否需要沉浸式状态栏(4.4或4.4以上生效，在Activity的onCreate()中生效)
     *
     * @return 默认返回false
     */
    protected boolean needImmersiveStatusBar() {
        // Subclasses return true to turn on the translucent status bar in onCreate and the tint in
        // setStatusBarBackgroundColor.
        return false;
    }

    /**
     * 设置状态栏背景色（需要沉浸式状态栏时生效）
     *
     * @param colorId 颜色
     */
    public void setStatusBarBackgroundColor(int colorId) {
        // Does nothing unless needImmersiveStatusBar is true. The tint manager is created once, on
        // the first call, with status and navigation bar tint both enabled, and is reused
        // afterwards.
        if (needImmersiveStatusBar()) {
            if (mSystemBarTintManager == null) {
                mSystemBarTintManager = new SystemBarTintManager(this);
                mSystemBarTintManager.setStatusBarTintEnabled(true);
                mSystemBarTintManager.setNavigationBarTintEnabled(true);
            }
            mSystemBarTintManager.setStatusBarTintColor(colorId);
        }
    }

    /**
     * 初始化Toolbar
     */
    protected void initToolbar() {
        // Override this to find the toolbar another way. The cast throws if R.id.toolbar is not a
        // BasicToolbar, and mToolbar is null if the layout has no such view.
        mToolbar = (BasicToolbar) findViewById(R.id.toolbar);
    }

    /**
     * 设置标题
     *
     * @param resid
     */
    @Override
    public void setTitle(int resid) {
        // Resolves the string and routes it through the final setTitle, so it ends up on the
        // toolbar.
        setTitle(getString(resid));
    }

    /**
     * 设置标题
     *
     * @param title
     */
    @Override
    public final void setTitle(CharSequence title) {
        // Without a toolbar the title is dropped; the Activity's own title is never set, because
        // super is not called.
        if (mToolbar != null) {
            mToolbar.setTitle(title);
        }
    }

    /**
     * 发送事件代码（使用本地广播）
     *
     * @param eventCode
     */
    protected final void sendEventCode(int eventCode) {
        // Each receiver registered for this action in the app process gets the broadcast,
        // including this Activity's own, so the sender also receives onEventCodeReceived.
        Intent broadcastIntent = new Intent(ACTION_EVENT_CODE);
        broadcastIntent.putExtra(EXTRA_EVENT_CODE, eventCode);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    /**
     * 事件代码广播接收器(接收其他Activity发出的事件，注意Activity销毁时，注销此广播)
     */
    private BroadcastReceiver mEventCodeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Integer.MIN_VALUE serves as the missing marker, so an event code of that value is
            // never delivered, even when it is sent on purpose.
            if (ACTION_EVENT_CODE.equals(intent.getAction())) {
                if (intent.hasExtra(EXTRA_EVENT_CODE)) {
                    int eventCode = intent.getIntExtra(EXTRA_EVENT_CODE, Integer.MIN_VALUE);
                    if (eventCode != Integer.MIN_VALUE) {
                        onEventCodeReceived(eventCode);
                    }
                }
            }
        }
    };

    /**
     * 事件代码广播接收事件（其他Activity发出的事件，可具体在此处实现对应的处理方法）
     *
     * @param eventCode
     */
    protected void onEventCodeReceived(int eventCode) {
    }

    /**
     * Unregisters first so no event code reaches an Activity being destroyed, then closes any open
     * dialogs and the bottom popup before super.onDestroy.
     */
    @Override
    protected void onDestroy() {
        //注销事件代码广播接收器
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mEventCodeReceiver);
        dismissProgressDialog();
        dismissMessageDialog();
        hideBottomPopupMenu();
        super.onDestroy();
    }

    /**
     * 显示进度等待框
     */
    public void showProgressDialog() {
        // A new dialog is created only when none is showing, so repeated calls while one is
        // visible create no second one. It cannot be cancelled by Back, so dismissProgressDialog
        // must be called to close it.
        if (mProgressDialog == null || !mProgressDialog.isShowing()) {
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();
        }
    }

    /**
     * 隐藏进度等待框
     */
    public void dismissProgressDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    /**
     * 隐藏消息提示框
     */
    public void dismissMessageDialog() {
        if (mMessageDialog != null && mMessageDialog.isShowing()) {
            mMessageDialog.dismiss();
        }
    }

    /**
     * 显示消息提示框
     * @param message
     */
    public void showMessageDialog(CharSequence message) {
        // Each shorter overload ends in the seven-argument form. This one has no title, uses the
        // string R.string.ok for the positive button and sets no listener.
        showMessageDialog(null, message, getString(R.string.ok), null);
    }

    /**
     * 显示消息提示框
     *
     * @param title
     * @param message
     */
    public void showMessageDialog(CharSequence title, CharSequence message) {
        showMessageDialog(title, message, getString(R.string.ok), null);
    }

    /**
     * 显示消息提示框
     *
     * @param title
     * @param message
     * @param okButtonName 确认按钮名称
     * @param listener 动作监听器
     */
    public void showMessageDialog(CharSequence title, CharSequence message, CharSequence okButtonName, DialogInterface.OnClickListener listener) {
        showMessageDialog(title, message, okButtonName, listener, null, null);
    }

    /**
     * 显示消息提示框
     *
     * @param title
     * @param message
     * @param okButtonName 确认按钮名称
     * @param listener 动作监听器
     * @param cancelButtonName 取消按钮名称
     * @param listener2 动作监听器
     */
    public void showMessageDialog(CharSequence title, CharSequence message, CharSequence okButtonName, DialogInterface.OnClickListener listener, CharSequence cancelButtonName, DialogInterface.OnClickListener listener2) {
        showMessageDialog(title, message, okButtonName, listener, cancelButtonName, listener2, null);
    }

    public void showMessageDialog(CharSequence title, CharSequence message, CharSequence okButtonName, DialogInterface.OnClickListener listener, CharSequence cancelButtonName, DialogInterface.OnClickListener listener2, DialogInterface.OnDismissListener dismissListener) {
        // Any message dialog already showing is closed first, so mMessageDialog tracks at most
        // one. While the Activity is finishing, no new dialog is created.
        dismissMessageDialog();
        if (!isFinishing()) {
            mMessageDialog = new AlertDialog.Builder(this)
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(okButtonName, listener)
                    .setNegativeButton(cancelButtonName, listener2)
                    .create();
            // The dismiss listener is set only when one is given, so null leaves the dialog's
            // default behaviour.
            if (dismissListener != null) {
                mMessageDialog.setOnDismissListener(dismissListener);
            }
            mMessageDialog.show();
        }
    }

    /**
     * 创建顶部弹窗菜单
     *
     * @param menu
     * @param listener
     */
    public final void createTopPopupMenu(int menu, PopupMenu.OnMenuItemClickListener listener) {
        // Without a toolbar, no menu is created and the call does nothing.
        if (mToolbar != null) {
            mToolbar.createPopupMenu(menu, listener);
        }
    }

    /**
     * 创建底部弹窗菜单
     *
     * @param popupMenuContentView 弹窗菜单布局
     * @param locationView         基于某个View定位
     */
    public final void createBottomPopupMenu(View popupMenuContentView, View locationView) {
        // The previous window is hidden first, because the field is then overwritten by the new
        // one. The new window is anchored to locationView at the bottom with zero offsets and
        // stays hidden until showBottomPopupMenu is called.
        hideBottomPopupMenu();
        mBottomPopupMenuWindow = new BasicPopupWindow(this, popupMenuContentView, locationView, Gravity.BOTTOM, 0, 0);
        mBottomPopupMenuWindow.setAnimationStyle(R.style.BottomMenuAnimation);
    }

    /**
     * 显示底部弹窗菜单
     */
    public void showBottomPopupMenu() {
        if (mBottomPopupMenuWindow != null && !mBottomPopupMenuWindow.isShowing()) {
            mBottomPopupMenuWindow.show();
        }
    }

    /**
     * 当前是否显示了底部弹窗菜单
     *
     * @return
     */
    public final boolean isBottomPopupMenuShowing() {
        // True only while a created window is actually showing, so a popup that was never created
        // counts as hidden.
        return mBottomPopupMenuWindow != null && mBottomPopupMenuWindow.isShowing();
    }

    /**
     * 隐藏底部弹窗菜单
     */
    public final void hideBottomPopupMenu() {
        // Hiding keeps the window object, so showBottomPopupMenu can show it again without
        // creating it anew.
        if (mBottomPopupMenuWindow != null && mBottomPopupMenuWindow.isShowing()) {
            mBottomPopupMenuWindow.hide();
        }
    }

    /**
     * 分发按键事件
     * <p>重载菜单事件是为了处理顶部弹窗菜单和底部弹窗菜单的统一显示和隐藏</p>
     *
     * @param event
     * @return
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Menu key handling applies only when a toolbar exists. Without one, even the bottom popup
        // is left alone and the key goes to super.
        if (mToolbar != null && event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
            // Both popups are toggled on key down: a closed toolbar menu and an open bottom popup
            // become open and closed. Key up is consumed too, so the system does not handle the
            // key a second time.
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                //分发按键事件 按下的时候处理菜单显示与隐藏
                //顶部弹出菜单
                if (mToolbar.isPopupMenuShowing()) {
                    mToolbar.hidePopupMenu();
                } else {
                    mToolbar.showPopupMenu();
                }
                //底部弹出菜单
                if (mBottomPopupMenuWindow != null) {
                    if (mBottomPopupMenuWindow.isShowing()) {
                        hideBottomPopupMenu();
                    } else {
                        showBottomPopupMenu();
                    }
                }
                return true;
            } else if (event.getAction() == KeyEvent.ACTION_UP) {
                //分发按键事件 放开的时候不处理
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * back键事件（如果顶部弹出菜单或者底部弹出菜单正在显示，则back键只隐藏弹出菜单）
     */
    @Override
    public void onBackPressed() {
        // Back closes the toolbar popup first, otherwise the bottom popup; the normal back action
        // runs only when neither is showing.
        if (mToolbar != null && mToolbar.isPopupMenuShowing()) {
            mToolbar.hidePopupMenu();
        } else if (mBottomPopupMenuWindow != null && mBottomPopupMenuWindow.isShowing()) {
            hideBottomPopupMenu();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * 打开Activity页面
     *
     * @param activityClass
     */
    public final void startActivity(Class<? extends Activity> activityClass) {
        // Builds an explicit Intent for the given class, with no extras or flags.
        Intent intent = new Intent(this, activityClass);
        startActivity(intent);
    }
}
