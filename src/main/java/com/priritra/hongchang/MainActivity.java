/*
 * Hosts four tab fragments and switches between them with a RadioGroup, showing one tab and hiding
 * the rest. When opened without login info it starts the login page and finishes before any other
 * setup. It requests the user's own detail through MeRequester on first start, when the network
 * comes up and when the profile-changed local broadcast arrives. The result is stored in
 * HCApplication and passed to the registered self-detail listeners. Tabs can also register to hear
 * when the network becomes available.
 */
package com.priritra.hongchang;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.RadioGroup;

import com.calvano.lib.util.JsonUtil;
import com.calvano.lib.util.SystemUtil;
import com.priritra.hongchang.comment.TabCommentFragment;
import com.priritra.hongchang.entity.GoddessDetail;
import com.priritra.hongchang.find.TabFindFragment;
import com.priritra.hongchang.hongchang.TabHongchangFragment;
import com.priritra.hongchang.login.LoginActivity;
import com.priritra.hongchang.me.TabMeFragment;
import com.priritra.hongchang.net.MeRequester;
import com.priritra.hongchang.net.ResultCode;

import java.util.ArrayList;
import java.util.List;

/**
 * 主页面：红场、发现、聊天、我四个标签页；未登录时转到登录页
 */
public class MainActivity extends BaseActivity implements RadioGroup.OnCheckedChangeListener {
    private static final int REQUEST_SELF_DETAIL = 1;
    /**
     * The index order sets the tab order: index i pairs with the tag "tab"+i and with the fragment
     * type chosen in onCreate.
     */
    private static final int[] TAB_IDS = {R.id.tab_hongchang, R.id.tab_find, R.id.tab_comment, R.id.tab_me};

    public interface OnNetworkAvailableListener {
        void onNetworkAvailable();
    }

    public interface OnSelfDetailLoadedListener {
        void onSelfDetailLoaded(GoddessDetail selfDetail);
    }

    private final List<OnNetworkAvailableListener> mNetworkAvailableListeners = new ArrayList<>();
    private final List<OnSelfDetailLoadedListener> mSelfDetailLoadedListeners = new ArrayList<>();
    private Fragment[] mTabFragments;
    /**
     * Index into TAB_IDS and mTabFragments of the visible tab.
     */
    private int mCurrentTab;
    private MeRequester mMeRequester;
    private boolean mStarted;

    private BroadcastReceiver mNetworkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Listeners are called only when connected, never on disconnect, and the self detail
            // is fetched again only when none is cached.
            if (SystemUtil.isNetworkConnected(context)) {
                if (getSelfDetail() == null) requestSelfDetail();
                // Copies the list so that a listener may remove itself during the callback without
                // a ConcurrentModificationException.
                for (OnNetworkAvailableListener listener : new ArrayList<>(mNetworkAvailableListeners)) {
                    listener.onNetworkAvailable();
                }
            }
        }
    };

    private BroadcastReceiver mProfileChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            requestSelfDetail();
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (((HCApplication) getApplication()).getLoginInfo() == null) {
            startActivity(LoginActivity.class);
            finish();
            return;
        }
        mMeRequester = new MeRequester(this, this);
        mTabFragments = new Fragment[TAB_IDS.length];
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        for (int i = 0; i < TAB_IDS.length; i++) {
            // After recreation the fragment manager already holds the tabs under these tags, so
            // they are reused instead of being added twice.
            mTabFragments[i] = getSupportFragmentManager().findFragmentByTag("tab" + i);
            if (mTabFragments[i] == null) {
                mTabFragments[i] = i == 0 ? new TabHongchangFragment() : i == 1 ? new TabFindFragment()
                        : i == 2 ? new TabCommentFragment() : new TabMeFragment();
                transaction.add(R.id.tab_container, mTabFragments[i], "tab" + i);
            }
            // mCurrentTab starts at 0, so on a fresh start only the first tab is visible.
            if (i != mCurrentTab) transaction.hide(mTabFragments[i]);
        }
        transaction.commit();
        ((RadioGroup) findViewById(R.id.tab_group)).setOnCheckedChangeListener(this);

        registerReceiver(mNetworkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        LocalBroadcastManager.getInstance(this).registerReceiver(mProfileChangedReceiver,
                new IntentFilter("com.priritra.hongchang.ACTION_PROFILE_CHANGED"));
    }

    @Override
    protected void onStart() {
        super.onStart();
        // 标签页在onActivityCreated中注册监听，首次显示时通知网络可用
        if (!mStarted && mMeRequester != null) {
            // Runs once per activity instance. The null intent is fine because the receiver never
            // reads it, and the call fetches the self detail and notifies network listeners when
            // connected.
            mStarted = true;
            mNetworkReceiver.onReceive(this, null);
        }
    }

    @Override
    protected void onDestroy() {
        // mMeRequester is set only after the login check, so an instance that was redirected
        // registered no receivers and skips unregistering.
        if (mMeRequester != null) {
            unregisterReceiver(mNetworkReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mProfileChangedReceiver);
        }
        super.onDestroy();
    }

    @Override
    protected int getContentViewId() {
        return R.layout.activity_main;
    }

    @Override
    protected boolean needLeftNavigateView() {
        return false;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        for (int i = 0; i < TAB_IDS.length; i++) {
            // An id not in TAB_IDS, or the tab already shown, changes nothing.
            if (TAB_IDS[i] == checkedId && i != mCurrentTab) {
                getSupportFragmentManager().beginTransaction().hide(mTabFragments[mCurrentTab]).show(mTabFragments[i]).commit();
                mCurrentTab = i;
            }
        }
    }

    public void addOnNetworkAvailableListener(OnNetworkAvailableListener listener) {
        mNetworkAvailableListeners.add(listener);
    }

    public void removeOnNetworkAvailableListener(OnNetworkAvailableListener listener) {
        mNetworkAvailableListeners.remove(listener);
    }

    public void addOnSelfDetailLoadedListener(OnSelfDetailLoadedListener listener) {
        mSelfDetailLoadedListeners.add(listener);
    }

    public void removeOnSelfDetailLoadedListener(OnSelfDetailLoadedListener listener) {
        mSelfDetailLoadedListeners.remove(listener);
    }

    public GoddessDetail getSelfDetail() {
        return ((HCApplication) getApplication()).getSelfDetail();
    }

    /**
     * 请求用户自己的全部信息
     */
    public void requestSelfDetail() {
        // The result arrives in onRequestSuccess tagged with REQUEST_SELF_DETAIL.
        mMeRequester.requestSelfDetail(2, REQUEST_SELF_DETAIL);
    }

    @Override
    public void onRequestSuccess(int requestCode, int resultCode, String data) {
        // Other request codes and non-success result codes are ignored.
        if (requestCode == REQUEST_SELF_DETAIL && resultCode == ResultCode.SUCCESS) {
            GoddessDetail selfDetail = JsonUtil.parseObject(data, GoddessDetail.class);
            // When parsing fails, null is stored and passed to each listener, so listeners receive
            // null in that case.
            if (selfDetail != null) selfDetail.setUserId(getSelfDecryptAppId());
            ((HCApplication) getApplication()).setSelfDetail(selfDetail);
            for (OnSelfDetailLoadedListener listener : new ArrayList<>(mSelfDetailLoadedListeners)) {
                listener.onSelfDetailLoaded(selfDetail);
            }
        }
    }
}
