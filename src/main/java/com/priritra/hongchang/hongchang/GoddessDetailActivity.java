/*
 * Shows one user's profile page: a header with images, verification, counters, contributor avatars
 * and an album, followed by a paged list of that user's status posts, plus popups for a profile
 * card, sharing, rewarding and a bottom menu. onCreate reads the target user id, decides whether
 * viewers are looking at their own page, and fires the detail and card-detail requests. Server
 * replies come back through onRequestSuccess or onRequestFailure keyed by request code, and the
 * first detail reply triggers the status list load and fills the header. mGoddessDetail and
 * mGoddessCardDetail hold two separately fetched copies of the profile, and follow and blacklist
 * successes update both. Own-page image changes run as a chain: gallery pick, onActivityResult,
 * ImageHandleTask reporting to mHandler, upload through the OSS callback, then a server request
 * whose success updates the background or album.
 */
package com.priritra.hongchang.hongchang;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.calvano.lib.ui.BasicPopupWindow;
import com.calvano.lib.ui.BasicRecyclerView;
import com.calvano.lib.util.DensityUtil;
import com.calvano.lib.util.ImageUtil;
import com.calvano.lib.util.JsonUtil;
import com.calvano.lib.util.SystemUtil;
import com.calvano.lib.util.ToastUtil;
import com.facebook.drawee.view.SimpleDraweeView;
import com.priritra.hongchang.BaseActivity;
import com.priritra.hongchang.HCApplication;
import com.priritra.hongchang.R;
import com.priritra.hongchang.comment.ChatActivity;
import com.priritra.hongchang.common.HCDraweeView;
import com.priritra.hongchang.common.ImageDispalyActivity;
import com.priritra.hongchang.common.ImageHandleTask;
import com.priritra.hongchang.common.RechargeActivity;
import com.priritra.hongchang.common.ReportActivity;
import com.priritra.hongchang.common.WebViewActivity;
import com.priritra.hongchang.entity.GoddessDetail;
import com.priritra.hongchang.entity.GoddessItem;
import com.priritra.hongchang.entity.GoddessStatusItem;
import com.priritra.hongchang.find.CreateMeetActivity;
import com.priritra.hongchang.find.CreatePartyActivity;
import com.priritra.hongchang.find.CreateStatusActivity;
import com.priritra.hongchang.me.VerifyActivity;
import com.priritra.hongchang.net.HCRequester;
import com.priritra.hongchang.util.HCImageUtil;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Serves as the click listener for its clickable views and popups, the load-more listener of the
 * status list and the OSS upload callback. onClick therefore dispatches by view id, and the
 * request codes below route network replies.
 */
public class GoddessDetailActivity extends BaseActivity implements View.OnClickListener, BasicRecyclerView.LoadDataListener, OSSCompletedCallback<PutObjectRequest, PutObjectResult> {
    /**
     * Intent extra key carrying the target user id; start() writes it and onCreate reads it,
     * finishing at once when it is missing or empty.
     */
    private static final String EXTRA_GODDNESS_ID = "EXTRA_GODDNESS_ID";
    private String mTargetUserId;
    /**
     * True when the target id equals the viewer's own id. It hides the follow button, the function
     * bar and the right toolbar action, and it gates album and background editing.
     */
    private boolean mIsSelfShow;
    private HCRequester mHCRequester;
    private BasicRecyclerView mContentListView;
    private GoddnessStatusAdapter mContentListAdapter;
    /**
     * Main profile data, null until the first detail reply arrives. showBottomPopupMenu checks
     * that the content view is visible before reading it.
     */
    private GoddessDetail mGoddessDetail;
    private View mListHeaderView;
    private Button mAttentionButton;
    private View mMainContentView;
    private View mFunctionLayout;
    private Animation mVisibleAnimation;
    private Animation mGoneAnimation;
    private TextView mCardAttentionView;
    private BasicPopupWindow mSharePopupWindow;
    private BasicPopupWindow mCardPopupWindow;
    /**
     * Second copy of the profile from the card-detail request, shown only in the card popup.
     * Follow and blacklist successes update it alongside mGoddessDetail.
     */
    private GoddessDetail mGoddessCardDetail;
    private BasicPopupWindow mRewardPopupWindow;
    private EditText mRewardMoneyText;
    private View mAddPhotoView;
    /**
     * URL built in onSuccess after an upload. onRequestSuccess later writes it into the album or
     * background, so it carries state between the two callbacks.
     */
    private String mUploadedImageUrl;
    /**
     * Local path of the processed image, set by mHandler and deleted by clearHandleImage when the
     * server image request succeeds or fails.
     */
    private String mHandledImagePath;
    /**
     * Bottom menu layout, chosen in initViews by view type. showBottomPopupMenu relabels its
     * blacklist and attention entries when another user's page is shown.
     */
    private View mBottomMenuView;

    //选择头像
    public static final int IMAGE_TYPE_BIG_HEADER = 3;
    /**
     * Operation types sent to goddessImageOperate. mCurrentImageOperateType remembers which pick
     * started the current upload so onSuccess can choose the matching request code.
     */
    private static final int IMAGE_TYPE_ADD_PHOTO = 1;
    private int mCurrentImageOperateType;
    /**
     * Gallery request codes, also reused as HCRequester request codes for the call that saves the
     * uploaded image. onActivityResult, onFailure handling and onRequestSuccess all key on these
     * same two values.
     */
    private static final int REQUEST_BIG_HEADER = 10;
    private static final int REQUEST_ADD_PHOTO = 11;


    /**
     * 这两个字段决定本activity的显示类型
     * 1.查看其他用户主页
     * 2.查看自己的主页
     */
    private int mViewType = TYPE_SEE_OTHER;

    /**
     * Passed to requestGoddnessDetail as the view type; onCreate picks TYPE_SEE_SELF when
     * mIsSelfShow is true.
     */
    private static final int TYPE_SEE_OTHER = 1;
    public static final int TYPE_SEE_SELF = 2;

    //request
    private static final int REQUEST_GODDNESS_DETAIL = 1;
    /**
     * Request codes for HCRequester replies. The refresh variants hit the same calls but change
     * what onRequestSuccess does: for example, a detail refresh dismisses the dialog instead of
     * reloading the status list.
     */
    private static final int REQUEST_GODDNESS_STATUS_LIST = 2;
    private static final int REQUEST_GODDNESS_ATTENTION = 3;
    private static final int REQUEST_GODDNESS_BLACKLIST = 4;
    private static final int REQUEST_GODDNESS_CARD_DETAIL = 5;
    private static final int REQUEST_STAMP_STATUS = 6;
    private static final int REQUEST_PRAISE_STATUS = 7;
    private static final int REQUEST_REWARD = 9;
    private static final int REQUEST_REFRESH_GODDNESS_STATUS_LIST = 15;
    private static final int REQUEST_REWARD_STATUS = 17;
    private static final int REQUEST_REFRESH_GODDNESS_DETAIL = 19;

    /**
     * 异步处理图片插入的handler
     */
    private Handler mHandler = new Handler() {
        // Receives ImageHandleTask results. On completion the message object is an Object array
        // whose second element is the processed file path, which is stored for later deletion and
        // uploaded with this activity as the OSS callback. A null object means processing failed,
        // so the dialog shown in onActivityResult is dismissed here.
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                //图片处理完成，可以上传了
                case ImageHandleTask.WHAT_HANDLE_COMPLETE:
                    if (msg.obj != null) {
                        Object[] objects = (Object[]) msg.obj;
                        mHandledImagePath = objects[1].toString();
                        HCImageUtil.uploadFileToAliyun(GoddessDetailActivity.this, new File(objects[1].toString()), null, GoddessDetailActivity.this);
                    } else {
                        dismissProgressDialog();
                        ToastUtil.showShortToast(GoddessDetailActivity.this, "图片添加失败");
                    }
                    break;
            }
        }
    };

    /**
     * 关注状态发生变化接受广播
     */
    private BroadcastReceiver mAttentionReceiver = new BroadcastReceiver() {
        // The attention and base-data actions refresh the detail with the refresh code, so the
        // loaded status list is kept. The all-data action uses the first-load code, which reloads
        // the status list from the top. The card detail is re-requested in both cases. The success
        // handlers for follow, blacklist and status rewards send actions that this receiver
        // listens to.
        @Override
        public void onReceive(Context context, Intent intent) {
            //刷新自己的基础数据,一些数量可能有变化
            if ("com.priritra.hongchang.ACTION_ATTENTION_CHANGED".equals(intent.getAction()) || "com.priritra.hongchang.ACTION_GODDESS_BASE_DATA_CHANGED".equals(intent.getAction())) {
                showProgressDialog();
                requestGoddnessDetail(mViewType, mTargetUserId, true);
                requestGoddnessCardDetail(mTargetUserId);
                //刷新所有数据，自己发动态之后的定义
            } else if ("com.priritra.hongchang.ACTION_GODDESS_ALL_DATA_CHANGED".equalsIgnoreCase(intent.getAction())) {
                showProgressDialog();
                requestGoddnessDetail(mViewType, mTargetUserId, false);
                requestGoddnessCardDetail(mTargetUserId);
            }
        }
    };

    /**
     * Entry point for other screens; the id becomes mTargetUserId, and an empty id makes onCreate
     * finish.
     */
    public static void start(Context context, String targetUserId) {
        Intent intent = new Intent(context, GoddessDetailActivity.class);
        intent.putExtra(EXTRA_GODDNESS_ID, targetUserId);
        context.startActivity(intent);
    }
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mTargetUserId = getIntent().getStringExtra(EXTRA_GODDNESS_ID);
        // Without a target id nothing can be requested, so the activity closes before mHCRequester
        // is created; onDestroy checks it for null for this reason.
        if (TextUtils.isEmpty(mTargetUserId)){
            finish();
            return;
        }
        mHCRequester = new HCRequester(this, this);
        // Compared against the viewer's own id to choose between the own-page and other-user
        // layouts; initViews depends on mIsSelfShow being set before it runs.
        mIsSelfShow = mTargetUserId.equals(getSelfDecryptAppId());
        //自己查看刷新动作栏目
        mViewType = mIsSelfShow ? TYPE_SEE_SELF : TYPE_SEE_OTHER;
        //沉浸式地址栏 把toolbar的topMargin修改成沉浸式
        setStatusBarBackgroundColor(Color.TRANSPARENT);
        // With a transparent status bar the toolbar would sit under it, so its top margin is
        // pushed down by the status bar height.
        FrameLayout.LayoutParams toolbarLayoutParams = (FrameLayout.LayoutParams) mToolbar.getLayoutParams();
        toolbarLayoutParams.topMargin = getStatusBarHeight();
        mToolbar.setBackgroundColor(Color.TRANSPARENT);
        mToolbar.setBottomDividerVisible(false);
        mToolbar.setLeftActionView(R.mipmap.navigate_back_white, this);
        //查看自己time Line 不需要更多的操作，所以无须添加右按钮
        if (!mIsSelfShow) {
            // The right action, which opens the bottom menu through onClick, is added only on
            // other users' pages.
            mToolbar.setRightActionView(R.mipmap.menu, this);
        }
        initViews();
        // 注册广播接收添加关注的广播
        IntentFilter attentionFilter = new IntentFilter("com.priritra.hongchang.ACTION_ATTENTION_CHANGED");
        // The receiver is registered before the first requests are sent, and onDestroy unregisters
        // it.
        attentionFilter.addAction("com.priritra.hongchang.ACTION_GODDESS_BASE_DATA_CHANGED");
        attentionFilter.addAction("com.priritra.hongchang.ACTION_GODDESS_ALL_DATA_CHANGED");
        LocalBroadcastManager.getInstance(this).registerReceiver(mAttentionReceiver, attentionFilter);
        //请求所有的数据
        requestGoddnessDetail(mViewType, mTargetUserId, false);
        // Detail and card detail are independent requests, and either failing closes the page
        // through onRequestFailure.
        requestGoddnessCardDetail(mTargetUserId);
    }


    @Override
    protected boolean needImmersiveStatusBar() {
        return true;
    }

    @Override
    protected void onDestroy() {
        //取消广播接受者
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mAttentionReceiver);
        if (mHCRequester != null) {
            mHCRequester.cancelAll();
        }
        super.onDestroy();
    }

    /**
     * 请求女神基本信息
     */
    private void requestGoddnessDetail(int type, String targetUserId, boolean refreshData) {
        // The refresh flag only changes the request code. That code decides in onRequestSuccess
        // whether the status list is reloaded and when the dialog is dismissed.
        showProgressDialog();
        mHCRequester.requestGoddnessDetail(type, targetUserId, refreshData ? REQUEST_REFRESH_GODDNESS_DETAIL : REQUEST_GODDNESS_DETAIL);
    }

    /**
     * 请求女神弹出的名片信息
     */
    private void requestGoddnessCardDetail(String targetUserId) {
        mHCRequester.requestGoddnessCardDetail(targetUserId, REQUEST_GODDNESS_CARD_DETAIL);
    }

    /**
     * 请求女神的动态列表
     */
    private void requestGoddnessStatusList(boolean isRefresh) {
        // Cursor paging. On load more, the dynamic id of the last loaded item is sent as the
        // cursor. A refresh, or an empty list, sends null to ask for the first page.
        // mGoddessDetail must already be loaded because its user id is read.
        String lastId = null;
        if (!isRefresh && mContentListAdapter.getDataItemCount() > 0) {
            lastId = mContentListAdapter.getDataList().get(mContentListAdapter.getDataList().size() - 1).getDynamicid();
        }
        mHCRequester.requestGoddnessStatusList(mGoddessDetail.getUserId(), lastId, isRefresh ? REQUEST_REFRESH_GODDNESS_STATUS_LIST : REQUEST_GODDNESS_STATUS_LIST);
    }

    /**
     * 请求进行关注操作
     */
    private void attentionGoddness() {
        // Sends the inverse of the current follow flag, so the same call both follows and
        // unfollows. The flag itself is flipped only when the server reports success.
        showProgressDialog();
        mHCRequester.attentionGoddness(mGoddessDetail.getUserId(), !mGoddessDetail.getIsFocus(), REQUEST_GODDNESS_ATTENTION);
    }

    /**
     * 初始化界面控件
     */
    private void initViews() {
        // Fade animations shared by the toolbar and the function bar when scrolling hides or shows
        // them.
        mVisibleAnimation = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
        mGoneAnimation = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
        mMainContentView = findViewById(R.id.content_layout);
        mFunctionLayout = findViewById(R.id.function_layout);
        // 查看自己的主页，底部无需显示操作按钮
        mFunctionLayout.setVisibility(mIsSelfShow ? View.GONE : View.VISIBLE);
        mContentListView = (BasicRecyclerView) findViewById(R.id.content);
        mContentListAdapter = new GoddnessStatusAdapter(this, mContentListView, this, getSelfDecryptAppId());
        mListHeaderView = View.inflate(this, R.layout.goddess_detail_header, null);
        // The income area is shown only on the viewer's own page.
        mListHeaderView.findViewById(R.id.shouyi_layout).setVisibility(mIsSelfShow ? View.VISIBLE : View.GONE);
        mAddPhotoView = mListHeaderView.findViewById(R.id.add_photo);
        mAttentionButton = (Button) mListHeaderView.findViewById(R.id.attention);
        // 查看自己的主页不显示关注按钮
        mAttentionButton.setVisibility(mIsSelfShow ? View.GONE : View.VISIBLE);
        // The profile header is an adapter header, so it scrolls with the status list. It is
        // inflated once here, and fillGoddnessDetailData later fills it in place.
        mContentListAdapter.addHeaderView(mListHeaderView);
        mContentListAdapter.setCanLoadMore(true);
        mContentListAdapter.addLoadDataListener(this);
        mContentListView.setAdapter(mContentListAdapter);
        mContentListView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // When scrolling stops while the toolbar is hidden, this brings back the toolbar
                // and, on other users' pages, the function bar.
                if (newState == RecyclerView.SCROLL_STATE_IDLE && mToolbar.getVisibility() != View.VISIBLE) {
                    // 不是查看自己的主页就需要刷新底部菜单
                    if (!mIsSelfShow) {
                        mFunctionLayout.setVisibility(View.VISIBLE);
                        mFunctionLayout.startAnimation(mVisibleAnimation);
                    }
                    mToolbar.setVisibility(View.VISIBLE);
                    mToolbar.startAnimation(mVisibleAnimation);
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // A scroll step of more than 30 pixels in either direction hides both bars. The
                // check reads the function bar's visibility. On the own page that bar starts GONE
                // and is never shown, so this branch does not run there and the toolbar stays
                // visible.
                if (Math.abs(dy) > 30 && mFunctionLayout.getVisibility() != View.GONE) {
                    mFunctionLayout.setVisibility(View.GONE);
                    mFunctionLayout.startAnimation(mGoneAnimation);
                    mToolbar.setVisibility(View.GONE);
                    mToolbar.startAnimation(mGoneAnimation);
                }
            }
        });
        mContentListAdapter.setOnItemClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Status rows carry their item as the view tag; taps on rows without one are
                // ignored.
                GoddessStatusItem data = (GoddessStatusItem) v.getTag();
                if (data != null) {
                    Intent intent = new Intent(GoddessDetailActivity.this, GoddnessStatusDetailActivity.class);
                    intent.putExtra(GoddnessStatusDetailActivity.EXTRA_STATUS_ITEM, data);
                    startActivity(intent);
                }
            }
        });
        // 底部选择菜单初始化，根据类型不同菜单不同
        mBottomMenuView = View.inflate(this, mIsSelfShow ? R.layout.menu_tab_find : R.layout.menu_goddess_detail, null);
        // Registers the menu with the base class; the showBottomPopupMenu override below decides
        // when it may appear.
        createBottomPopupMenu(mBottomMenuView, mContentListView);
    }

    /**
     * 填充女神个人的所有信息到界面
     */
    private void fillGoddnessDetailData() {
        //填充数据
        mMainContentView.setVisibility(View.VISIBLE);
        // The big header is loaded at the full screen width and a height of 190dp.
        HCDraweeView draweeView = (HCDraweeView) mListHeaderView.findViewById(R.id.big_header);
        draweeView.loadFixedSizeImage(mGoddessDetail.getBackimage(), (int) DensityUtil.getScreenSize(this)[0], DensityUtil.dip2px(this, 190));
        int smallHeaderSize = DensityUtil.dip2px(this, 75);
        draweeView = (HCDraweeView) mListHeaderView.findViewById(R.id.small_header);
        draweeView.loadFixedSizeImage(mGoddessDetail.getBackimage(), smallHeaderSize, smallHeaderSize);
        ((SimpleDraweeView) mListHeaderView.findViewById(R.id.small_header)).setImageURI(mGoddessDetail.getHeader());
        // The verified icon and label follow getIsauth. An unverified profile shows the fixed
        // label, and a verified one with empty info shows the fallback text.
        mListHeaderView.findViewById(R.id.verify_icon).setVisibility(mGoddessDetail.getIsauth() ? View.VISIBLE : View.GONE);
        String name = null;
        if (mGoddessDetail.getIsauth()) {
            name = mGoddessDetail.getAuthinfoValue();
        }else {
            name = "未认证";
        }
        ((TextView) mListHeaderView.findViewById(R.id.verify_name)).setText(TextUtils.isEmpty(name) ? "无" : name);
        // Syncs the follow button with the current flags, including disabling it while the target
        // is blacklisted.
        updateAttentionView(mAttentionButton);

        TextView textView = (TextView) mListHeaderView.findViewById(R.id.name);

        int sexIcon = 0;
        // Unknown sex values leave sexIcon at 0, which removes the right drawable from the name.
        switch (mGoddessDetail.getSex()) {
            case GoddessItem.SEX_MALE:
                sexIcon = R.mipmap.small_godman;
                break;
            case GoddessItem.SEX_FEMALE:
                sexIcon = R.mipmap.small_goddness;

                break;
        }
        textView.setCompoundDrawablesWithIntrinsicBounds(0,0,sexIcon,0);
        textView.setText(mGoddessDetail.getName());
        View iconView = mListHeaderView.findViewById(R.id.sina);
        iconView.setVisibility(TextUtils.isEmpty(mGoddessDetail.getWeiboicon()) ? View.GONE : View.VISIBLE);
        iconView.setOnClickListener(this);
        iconView = mListHeaderView.findViewById(R.id.taobao);
        iconView.setVisibility(TextUtils.isEmpty(mGoddessDetail.getTaobaoicon()) ? View.GONE : View.VISIBLE);
        iconView.setOnClickListener(this);
        View videoView = mListHeaderView.findViewById(R.id.video_layout);
        videoView.setVisibility(TextUtils.isEmpty(mGoddessDetail.getRoomicon()) ? View.GONE : View.VISIBLE);
        videoView.findViewById(R.id.video_icon).setOnClickListener(this);
        ((TextView) mListHeaderView.findViewById(R.id.hongquan_count)).setText(String.valueOf(mGoddessDetail.getRedtickets()));
        ((TextView) mListHeaderView.findViewById(R.id.shouyi_count)).setText(String.valueOf(mGoddessDetail.getTodaytickets()));
        ((TextView) mListHeaderView.findViewById(R.id.attention_count)).setText(String.valueOf(mGoddessDetail.getFocusnum()));
        ((TextView) mListHeaderView.findViewById(R.id.fans_count)).setText(String.valueOf(mGoddessDetail.getFannum()));
        ((TextView) mListHeaderView.findViewById(R.id.status_count)).setText(String.valueOf(mGoddessDetail.getArticlenum()));
        // Both helpers read mGoddessDetail, so it must be assigned before this method runs.
        fillContributeListData();
        fillPhotoListData();
    }

    /**
     * 填充贡献者信息
     */
    private void fillContributeListData() {
        // A null list leaves the contributor row unchanged. Otherwise the row is shown and its
        // child views are reused, added or hidden to match the list.
        List<String> dataList = mGoddessDetail.getTopuserurl();
        if (dataList != null) {
            View parentLayout = mListHeaderView.findViewById(R.id.contribute_scroll_layout);
            parentLayout.setVisibility(View.VISIBLE);
            LinearLayout layout = (LinearLayout) parentLayout.findViewById(R.id.contribute_layout);
            // Loops over the larger of data size and existing children. For example, 3 URLs with 5
            // existing children binds children 0 to 2 and hides 3 and 4. With 5 URLs and 3
            // children, it reuses 0 to 2 and inflates 3 and 4.
            int maxSize = Math.max(dataList.size(), layout.getChildCount());
            View view;
            int cellSize = DensityUtil.dip2px(this, 20);
            int margin = DensityUtil.dip2px(this, 4);
            for (int i = 0; i < maxSize; i++) {
                view = layout.getChildAt(i);
                if (i < dataList.size()) {
                    if (view == null) {
                        view = View.inflate(this, R.layout.goddess_fans_item, null);
                        view.setOnClickListener(this);
                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(cellSize, cellSize);
                        // The first avatar gets no left margin and each later one gets 4dp, all at
                        // a 20dp square.
                        layoutParams.leftMargin = i == 0 ? 0 : margin;
                        layout.addView(view, layoutParams);
                    } else {
                        view.setVisibility(View.VISIBLE);
                    }
                    SimpleDraweeView draweeView = (SimpleDraweeView) view.findViewById(R.id.image);
                    draweeView.setImageURI(dataList.get(i));
                } else {
                    // Extra children from an earlier, longer list are hidden rather than removed.
                    // Here i is below the child count, so the view is never null.
                    view.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * 填充网红状态列表
     */
    private void fillStatusListData(List<GoddessStatusItem> dataList, boolean isRefresh) {
        // A refresh replaces the adapter data. A next page is appended at the current item count.
        if (isRefresh) {
            mContentListAdapter.setDataList(dataList);
        } else {
            mContentListAdapter.addDataList(mContentListAdapter.getItemCount(), dataList);
        }
    }

    /**
     * 填充界面中的Photo集合
     */
    private void fillPhotoListData() {
        // A null or empty album counts as no photos.
        final List<String > dataList = mGoddessDetail.getAlbum();
        boolean hasPhoto = dataList!=null && dataList.size()>0;
        View parent = mListHeaderView.findViewById(R.id.photo_parent_layout);
        // 图片为空，不显示photo布局，但是自己查看自己的主页需要显示，因为可能要添加照片
        parent.setVisibility((hasPhoto || mIsSelfShow) ? View.VISIBLE : View.GONE);
        // The own page shows the photo section even with an empty album, so the add button stays
        // reachable.
        if (hasPhoto || mIsSelfShow) {
            LinearLayout photoListLayout = (LinearLayout) parent.findViewById(R.id.photo_list_layout);
            int imageSize = DensityUtil.dip2px(this, 70);
            int margin = DensityUtil.dip2px(this, 12);
            View view;
            // 相册可能为空（查看自己的主页时）
            int dataSize = dataList == null ? 0 : dataList.size();
            // Same reuse scheme as the contributor row. For example, 2 photos with 4 existing
            // children binds children 0 and 1 and hides 2 and 3.
            int maxSize = Math.max(dataSize, photoListLayout.getChildCount());
            for (int i = 0; i < maxSize; i++) {
                view = photoListLayout.getChildAt(i);
                if (i < dataSize) {
                    if (view == null) {
                        view = View.inflate(this, R.layout.goddess_photo_item, null);
                        photoListLayout.addView(view);
                    } else {
                        view.setVisibility(View.VISIBLE);
                    }
                    // Each click opens the viewer over the whole album at that photo's index,
                    // captured in a final copy for the anonymous listener.
                    final int finalI = i;
                    view.setTag(i);
                    view.setOnClickListener(new View.OnClickListener(){
                        @Override
                        public void onClick(View v) {
                            startImageDisplayActivity(dataList,finalI);
                        }
                    });
                    // Sets 70dp square params when the view has none. The left margin is then
                    // updated: 0 for the first photo and 12dp after it.
                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) view.getLayoutParams();
                    if (layoutParams == null) {
                        layoutParams = new LinearLayout.LayoutParams(imageSize, imageSize);
                        view.setLayoutParams(layoutParams);
                    }
                    layoutParams.leftMargin = i == 0 ? 0 : margin;
                    HCDraweeView draweeView = (HCDraweeView) view.findViewById(R.id.image);
                    draweeView.loadFixedSizeImage(dataList.get(i), imageSize, imageSize);
                } else {
                    view.setVisibility(View.GONE);
                }
            }
        }
        // Runs even when the photo section is hidden, so the add button state always follows the
        // album size.
        updateAddPhotoView();
    }

    /**
     * The add button appears on the own page while the album has fewer than 16 photos. For
     * example, 15 photos shows it and 16 hides it, and a null album counts as empty.
     */
    private void updateAddPhotoView(){
        List<String > dataList = mGoddessDetail.getAlbum();
        mAddPhotoView.setVisibility(mIsSelfShow&&(dataList==null||dataList.size()<16)? View.VISIBLE : View.GONE);
    }

    @Override
    protected int getContentViewId() {
        return R.layout.activity_goddess_detail;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        // Single dispatcher for the toolbar, header, popups, menus and status rows, switching on
        // the clicked view's id.
        switch (v.getId()) {
            // 添加更多照片
            case R.id.add_photo:
                // Album additions are allowed only on the own page. The operate type is recorded
                // before the pick so that onSuccess knows which save request to send.
                if (mIsSelfShow){
                    mCurrentImageOperateType = IMAGE_TYPE_ADD_PHOTO;
                    ImageUtil.pickImageFromGallery(this,REQUEST_ADD_PHOTO);
                }
                break;
            case R.id.hongquan_layout:
            case R.id.fans_item:
                // The contribution list opens only for verified profiles; both the red-ticket area
                // and contributor avatars lead here.
                if (mGoddessDetail.getIsauth()){
                    Intent intent = new Intent(this, HongQuanContributeListActivity.class);
                    intent.putExtra(HongQuanContributeListActivity.EXTRA_USER_ID,mGoddessDetail.getUserId());
                    startActivity(intent);
                }else {
                    ToastUtil.showShortToast(this,"尚未认证，无法查看");
                }
                break;
            case R.id.reward:
            case R.id.card_reward:
                reward(v);
                break;
            case R.id.chat:
            case R.id.card_chat:
                chat(v);
                break;
            case R.id.meet:
            case R.id.card_meet:
                meet(v);
                break;
            case R.id.video:
                hideBottomPopupMenu();
                createVideoStatus();
                break;
            case R.id.close_layout:
                mRewardPopupWindow.hide();
                break;
            case R.id.sina:
                WebViewActivity.start(this,"新浪微博",mGoddessDetail.getWeiboicon());
                break;
            case R.id.taobao:
                WebViewActivity.start(this,"淘宝",mGoddessDetail.getTaobaoicon());
                break;
            case R.id.recharge:
                recharge();
                break;
            case R.id.blacklist:
                blacklist();
                break;
            case R.id.big_header:
                if (mIsSelfShow){
                    // Background changes follow the same path as album additions, keyed by
                    // REQUEST_BIG_HEADER.
                    mCurrentImageOperateType = IMAGE_TYPE_BIG_HEADER;
                    ImageUtil.pickImageFromGallery(this,REQUEST_BIG_HEADER);
                }

                break;
            case R.id.small_header:
                showCardWindow(v);
                break;
            // card_attention has no break. It closes the card popup and then falls through to the
            // same follow toggle as the header button.
            case R.id.card_attention:
                mCardPopupWindow.hide();
            case R.id.attention:
                attentionGoddness();
                break;
            case R.id.shouyi_layout:
                if (mGoddessDetail.getIsauth()){
                    Intent intent = new Intent(this, TodayIncomeActivity.class);
                    intent.putExtra(HongQuanContributeListActivity.EXTRA_USER_ID,mGoddessDetail.getUserId());
                    startActivity(intent);
                }else {
                    ToastUtil.showShortToast(this,"尚未认证，无法查看");
                }

                break;
            // 关注列表
            case R.id.attention_count_layout:
                Intent intent = new Intent(this,AttentionListActivity.class);
                intent.putExtra(AttentionListActivity.EXTRA_USER_ID,mGoddessDetail.getUserId());
                startActivity(intent);
                break;
            // 粉丝列表
            case R.id.fans_count_layout:
                Intent fansIntent = new Intent(this,FansListActivity.class);
                fansIntent.putExtra(AttentionListActivity.EXTRA_USER_ID,mGoddessDetail.getUserId());
                startActivity(fansIntent);
                break;
            case R.id.video_icon:
                WebViewActivity.start(this,"直播",mGoddessDetail.getRoomicon());
                break;
            case R.id.good_count:
                // The row view's selected state reflects the current praise, so its negation is
                // requested. The status item comes from the view tag.
                GoddessStatusItem tempGoodData = (GoddessStatusItem) v.getTag();
                mHCRequester.praiseGoddessStatus(!v.isSelected(), tempGoodData.getDynamicid(), REQUEST_PRAISE_STATUS);
                break;
            case R.id.bad_count:
                GoddessStatusItem tempItem = (GoddessStatusItem) v.getTag();
                mHCRequester.stampGoddessStatus(!v.isSelected(), tempItem.getDynamicid(), REQUEST_STAMP_STATUS);
                break;
            case R.id.share_layout:
                showShareWindow();
                break;
            case R.id.card_report:
            case R.id.report:
                report(v);
                hideBottomPopupMenu();
                break;
            case R.id.reward_ok:
                rewardGoddness();
                break;
            case R.id.cancel:
                hideBottomPopupMenu();
                break;
            //女神动态页面，点击打赏按钮
            case R.id.send_hongbao:
                // Rewarding a status passes the item's own user id, its allowview value in the
                // amount position and its dynamic id. It uses a separate request code so that
                // success reloads everything through the all-data broadcast.
                GoddessStatusItem item = (GoddessStatusItem) v.getTag();
                showProgressDialog();
                mHCRequester.rewardGoddness(true,item.getUserid(), item.getAllowview(),item.getDynamicid(),REQUEST_REWARD_STATUS);
                break;
            //navigation
            case R.id.left_action:
                finish();
                break;
            case R.id.right_action:
                showBottomPopupMenu();
                break;
            //取消关注女神
            case R.id.cancel_attention:
                hideBottomPopupMenu();
                attentionGoddness();
                break;
            //发布网红动态
            case R.id.create_status:
                hideBottomPopupMenu();
                startActivity(CreateStatusActivity.class);
                break;
            //发布红包照片
            case R.id.hongbao_photo:
                hideBottomPopupMenu();
                createHongbaoPhoto();
                break;
            //发布Party
            case R.id.party:
                hideBottomPopupMenu();
                createParty();
                break;
            //分享
            case R.id.share_sina:
            case R.id.share_wechat:
            case R.id.share_pyq:
            case R.id.share_qq:
            case R.id.share_qzone:
                // The share popup is closed before the share starts.
                mSharePopupWindow.hide();
                createShare(v);
                break;
        }
    }

    /**
     * Reads the viewer's own profile from the application; if it is null, nothing happens. An
     * unverified viewer gets a dialog whose confirm button opens verification and closes this
     * page.
     */
    private void createParty() {
        GoddessDetail self = ((HCApplication) getApplication()).getSelfDetail();
        if (self != null){
            if (self.getIsauth()) {
                startActivity(CreatePartyActivity.class);
            }else {
                showMessageDialog(null,"发布聚会需要先认证","去认证",new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startActivity(VerifyActivity.class);
                        finish();
                    }
                },"取消",null);
            }
        }
    }
    /**
     * Maps the clicked share button to a platform. An unmatched id leaves med null and returns
     * without sharing, and the result callbacks only show toasts.
     */
    private void  createShare(View v){
        SHARE_MEDIA med = null;
        switch (v.getId()){
            case R.id.share_sina:
                med = SHARE_MEDIA.SINA;
                break;
            case R.id.share_wechat:
                med = SHARE_MEDIA.WEIXIN;
                break;
            case R.id.share_pyq:
                med = SHARE_MEDIA.WEIXIN_CIRCLE;
                break;
            case R.id.share_qq:
                med = SHARE_MEDIA.QQ;
                break;
            case R.id.share_qzone:
                med = SHARE_MEDIA.QZONE;
                break;
        }
        if (med == null ){
            return;
        }
        new ShareAction(this).setPlatform(med).setCallback(new UMShareListener() {
            @Override
            public void onResult(SHARE_MEDIA share_media) {
                ToastUtil.showShortToast(GoddessDetailActivity.this,"分享成功");
            }

            @Override
            public void onError(SHARE_MEDIA share_media, Throwable throwable) {
                ToastUtil.showShortToast(GoddessDetailActivity.this,"分享失败");
            }

            @Override
            public void onCancel(SHARE_MEDIA share_media) {
                ToastUtil.showShortToast(GoddessDetailActivity.this,"分享已取消");
            }
        }).withTitle("网红APP").withText("我正在使用网红APP，快来玩玩吧").withTargetUrl("http://www.baidu.com").withMedia(new UMImage(this,"http://mobile.umeng.com/images/pic/home/social/img-1.png")).share();
    }

    /**
     * Opens the status editor with type 3. Unlike the photo and party entries, it has no
     * verification check.
     */
    private void createVideoStatus() {
        Intent intent = new Intent(this, CreateStatusActivity.class);
        intent.putExtra(CreateStatusActivity.EXTRA_TYPE, 3);
        startActivity(intent);
    }

    /**
     * Uses the same self-profile and verification gate as createParty, and opens the status editor
     * with type 2.
     */
    private void createHongbaoPhoto() {
        GoddessDetail self = ((HCApplication) getApplication()).getSelfDetail();
        if (self!=null){
            if (self.getIsauth()){
                Intent intent = new Intent(this, CreateStatusActivity.class);
                intent.putExtra(CreateStatusActivity.EXTRA_TYPE, 2);
                startActivity(intent);
            }else {
                showMessageDialog(null,"发布照片需要先认证","去认证",new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startActivity(VerifyActivity.class);
                        finish();
                    }
                },"取消",null);
            }
        }

    }


    /**
     * Closes the menu and sends the inverse of the current blacklist flag. The flag is flipped
     * only in onRequestSuccess.
     */
    private void blacklist() {
        hideBottomPopupMenu();
        showProgressDialog();
        mHCRequester.blacklistGoddness(mGoddessDetail.getUserId(), !mGoddessDetail.getIsblack(), REQUEST_GODDNESS_BLACKLIST);
    }

    /**
     * The menu opens only once the main content is visible, which fillGoddnessDetailData sets, so
     * mGoddessDetail is loaded when the labels are read. On another user's page the blacklist and
     * attention entries are relabelled from the current flags on each open.
     */
    @Override
    public void showBottomPopupMenu() {
        if (mMainContentView.getVisibility() == View.VISIBLE) {
            // 非查看自己的主页，需要显示底部菜单
            if (!mIsSelfShow) {
                ((TextView) mBottomMenuView.findViewById(R.id.blacklist)).setText(mGoddessDetail.getIsblack() ? "取消拉黑" : "拉黑");
                ((TextView) mBottomMenuView.findViewById(R.id.cancel_attention)).setText(mGoddessDetail.getIsFocus() ? "取消关注" : "关注");
            }
            super.showBottomPopupMenu();
        }
    }

    /**
     * Closes the card first when the report comes from it. Both entry points report
     * mGoddessDetail's user.
     */
    private void report(View v) {
        if (v.getId() == R.id.card_report) {
            mCardPopupWindow.hide();
        }
        Intent reportIntent = new Intent(this, ReportActivity.class);
        reportIntent.putExtra(ReportActivity.EXTRA_USER_ID, mGoddessDetail.getUserId());
        startActivity(reportIntent);
    }

    /**
     * 刷新关注按钮状态
     */
    private void updateAttentionView(View view) {
        ((TextView) view).setText(mGoddessDetail.getIsFocus() ? "已关注" : "关注");
        // 大关注按钮状态处理
        if (view.getId() == R.id.attention) {
            // Only the large header button changes background and text colours; the card's
            // attention view changes only its label.
            view.setBackgroundResource(mGoddessDetail.getIsFocus() ? R.drawable.red_radius_btn_reverse_selector : R.drawable.red_radius_btn_bg_selector);
            ((TextView) view).setTextColor(getResources().getColorStateList(mGoddessDetail.getIsFocus() ? R.drawable.text_color_black_to_white_selector : R.drawable.text_color_white_selector));
        }
        // Either view is disabled while the target is blacklisted, so follow cannot be toggled
        // then.
        view.setEnabled(!mGoddessDetail.getIsblack());
    }

    /**
     * Built once on first use, with this activity as the click listener for the five platform
     * buttons, then reused.
     */
    private void showShareWindow() {
        if (mSharePopupWindow == null) {
            View contentView = View.inflate(this, R.layout.share, null);
            int[] ids = new int[]{R.id.share_pyq, R.id.share_qq, R.id.share_sina, R.id.share_wechat, R.id.share_qzone};
            for (int i = 0; i < ids.length; i++) {
                contentView.findViewById(ids[i]).setOnClickListener(this);
            }
            mSharePopupWindow = new BasicPopupWindow(this, contentView, mContentListView, Gravity.BOTTOM, 0, 0);
            mSharePopupWindow.setAnimationStyle(R.style.BottomMenuAnimation);
        }
        mSharePopupWindow.show();
    }

    /**
     * Built on the first tap of the small header from mGoddessCardDetail, so the card detail must
     * have arrived. Its texts are fixed at that point and are not rebuilt by later card refreshes;
     * only the attention view is synced on each show.
     */
    private void showCardWindow(View v) {
        if (mCardPopupWindow == null) {
            View contentView = View.inflate(this, R.layout.goddness_card, null);
            contentView.findViewById(R.id.card_reward).setOnClickListener(this);
            contentView.findViewById(R.id.card_chat).setOnClickListener(this);
            contentView.findViewById(R.id.card_meet).setOnClickListener(this);
            if (mIsSelfShow) {
                // Report is hidden on the own page and wired only for other users.
                contentView.findViewById(R.id.card_report).setVisibility(View.GONE);
            } else {
                contentView.findViewById(R.id.card_report).setVisibility(View.VISIBLE);
                contentView.findViewById(R.id.card_report).setOnClickListener(this);
            }
            ((SimpleDraweeView) contentView.findViewById(R.id.header)).setImageURI(mGoddessCardDetail.getHeader());
            contentView.findViewById(R.id.verify_icon).setVisibility(mGoddessCardDetail.getIsauth() ? View.VISIBLE : View.GONE);
            TextView nameTextView = ((TextView) contentView.findViewById(R.id.name));
            nameTextView.setText(mGoddessCardDetail.getName());
            int sexIcon = 0;
            switch (mGoddessCardDetail.getSex()) {
                case GoddessItem.SEX_MALE:
                    sexIcon = R.mipmap.small_godman;
                    break;
                case GoddessItem.SEX_FEMALE:
                    sexIcon = R.mipmap.small_goddness;
                    break;
            }
            nameTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, sexIcon, 0);
            String name = null;
            if (mGoddessCardDetail.getIsauth()) name = mGoddessCardDetail.getAuthinfoValue();
            else name = "未认证";
            ((TextView) contentView.findViewById(R.id.verify_name)).setText(TextUtils.isEmpty(name)?"无":name);
            ((TextView) contentView.findViewById(R.id.hongquan_count)).setText(String.valueOf(mGoddessCardDetail.getRedtickets()));
            ((TextView) contentView.findViewById(R.id.constellation)).setText(mGoddessCardDetail.getStarsign());
            ((TextView) contentView.findViewById(R.id.city)).setText(mGoddessCardDetail.getCity());
            ((TextView) contentView.findViewById(R.id.caree)).setText(mGoddessCardDetail.getProfession());
            ((TextView) contentView.findViewById(R.id.sign)).setText(mGoddessCardDetail.getSignature());
            ((TextView) contentView.findViewById(R.id.attention_count)).setText(String.valueOf(mGoddessCardDetail.getFocusnum()));
            ((TextView) contentView.findViewById(R.id.fans_count)).setText(String.valueOf(mGoddessCardDetail.getFannum()));
            View sinaView = contentView.findViewById(R.id.sina);
            sinaView.setVisibility(TextUtils.isEmpty(mGoddessCardDetail.getWeiboicon()) ? View.GONE : View.VISIBLE);
            sinaView.setOnClickListener(this);
            View taobaoView = contentView.findViewById(R.id.taobao);
            taobaoView.setVisibility(TextUtils.isEmpty(mGoddessCardDetail.getTaobaoicon()) ? View.GONE : View.VISIBLE);
            taobaoView.setOnClickListener(this);
            mCardAttentionView = (TextView) contentView.findViewById(R.id.card_attention);
            mCardAttentionView.setOnClickListener(this);
            // The card is centred over the tapped view with a 24 horizontal margin.
            mCardPopupWindow = new BasicPopupWindow(this, contentView, v, Gravity.CENTER, 0, 0);
            mCardPopupWindow.setAnimationStyle(android.R.style.Animation_Dialog);
            mCardPopupWindow.setHorizontalMargin(24);
        }
        updateAttentionView(mCardAttentionView);
        mCardPopupWindow.show();
    }

    /**
     * 充值
     */
    private void recharge() {
        // Also reached from the hongbao photo dialog, before any reward popup was built.
        if (mRewardPopupWindow != null) mRewardPopupWindow.hide();
        startActivity(RechargeActivity.class);
    }

    /**
     * 打赏女神
     */
    private void rewardGoddness() {
        // Empty input gets a prompt. Otherwise the text is converted and must be at least 100: for
        // example, 50 is rejected with a toast and the popup stays open, while 520 closes it and
        // sends the reward for the profile's user.
        if (mRewardMoneyText.getText().length() == 0) {
            ToastUtil.showShortToast(this, "请输入或选择打赏金额");
        } else {
            int moneyNum = SystemUtil.string2Int(mRewardMoneyText.getText().toString());
            if (moneyNum < 100) {
                ToastUtil.showShortToast(this, "打赏金额金额至少为100红券");
            } else {
                mRewardPopupWindow.hide();
                showProgressDialog();
                mHCRequester.rewardGoddness(false,mGoddessDetail.getUserId(),moneyNum,null,REQUEST_REWARD);
            }
        }
    }

    /**
     * 聊天
     */
    private void chat(View v) {
        // Closes the card first when the tap comes from it, then opens chat with the profile's
        // user.
        if (v.getId() == R.id.card_chat) {
            mCardPopupWindow.hide();
        }
        Intent chatIntent = new Intent(this,ChatActivity.class);
        chatIntent.putExtra(ChatActivity.EXTRA_TARGET_USER_ID,mGoddessDetail.getUserId());
        startActivity(chatIntent);
    }

    /**
     * 打赏
     */
    private void reward(View v) {
        // Closes the card if that is the source. Rewards are offered only to verified profiles.
        if (v.getId() == R.id.card_reward) {
            mCardPopupWindow.hide();
        }
        if (mGoddessDetail.getIsauth()){
            // Built lazily on first use. The header, name and icon come from mGoddessDetail at
            // that moment and are not rebuilt later.
            if (mRewardPopupWindow == null) {
                View contentView = View.inflate(this, R.layout.goddness_reward, null);
                contentView.findViewById(R.id.close_layout).setOnClickListener(this);
                contentView.findViewById(R.id.recharge).setOnClickListener(this);
                final View rewardView = contentView.findViewById(R.id.reward_ok);
                rewardView.setOnClickListener(this);
                ((SimpleDraweeView) contentView.findViewById(R.id.header)).setImageURI(mGoddessDetail.getHeader());
                contentView.findViewById(R.id.verify_icon).setVisibility(mGoddessDetail.getIsauth() ? View.VISIBLE : View.GONE);
                TextView nameTextView = ((TextView) contentView.findViewById(R.id.name));
                nameTextView.setText(mGoddessDetail.getName());
                int sexIcon = 0;
                switch (mGoddessDetail.getSex()) {
                    case GoddessItem.SEX_MALE:
                        sexIcon = R.mipmap.small_godman;
                        break;
                    case GoddessItem.SEX_FEMALE:
                        sexIcon = R.mipmap.small_goddness;
                        break;
                }
                mRewardMoneyText = (EditText) contentView.findViewById(R.id.money);
                nameTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, sexIcon, 0);
                int[] ids = new int[]{R.id.money_100, R.id.money_419, R.id.money_520,R.id.money_666, R.id.money_888,R.id.money_999};
                for (int i = 0; i < ids.length; i++) {
                    // Each preset button copies its label into the amount field and clicks
                    // reward_ok, so presets go through the same validation in rewardGoddness.
                    contentView.findViewById(ids[i]).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mRewardMoneyText.setText(((TextView) v).getText());
                            rewardView.performClick();
                        }
                    });
                }
                mRewardPopupWindow = new BasicPopupWindow(this, contentView, v, Gravity.CENTER, 0, 0);
                mRewardPopupWindow.setAnimationStyle(android.R.style.Animation_Dialog);
                mRewardPopupWindow.setHorizontalMargin(24);
            }
            // Cleared on every show so a previous amount is not reused.
            mRewardMoneyText.setText((CharSequence) null);
            mRewardPopupWindow.show();
        }else {
            ToastUtil.showShortToast(this,"对方尚未认证，不能进行打赏");
        }

    }

    /**
     * 约见
     */
    private void meet(View v) {
        // Closes the card if it is the source. Meetings can be created only with verified
        // profiles.
        if (v.getId() == R.id.card_meet) {
            mCardPopupWindow.hide();
        }
        if (mGoddessDetail.getIsauth()){
            Intent intent = new Intent(this,CreateMeetActivity.class);
            intent.putExtra(CreateMeetActivity.EXTRA_TARGET_ID,mGoddessDetail.getUserId());
            startActivity(intent);
        }else {
            ToastUtil.showShortToast(this,"对方尚未认证，不能进行约见");
        }
    }

    /**
     * 启动查看大图Activity
     */
    private void startImageDisplayActivity(List<String> dataList,int index){
        // Passes the album as an array with the tapped index; on the own page the viewer is also
        // allowed to delete.
        Intent intent = new Intent(this, ImageDispalyActivity.class);
        intent.putExtra(ImageDispalyActivity.EXTRA_IMAGE_LIST, dataList.toArray(new String[]{}));
        intent.putExtra(ImageDispalyActivity.EXTRA_IMAGE_INDEX, index);
        if (mIsSelfShow){
            intent.putExtra(ImageDispalyActivity.EXTRA_IMAGE_CAN_DEL,true);
            startActivity(intent);
        }else {
            startActivity(intent);
        }
    }

    @Override
    public void onRequestSuccess(int requestCode, int result, String data) {
        // A result of 1 counts as success; any other result is handled in the else branch below.
        if (result == 1) {
            switch (requestCode) {
                case REQUEST_GODDNESS_DETAIL:
                case REQUEST_GODDNESS_CARD_DETAIL:
                case REQUEST_REFRESH_GODDNESS_DETAIL:
                    // Detail and card-detail replies both parse into GoddessDetail. The user id is
                    // set from mTargetUserId because later requests read it from the object.
                    GoddessDetail detail = JsonUtil.parseObject(data, GoddessDetail.class);
                    if (detail != null) {
                        detail.setUserId(mTargetUserId);
                        if (requestCode == REQUEST_GODDNESS_DETAIL || requestCode == REQUEST_REFRESH_GODDNESS_DETAIL) {
                            mGoddessDetail = detail;
                            // On first load the progress dialog stays up until the status list
                            // reply dismisses it; a refresh dismisses it here without reloading
                            // the list.
                            if (requestCode == REQUEST_GODDNESS_DETAIL) {
                                // 首次进入界面刷新数据需要刷新动态列表
                                requestGoddnessStatusList(true);
                            } else {
                                dismissProgressDialog();
                            }
                            // Filling runs after the list request is sent, and reads the newly
                            // assigned object.
                            fillGoddnessDetailData();
                        } else {
                            mGoddessCardDetail = detail;
                        }
                    } else {
                        // A reply that does not parse, even for the card, goes down the detail
                        // failure path, which closes the page.
                        onRequestFailure(REQUEST_GODDNESS_DETAIL, null);
                    }
                    break;
                case REQUEST_GODDNESS_STATUS_LIST:
                case REQUEST_REFRESH_GODDNESS_STATUS_LIST:
                    dismissProgressDialog();
                    // Ends the load-more state before the items are applied, for both refreshes
                    // and next pages.
                    mContentListAdapter.stopLoadMore();
                    List<GoddessStatusItem> dataList = JsonUtil.parseObjectList(data, "dynamicdata", GoddessStatusItem.class);
                    fillStatusListData(dataList, requestCode == REQUEST_REFRESH_GODDNESS_STATUS_LIST);
                    break;
                case REQUEST_GODDNESS_ATTENTION:
                    // The follow flag is flipped locally rather than re-fetched. The card copy is
                    // then set from the new main value so both agree. Only the header button is
                    // redrawn here, since the card syncs its own view on its next show.
                    mGoddessDetail.setIsFocus(mGoddessDetail.getIsFocus() ? GoddessItem.NOT_ATTENTION : GoddessItem.ATTENTIONED);
                    mGoddessCardDetail.setIsFocus(mGoddessDetail.getIsFocus() ? GoddessItem.ATTENTIONED : GoddessItem.NOT_ATTENTION);
                    updateAttentionView(mAttentionButton);
                    ToastUtil.showShortToast(this, mGoddessDetail.getIsFocus() ? "关注成功" : "取消关注成功");
                    sendLocalBroadcast("com.priritra.hongchang.ACTION_ATTENTION_CHANGED");
                    break;
                case REQUEST_GODDNESS_BLACKLIST:
                    // Flips the blacklist flag through the values 2 and 1, then sets the card copy
                    // from the flipped main value. No view is redrawn here; the follow button's
                    // enabled state changes when updateAttentionView next runs.
                    mGoddessDetail.setIsblack(mGoddessDetail.getIsblack() ? 2 : 1);
                    mGoddessCardDetail.setIsblack(mGoddessDetail.getIsblack() ? 1 : 2);
                    ToastUtil.showShortToast(this, mGoddessDetail.getIsblack() ? "拉黑成功" : "取消拉黑成功");
                    sendLocalBroadcast("com.priritra.hongchang.ACTION_ATTENTION_CHANGED");
                    break;
                //打赏成功，刷新女神信息
                case REQUEST_REWARD:
                    // A profile reward refreshes detail and card so the counts update. The toast
                    // shows at once, while the dialog stays until the detail refresh replies.
                    requestGoddnessDetail(mViewType, mTargetUserId, true);
                    requestGoddnessCardDetail(mTargetUserId);
                    ToastUtil.showShortToast(this, "打赏成功");
                    break;
                case REQUEST_REWARD_STATUS:
                    dismissProgressDialog();
                    // A status reward dismisses its dialog and broadcasts the all-data action,
                    // which makes the receiver reload detail, card and status list.
                    sendLocalBroadcast("com.priritra.hongchang.ACTION_GODDESS_ALL_DATA_CHANGED");
                    ToastUtil.showShortToast(this, "打赏成功");
                    break;
                case REQUEST_BIG_HEADER:
                    ToastUtil.showShortToast(this,"个人背景图片设置成功");
                    sendLocalBroadcast("com.priritra.hongchang.ACTION_PROFILE_CHANGED");
                    // The uploaded URL becomes the background in memory and the header reloads it
                    // directly, without re-fetching the profile. The processed temp file is then
                    // deleted.
                    mGoddessDetail.setBackimage(mUploadedImageUrl);
                    HCDraweeView draweeView = (HCDraweeView) mListHeaderView.findViewById(R.id.big_header);
                    draweeView.loadFixedSizeImage(mUploadedImageUrl, (int) DensityUtil.getScreenSize(this)[0], DensityUtil.dip2px(this, 190));
                    dismissProgressDialog();
                    clearHandleImage();
                    break;
                case REQUEST_ADD_PHOTO:
                    // A new photo goes to the front of the album, which is created if missing.
                    // fillPhotoListData then rebinds the strip, and the add button hides once the
                    // album reaches 16.
                    if (mGoddessDetail.getAlbum() == null){
                        mGoddessDetail.setAlbum(new ArrayList<String>());
                    }
                    mGoddessDetail.getAlbum().add(0,mUploadedImageUrl);
                    fillPhotoListData();
                    dismissProgressDialog();
                    clearHandleImage();
                    ToastUtil.showShortToast(this,"个人相片增加成功");
                    break;
            }
        }else {
            // Non-success results with their own toasts are 10031 on either reward request and
            // 10025 on follow; every other result falls to onRequestFailure with a null error.
            if ((requestCode == REQUEST_REWARD||requestCode == REQUEST_REWARD_STATUS)&& result == 10031){
                dismissProgressDialog();
                ToastUtil.showShortToast(this, "红券余额不足");
            }else if (requestCode == REQUEST_GODDNESS_ATTENTION && result == 10025){
                dismissProgressDialog();
                ToastUtil.showShortToast(this, "你已被对方拉黑，无法进行关注");
            } else {
                onRequestFailure(requestCode, null);
            }

        }
    }

    @Override
    public void onRequestFailure(int requestCode, Throwable error) {
        // The dialog is dismissed first for every request code.
        dismissProgressDialog();
        switch (requestCode) {
            case REQUEST_GODDNESS_DETAIL:
            case REQUEST_GODDNESS_CARD_DETAIL:
            case REQUEST_REFRESH_GODDNESS_DETAIL:
                ToastUtil.showShortToast(this, "网红详情加载失败");
                // Detail and card detail are both required for this page, so failing either one
                // closes it.
                finish();
                break;
            case REQUEST_GODDNESS_STATUS_LIST:
                // Stops the load-more indicator so paging can be retried.
                mContentListAdapter.stopLoadMore();
                ToastUtil.showShortToast(this, "网红动态加载失败");
                break;
            case REQUEST_GODDNESS_BLACKLIST:
            case REQUEST_GODDNESS_ATTENTION:
                ToastUtil.showShortToast(this, "操作失败");
                break;
            case REQUEST_BIG_HEADER:
                ToastUtil.showShortToast(this,"个人背景图片更新失败");
                // The processed temp file is deleted on failure as well as on success.
                clearHandleImage();
                break;
            case REQUEST_ADD_PHOTO:
                ToastUtil.showShortToast(this,"个人相片增加失败");
                clearHandleImage();
                break;
            case REQUEST_REWARD://窗口的打赏
            case REQUEST_REWARD_STATUS://状态对话框的红包
                ToastUtil.showShortToast(this, "打赏失败");
                break;
        }
    }

    @Override
    public void onRefresh(BasicRecyclerView parentView) {

    }

    /**
     * Paging entry point. onRefresh is empty, so after the first load new items arrive only
     * through load more or a broadcast-driven reload.
     */
    @Override
    public void onLoadMore(BasicRecyclerView parentView) {
        requestGoddnessStatusList(false);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled picks are ignored. For both image codes the chosen uri goes to
        // ImageHandleTask, whose result arrives in mHandler.
        if (resultCode == RESULT_OK){
            switch (requestCode){
                case REQUEST_BIG_HEADER:
                case REQUEST_ADD_PHOTO:
                    Uri uri = data.getData();
                    // 用户有选择的图片才调用裁剪代码
                    if (uri != null) {
                        showProgressDialog();
                        new ImageHandleTask(this, mHandler).execute(uri);
                    }
                    break;

            }
        }
    }

    @Override
    public void onSuccess(PutObjectRequest putObjectRequest, PutObjectResult putObjectResult) {
        // The object key of the finished upload is turned into a URL and stored for
        // onRequestSuccess. The URL is then saved on the server with the request code that matches
        // the recorded operation.
        mUploadedImageUrl = HCImageUtil.assembleAliyunFilePath(putObjectRequest.getObjectKey());
        switch (mCurrentImageOperateType){
            case IMAGE_TYPE_ADD_PHOTO:
                mHCRequester.goddessImageOperate(mCurrentImageOperateType,mUploadedImageUrl,REQUEST_ADD_PHOTO);
                break;
            case IMAGE_TYPE_BIG_HEADER:
                mHCRequester.goddessImageOperate(mCurrentImageOperateType,mUploadedImageUrl,REQUEST_BIG_HEADER);
                break;
        }

    }

    @Override
    public void onFailure(PutObjectRequest putObjectRequest, ClientException clientException, ServiceException serviceException) {
        dismissProgressDialog();
        // The toast is posted through runOnUiThread so it appears on the main thread whichever
        // thread delivers the upload callback.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ToastUtil.showShortToast(GoddessDetailActivity.this,"图片上传失败");
            }
        });
    }

    /**
     * Deletes the processed temp file if a path was recorded; the path field itself is left
     * unchanged.
     */
    private void clearHandleImage(){
        if (!TextUtils.isEmpty(mHandledImagePath)){
            new File(mHandledImagePath).delete();
        }
    }
}
