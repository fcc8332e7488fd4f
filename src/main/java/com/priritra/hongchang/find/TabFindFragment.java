/*
 * Shows a feed of status items in one list whose header holds two tabs, recommended and nearby;
 * each tab has its own data list, and the single adapter is always pointed at the selected tab's
 * list. Requests go out through HCRequester tagged with request codes, and onRequestSuccess and
 * onRequestFailure switch on those codes to either append a page, replace a list on refresh, or
 * end spinners and dialogs. The first location fix from the Baidu client is kept and is what
 * allows nearby requests. Setting a background image runs gallery pick, onActivityResult,
 * ImageHandleTask, mHandler, the Aliyun OSS upload callbacks and then a server call whose success
 * shows the image and deletes the temporary file. Listeners and the receiver added in
 * onViewCreated and onActivityCreated are removed in onDestroyView.
 */
package com.priritra.hongchang.find;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.mapapi.model.LatLng;
import com.calvano.lib.ui.BasicPopupWindow;
import com.calvano.lib.ui.BasicRecyclerView;
import com.calvano.lib.util.DensityUtil;
import com.calvano.lib.util.ImageUtil;
import com.calvano.lib.util.JsonUtil;
import com.calvano.lib.util.ToastUtil;
import com.facebook.drawee.view.SimpleDraweeView;
import com.priritra.hongchang.BaseFragment;
import com.priritra.hongchang.MainActivity;
import com.priritra.hongchang.R;
import com.priritra.hongchang.common.HCDraweeView;
import com.priritra.hongchang.common.ImageHandleTask;
import com.priritra.hongchang.common.RechargeActivity;
import com.priritra.hongchang.entity.GoddessDetail;
import com.priritra.hongchang.entity.GoddessStatusItem;
import com.priritra.hongchang.entity.SelectLocation;
import com.priritra.hongchang.hongchang.GoddessDetailActivity;
import com.priritra.hongchang.hongchang.GoddnessStatusAdapter;
import com.priritra.hongchang.hongchang.GoddnessStatusDetailActivity;
import com.priritra.hongchang.me.VerifyActivity;
import com.priritra.hongchang.net.HCRequester;
import com.priritra.hongchang.net.ResultCode;
import com.priritra.hongchang.util.HCImageUtil;
import com.priritra.hongchang.util.LocationUtil;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * @Title: 发现Tab页
 * @Description: 包含女神推荐，附近的女神
 */
public class TabFindFragment extends
        BaseFragment implements
        View.OnClickListener, BasicRecyclerView.LoadDataListener, MainActivity.OnSelfDetailLoadedListener,
        BDLocationListener, MainActivity.OnNetworkAvailableListener, OSSCompletedCallback<PutObjectRequest, PutObjectResult> {

    /**
     * Each code goes out with a request and comes back to onRequestSuccess or onRequestFailure.
     * REQUEST_STATUS_DETAIL and REQUEST_BIG_HEADER are also used as activity request codes in
     * onActivityResult, so REQUEST_BIG_HEADER covers both the gallery pick and the later server
     * call.
     */
    private static final int REQUEST_RECOMMEND_LIST = 1;
    private static final int REQUEST_NEARBY_LIST = 2;
    private static final int REQUEST_STAMP_STATUS = 6;
    private static final int REQUEST_PRAISE_STATUS = 7;
    private static final int REQUEST_STATUS_DETAIL = 8;
    private static final int REQUEST_REFRESH_RECOMMEND_LIST = 9;
    private static final int REQUEST_REFRESH_NEARBY_LIST = 10;
    private static final int REQUEST_REWARD_STATUS = 11;
    private static final int REQUEST_BIG_HEADER = 12;
    //Views
    private BasicRecyclerView mListView;
    /**
     * Shared by both tabs; fillStatusListData swaps in whichever list belongs to the selected tab.
     */
    private GoddnessStatusAdapter mListAdapter;
    private View mHeaderView;
    private View mRecommendView;
    private View mNearByView;
    private BasicPopupWindow mSharePopupWindow;
    //数据
    private LocationClient mLocClient;
    private SelectLocation mMyLocation;
    /**
     * Load-more responses append to this list in place, while refresh responses replace the
     * reference with a newly parsed list. The adapter must therefore be handed the list again
     * after each change.
     */
    private List<GoddessStatusItem> mRecommendDataList = new ArrayList<>();
    private List<GoddessStatusItem> mNearbyDataList = new ArrayList<>();
    private HCRequester mHCRequester;
    /**
     * Path of the compressed temporary image, set in mHandler and deleted by clearHandleImage
     * after the upload or the server call finishes.
     */
    private String mHandledImagePath;
    /**
     * Set when the OSS upload succeeds and read again when the REQUEST_BIG_HEADER server call
     * succeeds, so it must outlive that round trip.
     */
    private String mUploadedImageUrl;
    /**
     * Read when a reward succeeds, to find the rewarded item in the shown list by dynamic id.
     */
    private GoddessStatusItem mClickStatusItem;//记录一下点击的item

    @Override
    protected int getContentViewId() {
        return R.layout.fragment_find;
    }

    @Override
    protected boolean needLeftNavigateView() {
        return false;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // This fragment is the location listener. start followed by requestLocation asks for a fix
        // at once, and onReceiveLocation keeps only the first one.
        mLocClient = LocationUtil.createLocationClient(getContext(), this);
        mLocClient.start();
        mLocClient.requestLocation();
        setTitle("发现");
        setRightActionView(R.drawable.camera_selector, this);
        //创建请求对象
        mHCRequester = new HCRequester(getContext(), this);

        //创建view并初始化
        initViews();

        //注册Receiver
        IntentFilter filter = new IntentFilter("com.priritra.hongchang.ACTION_GODDESS_ALL_DATA_CHANGED");
        // Registered here and unregistered in onDestroyView. The broadcast triggers a refresh of
        // the selected tab only.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(mAttentionReceiver, filter);
    }

    /**
     * Requires a MainActivity host because of the casts. The current self detail is applied at
     * once and may still be null, in which case onSelfDetailLoaded ignores it and a later
     * notification fills the header.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        //将自己注册到主页的当前用户详情加载监听中
        ((MainActivity) getActivity()).addOnSelfDetailLoadedListener(this);
        //获取自己的详情数据
        onSelfDetailLoaded(((MainActivity) getActivity()).getSelfDetail());
        ((MainActivity) getActivity()).addOnNetworkAvailableListener(this);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // When the tab is shown again, it asks for the self detail if that has not loaded yet. It
        // then reuses onNetworkAvailable, which only loads the selected tab if its list is empty.
        if (!hidden) {
            if (((MainActivity) getActivity()).getSelfDetail() == null) {
                ((MainActivity) getActivity()).requestSelfDetail();
            }
            onNetworkAvailable();
        }
    }

    @Override
    public void onNetworkAvailable() {
        // Only an empty list triggers a request, so a tab that already has data is not reloaded on
        // reconnect.
        List<GoddessStatusItem> curDataList = mRecommendView.isSelected() ? mRecommendDataList : mNearbyDataList;
        if (curDataList == null || curDataList.size() == 0) {
            this.requestListData(mRecommendView.isSelected());
        }
    }

    /**
     * Pending requests are cancelled, location updates stopped and every listener and receiver
     * added in onViewCreated and onActivityCreated is removed before the views go away.
     */
    @Override
    public void onDestroyView() {
        mHCRequester.cancelAll();
        mLocClient.unRegisterLocationListener(this);
        mLocClient.stop();
        ((MainActivity) getActivity()).removeOnSelfDetailLoadedListener(this);
        ((MainActivity) getActivity()).removeOnNetworkAvailableListener(this);
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mAttentionReceiver);
        super.onDestroyView();
    }

    /**
     * 初始化列表及列表头部
     */
    private void initViews() {
        //MainView
        mListView = (BasicRecyclerView) (getView().findViewById(R.id.data_list));
        //弹出菜单
        View popView = LayoutInflater.from(getActivity()).inflate(R.layout.menu_tab_find, null);
        // The menu is anchored to the list. Its five buttons all route to onClick, which hides the
        // menu before acting.
        createBottomPopupMenu(popView, mListView);
        int[] ids = {R.id.create_status, R.id.hongbao_photo, R.id.video, R.id.party, R.id.cancel};
        for (int i = 0; i < ids.length; i++) {
            popView.findViewById(ids[i]).setOnClickListener(this);
        }
        //使用Adapter填充
        mHeaderView = LayoutInflater.from(getActivity()).inflate(R.layout.tab_find_header, null);
        // This fragment is passed in as a click listener. onClick expects the item views with ids
        // bad_count, good_count, header and send_hongbao to carry their GoddessStatusItem as the
        // view tag.
        mListAdapter = new GoddnessStatusAdapter(getActivity(), mListView, this, getSelfDecryptAppId());
        mListAdapter.addHeaderView(mHeaderView);
        mListAdapter.setOnItemClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //点击了某一项
                GoddessStatusItem item = (GoddessStatusItem) v.getTag();
                // Opened for a result so that the REQUEST_STATUS_DETAIL branch of onActivityResult
                // can copy changed like, dislike and comment counts back into both lists.
                Intent intent = new Intent(getContext(), GoddnessStatusDetailActivity.class);
                intent.putExtra("EXTRA_STATUS_ITEM", item);
                startActivityForResult(intent, REQUEST_STATUS_DETAIL);
            }
        });
        // Pull-to-refresh ends in onRefresh and refreshListData. Load-more ends in onLoadMore and
        // requestListData. Each path is stopped by the matching stop call in the response
        // handlers.
        mListAdapter.setCanRefresh(true);
        mListAdapter.setCanLoadMore(true);
        mListAdapter.addLoadDataListener(this);
        mListView.setAdapter(mListAdapter);
        //推荐
        mRecommendView = mHeaderView.findViewById(R.id.recommend);
        // Both tabs go through tabSelected, which keeps exactly one of the two selected.
        mRecommendView.setOnClickListener(this);
        //附近的
        mNearByView = mHeaderView.findViewById(R.id.nearby);
        mNearByView.setOnClickListener(this);
        //默认选中推荐
        mRecommendView.setSelected(true);

        //大头像
        mHeaderView.findViewById(R.id.big_header).setOnClickListener(this);
    }

    /**
     * 状态列表数据中填充基础数据
     */
    private void fillStatusListData() {
        // Needed after every list change, because a refresh replaces the list object and the
        // adapter would otherwise keep showing the old one.
        if (mRecommendView.isSelected()) {
            mListAdapter.setDataList(mRecommendDataList);
        } else {
            mListAdapter.setDataList(mNearbyDataList);
        }
    }

    @Override
    public void onReceiveLocation(BDLocation bdLocation) {
        // Only the first fix is kept, because mMyLocation is assigned nowhere else. Later fixes
        // are ignored, so the nearby list uses the starting position for as long as the view
        // lives.
        if (mMyLocation == null) {
            LatLng latlng = new LatLng(bdLocation.getLatitude(), bdLocation.getLongitude());
            mMyLocation = new SelectLocation().fill(bdLocation.getCity(), latlng, null, bdLocation.getAddrStr());
            if (!isHidden()) {
                // Loads the first nearby page even while the recommended tab is selected. The
                // nearby list is empty at this point, so lastId stays null. If the fragment is
                // hidden, nothing is requested here, and the nearby page loads when its tab is
                // picked.
                requestListData(false);
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Read once for the small_header and big_header cases. Those actions do nothing until the
        // self detail has loaded.
        GoddessDetail selfDetail = ((MainActivity) getActivity()).getSelfDetail();
        switch (view.getId()) {
            case R.id.party:
                hideBottomPopupMenu();
                createParty();
                break;
            case R.id.hongbao_photo:
                hideBottomPopupMenu();
                createHongbaoPhoto();
                break;
            case R.id.video:
                hideBottomPopupMenu();
                createVideoStatus();
                break;
            case R.id.cancel:
                hideBottomPopupMenu();
                break;
            case R.id.create_status:
                hideBottomPopupMenu();
                startActivity(CreateStatusActivity.class);
                break;
            case R.id.right_action:
                // The create menu only opens once the self detail exists, because its actions
                // check authentication on that detail.
                if (((MainActivity) getActivity()).getSelfDetail() != null) {
                    showBottomPopupMenu();
                }
                break;
            case R.id.recommend:
            case R.id.nearby:
                this.tabSelected(view);
                break;
            case R.id.share_pyq:
            case R.id.share_qq:
            case R.id.share_sina:
            case R.id.share_wechat:
            case R.id.share_qzone:
                mSharePopupWindow.hide();
                this.createShare(view);
                break;
            case R.id.share_layout:
                this.showShareWindow();
                break;
            case R.id.bad_count:
                //踩/取消踩
                GoddessStatusItem statusItem = (GoddessStatusItem) view.getTag();
                // Sends the opposite of the view's selected state: a selected view means already
                // stamped, so false is sent to cancel. onRequestSuccess has no branch for
                // REQUEST_STAMP_STATUS, so this fragment only closes the dialog on the reply.
                mHCRequester.stampGoddessStatus(!view.isSelected(), statusItem.getDynamicid(), REQUEST_STAMP_STATUS);
                break;
            case R.id.good_count:
                //赞/取消赞
                statusItem = (GoddessStatusItem) view.getTag();
                // Same toggle rule as stamping. REQUEST_PRAISE_STATUS also has no success branch
                // here.
                mHCRequester.praiseGoddessStatus(!view.isSelected(), statusItem.getDynamicid(), REQUEST_PRAISE_STATUS);
                break;
            case R.id.header:
                //头像，跳往详情页
                statusItem = (GoddessStatusItem) view.getTag();
                GoddessDetailActivity.start(getContext(), statusItem.getUserid());
                break;
            case R.id.small_header:
                //点击小头像，跳到自己的详情页面
                if (selfDetail != null) {
                    GoddessDetailActivity.start(getContext(), getSelfDecryptAppId());
                }
                break;
            case R.id.big_header:
                //点击大头像，从相册选择背景图片
                if (selfDetail != null) {
                    // The picked image comes back to onActivityResult under REQUEST_BIG_HEADER.
                    ImageUtil.pickImageFromGallery(this, REQUEST_BIG_HEADER);
                }
                break;
            case R.id.send_hongbao:
                // The item is kept so the reward success branch can match it, and the progress
                // dialog stays up until either response handler closes it.
                mClickStatusItem = (GoddessStatusItem) view.getTag();
                showProgressDialog();
                mHCRequester.rewardGoddness(true, mClickStatusItem.getUserid(),
                        mClickStatusItem.getAllowview(), mClickStatusItem.getDynamicid(), REQUEST_REWARD_STATUS);
                break;
            case R.id.recharge:
                startActivity(RechargeActivity.class);
                break;
        }
    }

    /**
     * 创建聚会
     */
    private void createParty() {
        GoddessDetail selfDetail = ((MainActivity) getActivity()).getSelfDetail();
        if (selfDetail != null) {
            // Authenticated users go straight to the party screen, and others get a dialog leading
            // to verification. With no self detail loaded, nothing happens.
            if (selfDetail.getIsauth()) {
                //跳转到聚会发布界面
                startActivity(CreatePartyActivity.class);
            } else {
                showMessageDialog(null, "发布聚会需要先认证", "去认证", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        //跳转到认证界面
                        startActivity(VerifyActivity.class);
                    }
                }, "取消", null);
            }
        }
    }

    /**
     * 创建分享
     */
    private void createShare(View view) {
        // Stays null for any other id, in which case no share is started.
        SHARE_MEDIA media = null;
        switch (view.getId()) {
            case R.id.share_pyq:
                media = SHARE_MEDIA.WEIXIN_CIRCLE;
                break;
            case R.id.share_qq:
                media = SHARE_MEDIA.QQ;
                break;
            case R.id.share_sina:
                media = SHARE_MEDIA.SINA;
                break;
            case R.id.share_wechat:
                media = SHARE_MEDIA.WEIXIN;
                break;
            case R.id.share_qzone:
                media = SHARE_MEDIA.QZONE;
                break;
        }
        if (media != null) {
            // Each share outcome (success, error or cancel) only shows a toast. The title, text,
            // link and image are fixed, whatever was tapped.
            new ShareAction(getActivity()).setPlatform(media).setCallback(new UMShareListener() {
                @Override
                public void onResult(SHARE_MEDIA share_media) {
                    ToastUtil.showShortToast(getContext(), "分享成功");
                }

                @Override
                public void onError(SHARE_MEDIA share_media, Throwable throwable) {
                    ToastUtil.showShortToast(getContext(), "分享失败");
                }

                @Override
                public void onCancel(SHARE_MEDIA share_media) {
                    ToastUtil.showShortToast(getContext(), "分享已取消");
                }
            }).withTitle("网红APP").withText("我正在使用网红APP，快来玩玩吧").withTargetUrl("http://www.baidu.com").withMedia(new UMImage(getContext(), "http://mobile.umeng.com/images/pic/home/social/img-1.png")).share();
        }
    }

    /**
     * 跳往创建视频状态界面
     */
    private void createVideoStatus() {
        Intent intent = new Intent(getContext(), CreateStatusActivity.class);
        // A video status is opened with EXTRA_TYPE 3, a hongbao photo with 2, and create_status
        // with no extra at all.
        intent.putExtra("EXTRA_TYPE", 3);
        startActivity(intent);
    }

    @Override
    public void onSelfDetailLoaded(GoddessDetail selfDetail) {
        // A null detail is ignored, so this is safe to call from onActivityCreated before the
        // detail has loaded.
        if (selfDetail != null) {
            //设置用户背景
            HCDraweeView hcDraweeView = (HCDraweeView) mHeaderView.findViewById(R.id.big_header);
            // The background is loaded at full screen width by 190dp converted to pixels. For
            // example, a 1080 px wide screen at density 3 asks for roughly 1080 by 570 pixels.
            hcDraweeView.loadFixedSizeImage(selfDetail.getBackimage(), (int) DensityUtil.getScreenSize(getContext())[0], DensityUtil.dip2px(getContext(), 190));
            //设置用户头像
            HCDraweeView headerView = (HCDraweeView) mHeaderView.findViewById(R.id.small_header);
            int size = DensityUtil.dip2px(getContext(), 75);
            headerView.loadFixedSizeImage(selfDetail.getHeader(), size, size);
            // The click listener is attached only here, so the small header does nothing until a
            // detail has loaded.
            headerView.setOnClickListener(this);
            //很对勾显示与否
            mHeaderView.findViewById(R.id.verify_icon).setVisibility(selfDetail.getIsauth() ?
                    View.VISIBLE : View.GONE);
        }
    }


    /**
     * 创建红包图片动态
     */
    private void createHongbaoPhoto() {
        GoddessDetail selfDetail = ((MainActivity) getActivity()).getSelfDetail();
        if (selfDetail != null) {
            // Same authentication gate as createParty, with a photo-specific message.
            if (selfDetail.getIsauth()) {
                //跳转到发送动态界面
                Intent intent = new Intent(getContext(), CreateStatusActivity.class);
                intent.putExtra("EXTRA_TYPE", 2);
                startActivity(intent);
            } else {
                showMessageDialog(null, "发布照片需要先认证", "去认证", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        startActivity(VerifyActivity.class);
                    }
                }, "取消", null);
            }
        }
    }


    /**
     * Tab点击切换
     */
    private void tabSelected(View view) {
        // Stops the spinners of whatever refresh or load-more was running. Responses still
        // arriving are still written into their own tab's list; they only reach the screen if that
        // tab is selected again.
        view.setSelected(true);
        mListAdapter.stopRefresh();
        mListAdapter.stopLoadMore();
        if (view == mRecommendView) {
            mNearByView.setSelected(false);
            // The first visit to a tab with an empty list loads its first page. Tapping the
            // already selected tab repeats the same check and the refill.
            if (mRecommendDataList == null || mRecommendDataList.size() == 0) {
                this.requestListData(true);
            }
        } else {
            mRecommendView.setSelected(false);
            if (mNearbyDataList == null || mNearbyDataList.size() == 0) {
                this.requestListData(false);
            }
        }
        // Fills the list at once, even when it is empty, so the old tab's items disappear before
        // the new page arrives.
        this.fillStatusListData();
    }

    /**
     * 加载列表数据
     */
    private void requestListData(boolean isRecommend) {
        // An empty list means a first page with lastId null. Otherwise the dynamic id of the last
        // item pages onward; for example, with 20 items held, item 20's id is sent and the reply
        // is appended.
        List<GoddessStatusItem> curDataList = isRecommend ? mRecommendDataList : mNearbyDataList;
        String lastId = null;
        if (curDataList == null || curDataList.size() == 0) {
            // The dialog is only shown for a first page, while the fragment is visible, and when a
            // request will really be sent (recommended, or nearby with a known location).
            if (!isHidden() && (isRecommend || (!isRecommend && mMyLocation != null))) {
                //只有第一加载数据的时候才弹出进度框
                showProgressDialog();
            }
        } else {
            //加载更多，传递最后一条的id
            GoddessStatusItem lastData = curDataList.get(curDataList.size() - 1);
            lastId = lastData.getDynamicid();
        }

        if (isRecommend) {
            //请求推荐列表
            mHCRequester.requestAttentionGoddnessStatusList(lastId, REQUEST_RECOMMEND_LIST);
        } else {
            // With no location yet, only a toast is shown and no nearby request goes out.
            if (mMyLocation == null) {
                ToastUtil.showShortToast(getContext(), "暂未能获取您当前的位置");
            } else {
                //请求附近的列表
                mHCRequester.requestNearbyGoddnessStatusList(mMyLocation.city,
                        mMyLocation.longitude == 0 ? null : String.valueOf(mMyLocation.longitude),
                        mMyLocation.latitude == 0 ? null : String.valueOf(mMyLocation.latitude),
                        lastId, REQUEST_NEARBY_LIST);
            }
        }

    }

    /**
     * 刷新列表数据
     */
    private void refreshListData() {
        // Always asks from the start (lastId null) under the refresh codes, so the reply replaces
        // the tab's list instead of being appended to it.
        boolean isRecommend = mRecommendView.isSelected();
        if (isRecommend) {
            mHCRequester.requestAttentionGoddnessStatusList(null, REQUEST_REFRESH_RECOMMEND_LIST);
        } else {
            if (mMyLocation == null) {
                ToastUtil.showShortToast(getContext(), "暂未能获取您当前的位置");
                // No request is sent, so nothing else would end the refresh or close the dialog.
                onRequestFailure(REQUEST_REFRESH_NEARBY_LIST, null);
            } else {
                mHCRequester.requestNearbyGoddnessStatusList(mMyLocation.city,
                        mMyLocation.longitude == 0 ? null : String.valueOf(mMyLocation.longitude),
                        mMyLocation.latitude == 0 ? null : String.valueOf(mMyLocation.latitude),
                        null, REQUEST_REFRESH_NEARBY_LIST);
            }
        }
    }

    /**
     * 显示分享事件
     */
    private void showShareWindow() {
        // Built once and reused on later taps. Its five buttons route to onClick, which hides the
        // window and then shares.
        if (mSharePopupWindow == null) {
            View popView = LayoutInflater.from(getActivity()).inflate(R.layout.share, null);
            int[] ids = {R.id.share_pyq, R.id.share_qq, R.id.share_sina, R.id.share_wechat, R.id.share_qzone};
            for (int i = 0; i < ids.length; i++) {
                popView.findViewById(ids[i]).setOnClickListener(this);
            }
            mSharePopupWindow = new BasicPopupWindow(getActivity(), popView, mListView, Gravity.BOTTOM, 0, 0);
            mSharePopupWindow.setAnimationStyle(R.style.BottomMenuAnimation);
        }
        mSharePopupWindow.show();
    }

    @Override
    public void onRefresh(BasicRecyclerView view) {
        this.refreshListData();
    }

    @Override
    public void onLoadMore(BasicRecyclerView view) {
        this.requestListData(mRecommendView.isSelected());
    }

    @Override
    public void onRequestSuccess(int requestCode, int responseCode, String response) {
        // Any non-success result code is treated as a failure for the same request code. The
        // dialog is then closed again below, which does no harm.
        if (responseCode == ResultCode.SUCCESS) {
            switch (requestCode) {
                case REQUEST_REFRESH_NEARBY_LIST:
                case REQUEST_REFRESH_RECOMMEND_LIST:
                    // A null parse result leaves the old list and the adapter untouched, with only
                    // the refresh spinner ended.
                    mListAdapter.stopRefresh();
                    List<GoddessStatusItem> list = JsonUtil.parseObjectList(response, "dynamicdata", GoddessStatusItem.class);
                    if (list != null) {
                        if (requestCode == REQUEST_REFRESH_NEARBY_LIST) {
                            mNearbyDataList = list;
                        } else {
                            mRecommendDataList = list;
                        }
                        fillStatusListData();
                    }
                    break;
                case REQUEST_NEARBY_LIST:
                case REQUEST_RECOMMEND_LIST:
                    // Appends the page to the current list; for example, 20 held plus 20 received
                    // gives 40, and the next load-more sends the 40th item's id. A reply for the
                    // unselected tab updates its list, but fillStatusListData keeps showing the
                    // selected one.
                    mListAdapter.stopLoadMore();
                    list = JsonUtil.parseObjectList(response, "dynamicdata", GoddessStatusItem.class);
                    if (list != null) {
                        if (requestCode == REQUEST_NEARBY_LIST) {
                            mNearbyDataList.addAll(list);
                        } else {
                            mRecommendDataList.addAll(list);
                        }
                        fillStatusListData();
                    }
                    break;
                case REQUEST_REWARD_STATUS:
                    ToastUtil.showShortToast(getContext(), "打赏成功");
                    // Searches only the adapter's current list, so the item is marked only if its
                    // tab is still shown. The first item matching the dynamic id is marked as
                    // rewarded, and the search stops there.
                    for (int i = 0; i < mListAdapter.getDataItemCount(); i++) {
                        GoddessStatusItem statusItem = mListAdapter.getDataList().get(i);
                        if (statusItem.getDynamicid().equals(mClickStatusItem.getDynamicid())) {
                            statusItem.setIsaward(1);
                            mListAdapter.notifyDataSetChanged();
                            break;
                        }
                    }
                    break;
                case REQUEST_BIG_HEADER:
                    // Tells other screens that the profile changed, shows the uploaded URL in the
                    // header and deletes the compressed file.
                    sendLocalBroadcast("com.priritra.hongchang.ACTION_PROFILE_CHANGED");
                    ToastUtil.showShortToast(getContext(), "个人背景图片设置成功");
                    //成功之后设置图片
                    ((SimpleDraweeView) mHeaderView.findViewById(R.id.big_header)).setImageURI(mUploadedImageUrl);
                    //关闭进度框
                    this.dismissProgressDialog();
                    //删除临时文件
                    this.clearHandleImage();
                    break;
            }
        } else {
            this.onRequestFailure(requestCode, null);
        }
        // Runs after every success branch, so the dialog never stays open on a reply.
        dismissProgressDialog();
    }

    @Override
    public void onRequestFailure(int requestCode, Throwable error) {
        // Each list code ends its own spinner. The stamp, praise and detail codes have no branch
        // here and only close the dialog.
        dismissProgressDialog();
        switch (requestCode) {
            case REQUEST_RECOMMEND_LIST:
            case REQUEST_NEARBY_LIST:
                mListAdapter.stopLoadMore();
                break;
            case REQUEST_REFRESH_RECOMMEND_LIST:
            case REQUEST_REFRESH_NEARBY_LIST:
                mListAdapter.stopRefresh();
                break;
            case REQUEST_REWARD_STATUS:
                ToastUtil.showShortToast(getContext(), "打赏失败");
                break;
            case REQUEST_BIG_HEADER:
                ToastUtil.showShortToast(getContext(), "个人背景图片更新失败");
                // The temporary file is deleted on failure too, so a failed upload leaves nothing
                // behind.
                this.clearHandleImage();
                break;
        }
    }

    /**
     * Refreshes only the selected tab, with a dialog; the other tab keeps its data until it is
     * refreshed or reloaded.
     */
    private BroadcastReceiver mAttentionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The action is compared ignoring case, so the match does not depend on letter case.
            if ("com.priritra.hongchang.ACTION_GODDESS_ALL_DATA_CHANGED".equalsIgnoreCase(action)) {
                showProgressDialog();
                refreshListData();
            }
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results from either the detail screen or the gallery are ignored.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        GoddessStatusItem resultItem;
        switch (requestCode) {
            case REQUEST_STATUS_DETAIL:
                // The same status can appear in both lists, so both are updated. The adapter is
                // only notified when the changed list is the one on screen.
                resultItem = (GoddessStatusItem) data.getSerializableExtra("EXTRA_RETURN_DATA");
                if (resultItem != null) {
                    //更新列表信息
                    int result = updateGoddessStatusItem(mRecommendDataList, resultItem);
                    if (result != -1) {
                        if (mRecommendView.isSelected()) {
                            mListAdapter.notifyDataSetChanged();
                        }
                    }
                    result = updateGoddessStatusItem(mNearbyDataList, resultItem);
                    if (result != -1) {
                        if (mNearByView.isSelected()) {
                            mListAdapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case REQUEST_BIG_HEADER:
                //选择图片成功，取得地址
                Uri uri = data.getData();
                if (uri != null) {
                    showProgressDialog();
                    // Compression runs in ImageHandleTask and reports to mHandler, which starts
                    // the upload. The dialog stays up through that whole chain.
                    new ImageHandleTask(getContext(), mHandler).execute(uri);
                }
                break;
        }
    }

    /**
     * 根据id更新list中的item
     */
    private int updateGoddessStatusItem(List<GoddessStatusItem> list, GoddessStatusItem item) {
        // Linear search by dynamic id that copies the like and dislike flags as 1 or 0, plus the
        // three counts, into the first match and returns its index. It returns -1 when there is no
        // match or the list is null; for example, a match at position 4 of 10 returns 4.
        int index = 0;
        while (list != null && index < list.size()) {
            GoddessStatusItem statusItem = list.get(index);
            if (statusItem.getDynamicid().equals(item.getDynamicid())) {
                statusItem.setIsliked(item.getIsliked() ? 1 : 0);
                statusItem.setIsdisliked(item.getIsdisliked() ? 1 : 0);
                statusItem.setDislikecount(item.getDislikecount());
                statusItem.setLikecount(item.getLikecount());
                statusItem.setCommentcount(item.getCommentcount());
                return index;
            }
            index++;
        }
        return -1;
    }

    /**
     * Created with no looper argument, so it handles messages on the thread that built the
     * fragment. A non-null result is an Object array whose second element holds the compressed
     * file path.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case ImageHandleTask.WHAT_HANDLE_COMPLETE:
                    if (msg.obj != null) {
                        //压缩成功
                        Object[] obj = (Object[]) msg.obj;
                        mHandledImagePath = obj[1].toString();
                        // The upload reports back through this fragment's onSuccess or onFailure.
                        HCImageUtil.uploadFileToAliyun(getContext(), new File(obj[1].toString()), null, TabFindFragment.this);
                    } else {
                        dismissProgressDialog();
                        ToastUtil.showShortToast(getContext(), "个人背景图片添加失败");
                    }
                    break;
            }
        }
    };

    @Override
    public void onSuccess(PutObjectRequest putObjectRequest, PutObjectResult putObjectResult) {
        //上传成功，调用接口设置图片
        mUploadedImageUrl = HCImageUtil.assembleAliyunFilePath(putObjectRequest.getObjectKey());
        mHCRequester.goddessImageOperate(3, mUploadedImageUrl,
                REQUEST_BIG_HEADER);
    }

    @Override
    public void onFailure(PutObjectRequest putObjectRequest, ClientException clientException,
                          ServiceException serviceException) {
        this.dismissProgressDialog();
        this.clearHandleImage();
        // The toast is posted to the UI thread, so it shows on the main thread whichever thread
        // delivers this callback.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ToastUtil.showShortToast(getContext(), "图片上传失败");
            }
        });
    }

    /**
     * 删除临时处理的图片
     */
    private void clearHandleImage() {
        // Nothing is deleted until mHandler has recorded a path. The path is not cleared
        // afterwards.
        if (!TextUtils.isEmpty(mHandledImagePath)) {
            //删除压缩之后的图片
            new File(mHandledImagePath).delete();
        }
    }
}
