/*
 * Shows one status post or party post in full and carries out everything a user can do with it:
 * comment, reply, like, dislike, favorite, pin, delete, report, share, reward, book a party seat,
 * grab a seat, and confirm participants. onCreate reads the passed GoddessStatusItem, builds the
 * comment list and its header views, then asks the server for the detail. Every server call goes
 * through one HCRequester with a request code, and onRequestSuccess and onRequestFailure switch on
 * that code to update the screen. mStatusDetail holds the loaded detail. Some actions flip one of
 * its fields locally and redraw the menu, while others send a refresh request whose reply is
 * merged into it and redrawn. Publish type 4 marks a party and gets an extra header and different
 * endpoints; every other type is handled as a normal post. When the activity finishes, it hands
 * the current detail back to its caller.
 */
package com.priritra.hongchang.hongchang;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calvano.lib.ui.BasicPopupWindow;
import com.calvano.lib.ui.BasicRecyclerView;
import com.calvano.lib.ui.BasicRecyclerViewAdapter;
import com.calvano.lib.ui.BasicRecyclerViewHolder;
import com.calvano.lib.ui.FlowLinearLayout;
import com.calvano.lib.util.DateTimeUtil;
import com.calvano.lib.util.DensityUtil;
import com.calvano.lib.util.JsonUtil;
import com.calvano.lib.util.ToastUtil;
import com.facebook.drawee.view.SimpleDraweeView;
import com.priritra.hongchang.BaseActivity;
import com.priritra.hongchang.BaseRecyclerViewAdapter;
import com.priritra.hongchang.HCApplication;
import com.priritra.hongchang.R;
import com.priritra.hongchang.common.HCDraweeView;
import com.priritra.hongchang.common.ImageDispalyActivity;
import com.priritra.hongchang.common.RechargeActivity;
import com.priritra.hongchang.common.ReportActivity;
import com.priritra.hongchang.common.VideoDispalyActivity;
import com.priritra.hongchang.entity.GoddessDetail;
import com.priritra.hongchang.entity.GoddessItem;
import com.priritra.hongchang.entity.GoddessStatusDetail;
import com.priritra.hongchang.entity.GoddessStatusItem;
import com.priritra.hongchang.net.HCRequester;
import com.priritra.hongchang.util.HCImageUtil;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;

import java.util.ArrayList;
import java.util.List;

/**
 * 女神动态详情
 */

public class GoddnessStatusDetailActivity extends BaseActivity
        implements View.OnClickListener, BasicRecyclerView.LoadDataListener {

    /**
     * Request codes are passed with every HCRequester call and come back unchanged to
     * onRequestSuccess and onRequestFailure, which pick the handler with a switch on them. Each
     * value must stay distinct, or two replies would be handled by the same case.
     */
    private static final int REQUEST_STATUS_DETAIL = 1;
    private static final int REQUEST_STATUS_COMMENT_LIST = 2;
    private static final int REQUEST_STATUS_COMMENT = 3;
    private static final int REQUEST_STATUS_FAVORITE = 4;
    private static final int REQUEST_STATUS_PARTY_DETAIL = 5;
    private static final int REQUEST_STAMP_STATUS = 6;
    private static final int REQUEST_PRAISE_STATUS = 7;
    /**
     * Refreshes use their own codes, apart from the first load. A failed first load closes the
     * screen, while a failed refresh only stops the pull indicator and shows a toast.
     */
    private static final int REQUEST_REFRESH_STATUS_DETAIL = 8;
    private static final int REQUEST_REFRESH_STATUS_PARTY_DETAIL = 9;
    private static final int REQUEST_CANCEL_PARTY = 10;
    private static final int REQUEST_REWARD_STATUS = 11;
    private static final int REQUEST_CREATE_APPOINT_ORDER = 12;
    private static final int REQUEST_APPOINT_PARTY = 13;
    private static final int REQUEST_GET_JOIN_ITEM_LIST = 14;
    private static final int REQUEST_CONFIRM_PARTY_JOIN_ITEM = 15;
    private static final int REQUEST_DELETE_STATUS = 16;
    private static final int REQUEST_TOP_STATUS = 17;


    /**
     * Result key under which finish returns the current GoddessStatusDetail, so the opening screen
     * can update its row.
     */
    public static final String EXTRA_RETURN_DATA = "EXTRA_RETURN_DATA";
    /**
     * Intent key for the GoddessStatusItem to show. The caller must set it; without it onCreate
     * finishes at once.
     */
    public static final String EXTRA_STATUS_ITEM = "EXTRA_STATUS_ITEM";

    /**
     * Item passed in by the caller. Its publish type and id decide which detail endpoint the first
     * load, pull refresh and comment refresh use. Its comment count and award flag are also
     * updated here after a comment or reward.
     */
    private GoddessStatusItem mStatusItem;
    /**
     * Null until the first detail reply succeeds. Click handlers read it freely, which relies on
     * the menu and content staying hidden until that reply has been processed.
     */
    private GoddessStatusDetail mStatusDetail;
    private HCRequester mHCRequester;

    private EditText mCommentText;
    private BaseRecyclerViewAdapter<GoddessStatusDetail.StatusCommentItem> mContentListAdapter;
    private BasicRecyclerView mContentListView;
    /**
     * Comment picked as the reply target. When it is non-null, submitComment sends a reply to it;
     * null means a new comment on the post itself.
     */
    private GoddessStatusDetail.StatusCommentItem mClickCommentItem;
    /**
     * Only one of mFavoriteView and mTopStatusView is set, depending on which menu layout initMenu
     * inflated. updateMenu skips whichever one is null.
     */
    private TextView mFavoriteView;
    private TextView mTopStatusView;
    /**
     * Stays null unless the post is a party (publish type 4). Only the party paths of
     * fillDetailData and fillPartyJoinItemListData touch it.
     */
    private View mPartyHeaderView;
    private View mNormalHeaderView;
    /**
     * True when the post's author id matches the signed-in user's id. It is set on the first
     * detail reply and switches the menu, the party grid items and photo unlocking between owner
     * and viewer behaviour.
     */
    private boolean mIsSelfStatus;
    /**
     * Participant list inside the participator window. It stays null until that window is first
     * built, so every reader checks for null before using its adapter.
     */
    private BasicRecyclerView mJoinItemListView;
    /**
     * Seat the viewer chose to grab from another booker, or null for a plain new booking. It
     * decides the notice and button text of the booking window.
     */
    private GoddessStatusDetail.PartyJoinItem mClickPartyJoinItem;
    private BasicPopupWindow mAppointWindow;
    /**
     * User ids ticked in the participator window. Rows read and write it while binding, and
     * confirmJoinItem sends it. It is emptied each time the window opens fresh.
     */
    private List<String> mSelectedJoinItemList;
    /**
     * Decrypted id of the signed-in user. checkIsMe compares every author, commenter and reply
     * target against it.
     */
    private String mSelfUserId;
    private BasicPopupWindow mSharePopupWindow;
    /**
     * Rebuilt lazily by showParticipatorWindow. Each successful refresh sets it back to null, so
     * the next opening builds a new window and list.
     */
    private BasicPopupWindow mParticipatorWindow;

    /**
     * Closes immediately when no item was passed. Otherwise it builds the views before creating
     * the requester, so the comment adapter and headers exist before any reply can arrive. It then
     * shows the progress dialog and starts the first detail request; that dialog is dismissed by
     * either callback.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mStatusItem = (GoddessStatusItem) getIntent().getSerializableExtra(EXTRA_STATUS_ITEM);
        if (mStatusItem != null) {
            // Read before any reply arrives, because the detail handler and the comment rows
            // compare ids against it through checkIsMe.
            mSelfUserId = getSelfDecryptAppId();
            // 初始化界面
            initViews();
            mHCRequester = new HCRequester(this, this);
            // 请求动态详情
            showProgressDialog();
            requestStatusDetail();
        } else { finish(); }
    }

    /**
     * Chooses the endpoint and the screen title from the publish type of the passed item. Type 4
     * loads a party detail and every other type loads a normal status detail. Both replies are
     * handled by the same success case.
     */
    private void requestStatusDetail() {
        switch (mStatusItem.getPublishtype()) {
            case 4:
                setTitle("聚会详情");
                mHCRequester.requestPartyDetail(mStatusItem.getDynamicid(), REQUEST_STATUS_PARTY_DETAIL);
                break;
            default:
                setTitle("动态详情");
                mHCRequester.requestStatusDetail(mStatusItem.getDynamicid(), REQUEST_STATUS_DETAIL);
                break;
        }
    }

    /**
     * Called once, after the first detail reply, because the layout choice depends on
     * mIsSelfStatus and updateMenu reads mStatusDetail. The owner gets pin and delete; other users
     * get report and favorite. Every item click goes to onClick, and the popup opens from the
     * toolbar's right action.
     */
    private void initMenu() {
        mToolbar.setRightActionView(R.drawable.navigate_menu_selector, this);
        // Both menu layouts must contain a cancel view, because its listener is attached
        // unconditionally below.
        View menuView = View.inflate(this, mIsSelfStatus?
                R.layout.menu_goddess_self_status_detail : R.layout.menu_goddess_status_detail, null);
        if (mIsSelfStatus) {
            mTopStatusView = (TextView) menuView.findViewById(R.id.top_status);
            mTopStatusView.setOnClickListener(this);
            menuView.findViewById(R.id.delete_status).setOnClickListener(this);
        } else {
            menuView.findViewById(R.id.report_status).setOnClickListener(this);
            mFavoriteView = (TextView) menuView.findViewById(R.id.favorite);
            mFavoriteView.setOnClickListener(this);
            ((TextView) menuView.findViewById(R.id.report_status)).setText(
                    mStatusItem.getPublishtype() == 4?
                            "举报这个聚会" : "举报这条动态");
        }
        // The bottom popup is anchored to the comment submit button's view, so the submit view
        // must exist in the content layout before this runs.
        menuView.findViewById(R.id.cancel).setOnClickListener(this);
        // 创建底部对话框
        createBottomPopupMenu(menuView, findViewById(R.id.submit_comment));
        // 更新菜单状态
        updateMenu();
    }

    /**
     * Builds the comment list adapter and its headers once. Detail data is filled in later by
     * fillDetailData. The normal header is added first and the party header second, so party seats
     * appear below the post body.
     */
    private void initViews() {

        mContentListView = (BasicRecyclerView) findViewById(R.id.content_list);
        mContentListAdapter =
                new BaseRecyclerViewAdapter<GoddessStatusDetail.StatusCommentItem>(
                        this, mContentListView, R.layout.goddness_status_comment_item) {
                    // Binds one comment row. It shows "我" in place of the name for the signed-in
                    // user, shows replies as "from 回复 to: text", opens the commenter's profile
                    // from the avatar, and makes the row the reply target when tapped.
                    @Override
                    public void onViewBindData(BasicRecyclerViewHolder holder, final GoddessStatusDetail.StatusCommentItem data, int position) {
                        // The row keeps its comment as a tag, so the view alone identifies which
                        // comment it shows.
                        holder.itemView.setTag(data);
                        holder.setText(R.id.time, data.getPublishtime());
                        holder.setFrescoImage(R.id.header, data.getCommentheaderurl());
                        holder.getView(R.id.header).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                GoddessDetailActivity.start(GoddnessStatusDetailActivity.this,
                                        data.getCommentuserid());
                            }
                        });
                        // 隐藏标签
                        holder.setVisible(R.id.verify_icon, false);
                        // 显示性别图标
                        int sexIcon = 0;
                        // Sex values other than male and female leave the icon id at 0, which
                        // clears the end drawable instead of keeping a recycled row's icon.
                        switch (data.getCommentusersex()) {
                            case GoddessItem.SEX_MALE:
                                sexIcon = R.mipmap.small_godman; break;
                            case GoddessItem.SEX_FEMALE:
                                sexIcon = R.mipmap.small_goddness; break;
                        }
                        TextView nameView = (TextView) holder.getView(R.id.name);
                        nameView.setCompoundDrawablesWithIntrinsicBounds(0, 0, sexIcon, 0);
                        // Both sides are resolved before the switch because a reply row shows both
                        // names. For example, when the signed-in user replies to Li, the row shows
                        // "我 回复 Li: text".
                        String commentFrom = checkIsMe(data.getCommentuserid())? "我" : data.getCommentusername();
                        String commentTo = checkIsMe(data.getReplytouserid())? "我" : data.getReplytousername();
                        nameView.setText(commentFrom);
                        // Type 1 is a plain comment and shows only its text. Type 2 is a reply and
                        // is prefixed with both names. Any other type leaves the content view
                        // untouched.
                        switch (data.getCommenttype()) {
                            case 1 :
                                holder.setText(R.id.content, data.getContent());
                                break;
                            case 2 :
                                StringBuilder builder = new StringBuilder();
                                builder.append(commentFrom).append(" 回复 ").append(commentTo).append(": ").append(data.getContent());
                                holder.setText(R.id.content, builder);
                                break;
                        }
                        // 点击评论时改为回复该评论
                        holder.itemView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Tapping a row only picks the reply target and changes the hint.
                                // Nothing is sent until submitComment runs.
                                mClickCommentItem = data;
                                mCommentText.setHint("回复 " + data.getCommentusername());
                            }
                        });
                    }
                };
        mCommentText = (EditText) findViewById(R.id.comment);
        // 普通信息头部
        mNormalHeaderView = View.inflate(this, R.layout.goddness_status_detail_header, null);
        mContentListAdapter.addHeaderView(mNormalHeaderView);
        // Only party posts get the second header. The rest of the code treats a null
        // mPartyHeaderView as "not a party".
        if (mStatusItem.getPublishtype() == 4) {
            // 聚会头部
            mPartyHeaderView = View.inflate(this, R.layout.goddness_party_join_header, null);
            mContentListAdapter.addHeaderView(mPartyHeaderView);
        }
        // Pull refresh calls onRefresh, which reloads the whole detail. Load more calls
        // onLoadMore, which pages comments after the last one shown.
        mContentListAdapter.setCanRefresh(true);
        mContentListAdapter.setCanLoadMore(true);
        mContentListAdapter.addLoadDataListener(this);
        // 点击头部时改为评论动态
        mNormalHeaderView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the post body clears the reply target, so the next comment is sent to
                // the post itself.
                mClickCommentItem = null;
                mCommentText.setHint("输入评论内容...");
            }
        });
        // 设置适配器
        mContentListView.setAdapter(mContentListAdapter);

    }

    /**
     * Redraws the menu labels from mStatusDetail after the first load, a refresh, or a locally
     * flipped favorite or pin flag. Each view is null-checked because only one menu layout was
     * inflated.
     */
    private void updateMenu() {

        // 收藏动态
        if (mFavoriteView != null) {
            mFavoriteView.setText(mStatusDetail.getIscollect()? "取消收藏" : "收藏");
        }
        // 置顶动态
        if (mTopStatusView != null) {
            GoddessDetail selfDetail = ((HCApplication)getApplication()).getSelfDetail();
            // The pin option appears only when the signed-in user's own detail is present and
            // marked as authenticated. Otherwise it is hidden, even on the user's own posts.
            if (selfDetail != null && selfDetail.getIsauth()) {
                mTopStatusView.setVisibility(View.VISIBLE);
                // An istop value of 1 means pinned. The pin success handler flips it between 1 and
                // 2.
                mTopStatusView.setText(mStatusDetail.getIstop() == 1? "取消置顶" : "置顶");
            } else {
                mTopStatusView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Fills the photo strip in the post header from the party images (party is true) or the post
     * images. Child views already in the FlowLinearLayout are reused and shown again, missing ones
     * are inflated, and surplus ones are hidden. An empty or null list hides the whole photo and
     * video block.
     */
    private void fillPhotoListData(boolean party) {
        // 照片列表
        List<String> photoList;
        if (party) {
            photoList = mStatusDetail.getPartimageurl();
        } else {
            photoList = mStatusDetail.getContentimg();
        }
        // 取得控件
        final View parentView = mNormalHeaderView.findViewById(R.id.photo_video_layout);
        // 设置数据
        if (photoList != null && photoList.size() > 0) {
            parentView.setVisibility(View.VISIBLE);
            // 显示图片大小
            int maxImageWidth = DensityUtil.dip2px(this, 150);
            int maxImageHeight = maxImageWidth;
            // 添加图片列表
            FlowLinearLayout photoListView = (FlowLinearLayout) parentView.findViewById(R.id.photo_list_layout);
            photoListView.setVisibility(View.VISIBLE);
            // 动态填充图片列表
            int spacing = DensityUtil.dip2px(this, 11);
            photoListView.setItemSpacing(spacing, spacing);
            // The loop runs to the larger of the existing child count and the photo count. For
            // example, with 5 children and 2 photos, children 0 and 1 are filled and children 2 to
            // 4 are set to GONE. With 0 children and 3 photos, three are inflated.
            int max = Math.max(photoListView.getChildCount(), photoList.size());
            // Type 2 photos are paid: they are blurred until the post shows as awarded. The value
            // is captured in each click handler, so it only changes when this method runs again.
            boolean needBlur = mStatusDetail.getPublishtype() == 2
                    && !mStatusDetail.getIsaward();
            for (int i = 0; i < max; i++) {
                // 查找视图
                View childView = photoListView.getChildAt(i);
                // 分析是否需要显示
                if (i < photoList.size()) {
                    // 动态添加视图
                    if (childView == null) {
                        childView = View.inflate(this, R.layout.goddess_photo_item, null);
                        photoListView.addView(childView);
                    } else {
                        childView.setVisibility(View.VISIBLE);
                    }
                    // The index is copied to a final local so the click handler opens the viewer
                    // at the photo that was tapped.
                    final int index = i;
                    childView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Types 1 and 4 always open the viewer. Type 2 opens the reward dialog
                            // for a viewer who still sees blurred photos, while the author always
                            // gets the viewer. Type 3 has no branch here, so a tap does nothing.
                            switch (mStatusDetail.getPublishtype()) {
                                case 1 :
                                case 4 :
                                    startImageDisplayActivity(photoList, index);
                                    break;
                                case 2 :
                                    // The author can view their own paid photos even when needBlur
                                    // is true.
                                    if (!mIsSelfStatus && needBlur) {
                                        showHongbaoPhotoDialog();
                                    } else {
                                        startImageDisplayActivity(photoList, index);
                                    }
                                    break;
                            }
                        }
                    });
                    // 填充数据
                    HCDraweeView imageView = (HCDraweeView) childView.findViewById(R.id.image);
                    String url = photoList.get(i);
                    // A single photo keeps its own aspect ratio inside a 150dp by 150dp bound.
                    // Several photos are drawn as fixed 70dp squares.
                    if (photoList.size() == 1) {
                        imageView.loadNonFixedSizeImage(url, maxImageWidth, maxImageHeight, needBlur);
                    } else {
                        // 第一幅图片为正方形
                        int width = DensityUtil.dip2px(this, 70);
                        // Only the first child's layout params are forced to 70dp here. The other
                        // children keep their inflated size while the image is loaded at 70dp.
                        if (i == 0) {
                            ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
                            layoutParams.width = width;
                            layoutParams.height = layoutParams.width;
                            imageView.setLayoutParams(layoutParams);
                        }
                        imageView.loadFixedSizeImage(url, width, width, needBlur);
                    }
                } else {
                    // A child that has no photo at this index is hidden rather than removed, so a
                    // later call can reuse it.
                    childView.setVisibility(View.GONE);
                }
            }
            photoListView.setVisibility(View.VISIBLE);
        } else {
            parentView.setVisibility(View.GONE);
        }
    }

    /**
     * Rebuilds the party seat grid from the booked users. At most one extra tile is appended: a
     * cancel tile for the owner or a join tile for another user. The column count and gaps are
     * computed from the screen width so that the 50dp tiles spread evenly.
     */
    private void fillPartyJoinItemListData() {
        // 设置聚会人员列表数据
        List<GoddessStatusDetail.PartyJoinItem> dataList = new ArrayList<>();
        if (mStatusDetail.getPartorderusers() != null) {
            dataList.addAll(mStatusDetail.getPartorderusers());
        }
        // A party status of 1 means open. Only an open party offers the cancel or join tile and
        // makes seat tiles clickable.
        boolean partyOpen = mStatusDetail.getPartystatus() == 1;
        boolean needCancelItem = mIsSelfStatus && partyOpen;
        // needCancelItem requires the owner and needAddItem requires a non-owner, so both are
        // never true together. The extra tile therefore always takes index dataList.size().
        boolean needAddItem = !mIsSelfStatus && !mStatusDetail.getIsjoin() && partyOpen
                && mStatusDetail.getPartyoverplus() > 0;
        // 计算子视图宽度
        int childWidth = DensityUtil.dip2px(this, 50);
        // 取得容器
        GridLayout listView = (GridLayout) mPartyHeaderView.findViewById(R.id.join_person_layout);
        // 参数
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) listView.getLayoutParams();
        // The available width is the screen width minus the grid's own margins and padding.
        int parentWidth = (int) (DensityUtil.getScreenSize(this)[0] - params.leftMargin - params.rightMargin
                - listView.getPaddingLeft() - listView.getPaddingRight());
        int vMargin = DensityUtil.dip2px(this, 15);
        // One tile plus one 15dp gap sets the column pitch. Worked in pixels at 1 px per dp: a
        // width of 330 gives 330 / 65 = 5 columns with a remainder of 5.
        int column = parentWidth / (childWidth + vMargin);
        int hRemainder = parentWidth % (childWidth + vMargin);
        // With a remainder, the leftover space is spread over the gaps between columns. In the
        // example above, (330 - 5*50) / 4 = 20px. A remainder of 0 (for example a width of 325)
        // keeps the 15px gap.
        int hMargin = hRemainder == 0? vMargin : (parentWidth - column * childWidth) / (column - 1);
        int totalItemCount = dataList.size() + (needAddItem? 1 : 0)
                + (needCancelItem? 1 : 0);
        listView.setColumnCount(column);
        // Items from this index on sit in a partial last row and get no bottom margin. For
        // example, 7 items in 5 columns give 7 - 2 = 5, so items 5 and 6 have no bottom margin.
        int lastRowStartIndex = totalItemCount - (totalItemCount % column);
        // The grid is cleared and rebuilt on every call, unlike the photo and praise lists, which
        // reuse their children.
        listView.removeAllViews();
        // 填充列表
        int i = 0;
        // i is declared outside the loop so that, after it ends, it equals the seat count and
        // gives the position of the appended cancel or join tile.
        for (; i < dataList.size(); i ++) {
            // 数据
            GoddessStatusDetail.PartyJoinItem data = mStatusDetail.getPartorderusers().get(i);
            // 添加视图
            View baseView = View.inflate(this, R.layout.status_party_join_item, null);
            listView.addView(baseView);
            baseView.setTag(data);
            // 填充视图数据
            boolean confirm = data.getIsconfirm();
            // Seat tiles carry their PartyJoinItem as a tag and go to onClick only while the party
            // is open; otherwise the click listener is cleared.
            baseView.setOnClickListener(mStatusDetail.getPartystatus() == 1? this : null);
            HCDraweeView imageView = (HCDraweeView) baseView.findViewById(R.id.image);
            TextView confirmView = (TextView) baseView.findViewById(R.id.confirm);
            imageView.loadFixedSizeImage(data.getHeaderurl(), childWidth, childWidth);
            confirmView.setText(confirm? "已确定" : "待确定");
            confirmView.setBackgroundResource(confirm?
                    R.drawable.party_join_confirm_bg : R.drawable.party_join_not_confirm_bg);
            GridLayout.LayoutParams childParams = (GridLayout.LayoutParams) baseView.getLayoutParams();
            if (childParams == null) {
                childParams = new GridLayout.LayoutParams();
                baseView.setLayoutParams(childParams);
            }
            // The first column has no left margin and every later column gets the computed gap.
            // The last row gets no bottom margin.
            childParams.leftMargin = i % column == 0? 0 : hMargin;
            childParams.bottomMargin = i >= lastRowStartIndex? 0 : vMargin;
        }
        // 取消item
        if (needCancelItem) {
            // This tile is shown only to the owner of an open party, and its click goes to
            // cancelParty through onClick.
            View cancelView = View.inflate(this, R.layout.status_party_cancel_item, null);
            cancelView.setOnClickListener(this);
            GridLayout.LayoutParams childParams = (GridLayout.LayoutParams) cancelView.getLayoutParams();
            if (childParams == null) {
                childParams = new GridLayout.LayoutParams();
                childParams.height = DensityUtil.dip2px(this, 50);
                childParams.width = childParams.height;
            }
            // Margins use the same rules as the seat tiles, with i standing for the position just
            // after the last seat.
            childParams.leftMargin = i % column == 0? 0 : hMargin;
            childParams.bottomMargin = i >= lastRowStartIndex? 0 : vMargin;
            listView.addView(cancelView, childParams);
        }
        // 加入item
        if (needAddItem) {
            // This tile is shown only to a viewer who has not joined an open party that still has
            // seats left. Its click starts a new booking with a null seat.
            View addView = View.inflate(this, R.layout.status_party_add_join_item, null);
            addView.setOnClickListener(this);
            GridLayout.LayoutParams childParams = (GridLayout.LayoutParams) addView.getLayoutParams();
            if (childParams == null) {
                childParams = new GridLayout.LayoutParams();
                childParams.height = DensityUtil.dip2px(this, 50);
                childParams.width = childParams.height;
            }
            childParams.leftMargin = i % column == 0? 0 : hMargin;
            childParams.bottomMargin = i >= lastRowStartIndex? 0 : vMargin;
            listView.addView(addView, childParams);
        }
    }

    /**
     * Opens the full-screen image viewer with the whole list as an array and the tapped position
     * as the start index.
     */
    private void startImageDisplayActivity(List<String> dataList, int index) {
        Intent intent = new Intent(this, ImageDispalyActivity.class);
        intent.putExtra(ImageDispalyActivity.EXTRA_IMAGE_LIST, dataList.toArray(new String[0]));
        intent.putExtra(ImageDispalyActivity.EXTRA_IMAGE_INDEX, index);
        startActivity(intent);
    }

    /**
     * Opens the video player for the post's video URL. It is reached from the play overlay of type
     * 3 posts.
     */
    private void startVideoDisplayActivity(String videoUrl) {
        Intent intent = new Intent(this, VideoDispalyActivity.class);
        intent.putExtra(VideoDispalyActivity.EXTRA_VIDEO_URL, videoUrl);
        startActivity(intent);
    }

    /**
     * Draws the post header, the type-specific parts and the first page of comments from
     * mStatusDetail. refresh is true when the data came from a merge rather than the first load;
     * it then skips rebuilding the photos of types 1 and 4, while type 2 photos are always
     * rebuilt. The comment list is always replaced with the detail's comments, so a refresh drops
     * pages loaded earlier.
     */
    private void fillDetailData(boolean refresh) {
        // 显示内容
        findViewById(R.id.content_layout).setVisibility(View.VISIBLE);
        // 填充公共头部数据
        ((SimpleDraweeView) mNormalHeaderView.findViewById(R.id.goddess_header))
                .setImageURI(mStatusDetail.getHeaderurl());
        // 认证图标
        mNormalHeaderView.findViewById(R.id.verify_icon).setVisibility(mStatusDetail.getIsauth()?
                View.VISIBLE : View.GONE);
        // 昵称
        ((TextView) mNormalHeaderView.findViewById(R.id.name)).setText(mStatusDetail.getUsername());
        // 动态内容
        ((TextView) mNormalHeaderView.findViewById(R.id.status_content)).setText(mStatusDetail.getContent());
        // 填充位置
        View locationLayout = mNormalHeaderView.findViewById(R.id.location_layout);
        TextView locationView = (TextView) locationLayout.findViewById(R.id.location);
        // String.valueOf turns a null city into "null", but the view is hidden in that case.
        locationView.setVisibility(TextUtils.isEmpty(mStatusDetail.getCity())? View.GONE : View.VISIBLE);
        locationView.setText(String.valueOf(mStatusDetail.getCity()));
        // 聚会时间
        int publishType = mStatusDetail.getPublishtype();
        // The location row is hidden only for a normal post without a city. A party keeps it,
        // because it also holds the party time and the payment label.
        locationLayout.setVisibility(TextUtils.isEmpty(mStatusDetail.getCity())
                && publishType != 4? View.GONE : View.VISIBLE);
        TextView partyTimeView = (TextView) locationLayout.findViewById(R.id.party_time);
        // The party time shows only for parties whose time is non-zero, although its text is set
        // in every case.
        partyTimeView.setVisibility(mStatusDetail.getPartytime() != 0
                && publishType == 4? View.VISIBLE : View.GONE);
        partyTimeView.setText(DateTimeUtil.formatDateTime(mStatusDetail.getPartytime()));
        switch (publishType) {
            case 1 :
            case 2 :
            case 3 :
                // Types 1, 2 and 3 share the count row and the praise list. Only the media part
                // differs between them.
                if (publishType == 1) {
                    if (!refresh) {
                        fillPhotoListData(false);
                    }
                } else if (publishType == 2) {
                    // 填充被赏数量
                    TextView rewardCountView = (TextView) mNormalHeaderView.findViewById(R.id.reward_count);
                    // The reward count opens the reward list through onClick. The second line
                    // shows how many people paid and the total, for example "3人看了照片，共收入30红券".
                    rewardCountView.setOnClickListener(this);
                    rewardCountView.setVisibility(View.VISIBLE);
                    rewardCountView.setText(String.valueOf(mStatusDetail.getAwardamount()));
                    // 填充赏金信息
                    TextView rewardView = (TextView) mNormalHeaderView.findViewById(R.id.reward_detail);
                    rewardView.setVisibility(View.VISIBLE);
                    rewardView.setText(
                            mStatusDetail.getAwardusercount() + "人看了照片，共收入" + mStatusDetail.getAwardamount() + "红券");
                    // The type 2 photos are rebuilt even on refresh, so blur and the tap behaviour
                    // follow the detail again after a reward.
                    fillPhotoListData(false);
                } else if (publishType == 3) {
                    // 填充视频数据
                    final View parentView = mNormalHeaderView.findViewById(R.id.photo_video_layout);
                    // A video post uses the same media block with a thumbnail bounded to 150dp and
                    // a play overlay that opens the player.
                    parentView.setVisibility(View.VISIBLE);
                    // 显示图片大小
                    int maxImageWidth = DensityUtil.dip2px(this, 150);
                    int maxImageHeight = maxImageWidth;
                    // 视频缩略图
                    HCImageUtil.realAspectRatioImage((SimpleDraweeView) parentView.findViewById(R.id.thumbnail),
                            mStatusDetail.getVideoimgurl(), maxImageWidth, maxImageHeight);
                    // 播放按钮
                    parentView.findViewById(R.id.video_layout).setVisibility(View.VISIBLE);
                }
                // 填充点赞、点踩等
                updateCountLayout(mNormalHeaderView.findViewById(R.id.count_layout));
                // 填充喜欢和贡献用户列表
                fillPraiseListData();
                break;
            case 4 :
                // 填充聚会位置
                locationView.setVisibility(TextUtils.isEmpty(mStatusDetail.getPartycity())? View.GONE : View.VISIBLE);
                // A party shows its own city in place of the author's city.
                locationView.setText(String.valueOf(mStatusDetail.getPartycity()));
                // 支付方式
                String partyPayType = null;
                TextView payTypeView = (TextView) locationLayout.findViewById(R.id.party_pay_type);
                payTypeView.setVisibility(View.VISIBLE);
                // Statuses 1 and 2 show the seat grid and the booking summary. Statuses 3
                // (cancelled) and 4 (ended) hide them, grey out the status label and turn off pull
                // refresh. Any other status leaves the label text null.
                switch (mStatusDetail.getPartystatus()) {
                    case 1:
                    case 2:
                        // For statuses 1 and 2, partype 2 shows "求请客" and every other value shows
                        // "我埋单".
                        mPartyHeaderView.findViewById(R.id.join_person_layout).setVisibility(View.VISIBLE);
                        mPartyHeaderView.findViewById(R.id.appointment_detail).setVisibility(View.VISIBLE);
                        // 设置支付方式文本
                        partyPayType = mStatusDetail.getPartype() == 2
                                ? "求请客" : "我埋单";
                        // 显示头部
                        mPartyHeaderView.setVisibility(View.VISIBLE);
                        // 聚会详情
                        String text = "总名额" + mStatusDetail.getPartynum() + "名，预约"
                                + mStatusDetail.getPartyhavepay() + "名，剩下"
                                + mStatusDetail.getPartyoverplus() + "个名额";
                        ((TextView) mPartyHeaderView.findViewById(R.id.appointment_detail)).setText(text);
                        // 填充成员列表
                        fillPartyJoinItemListData();
                        break;
                    case 3: // 聚会已取消
                        // Pull refresh is turned off for a party that is over. It is never turned
                        // back on while this screen stays open.
                        mContentListAdapter.setCanRefresh(false);
                        mPartyHeaderView.findViewById(R.id.join_person_layout).setVisibility(View.GONE);
                        mPartyHeaderView.findViewById(R.id.appointment_detail).setVisibility(View.GONE);
                        payTypeView.setTextColor(getResources().getColor(R.color.textColorGrey));
                        partyPayType = "聚会已取消";
                        break;
                    case 4: // 聚会已结束
                        mContentListAdapter.setCanRefresh(false);
                        mPartyHeaderView.findViewById(R.id.join_person_layout).setVisibility(View.GONE);
                        mPartyHeaderView.findViewById(R.id.appointment_detail).setVisibility(View.GONE);
                        payTypeView.setTextColor(getResources().getColor(R.color.textColorGrey));
                        partyPayType = "聚会已结束";
                        break;
                }
                // For a party, the label shows either the payment mode or the final state.
                payTypeView.setText(partyPayType);
                // 填充点赞、点踩等
                updateCountLayout(mPartyHeaderView.findViewById(R.id.count1_layout));
                // 填充聚会照片
                if (!refresh) {
                    // Party photos are taken from the party image list, and only on the first
                    // fill.
                    fillPhotoListData(true);
                }
                // 填充喜欢和贡献用户列表
                fillPraiseListData();
                break;
        }
        // 填充评论列表
        fillCommentData(mStatusDetail.getCommentdata(), false);
    }

    /**
     * Merges a refresh reply into the existing mStatusDetail object rather than replacing it, then
     * redraws with refresh set to true.
     */
    private void refreshDetailData(GoddessStatusDetail statusDetail) {
        mStatusDetail.refresh(statusDetail);
        // 重新设置列表数据
        fillDetailData(true);
    }

    /**
     * Fills the like, dislike and comment counts of one count row. Normal posts use the row in the
     * post header and parties use the row in the party header.
     */
    private void updateCountLayout(View countLayout) {
        countLayout.setVisibility(View.VISIBLE);
        // 点赞
        TextView goodCountView = (TextView) countLayout.findViewById(R.id.good_count);
        // The selected state marks the user's own like or dislike. The click handlers send the
        // opposite of it, so a selected like is undone on the next tap.
        goodCountView.setSelected(mStatusDetail.getIsliked());
        goodCountView.setText(String.valueOf(mStatusDetail.getLikecount()));
        // 点踩
        TextView badCountView = (TextView) countLayout.findViewById(R.id.bad_count);
        badCountView.setSelected(mStatusDetail.getIsdisliked());
        badCountView.setText(String.valueOf(mStatusDetail.getDislikecount()));
        // 留言
        TextView msgCountView = (TextView) countLayout.findViewById(R.id.msg_count);
        msgCountView.setText(String.valueOf(mStatusDetail.getCommentcount()));
    }

    /**
     * Fills the row of avatars of users who liked the post, reusing and hiding existing children
     * as fillPhotoListData does. A null or empty like list hides the row.
     */
    private void fillPraiseListData() {
        // 填充被喜欢和贡献列表
        // 容器
        LinearLayout layout = (LinearLayout) mNormalHeaderView.findViewById(R.id.contribute_person_layout);
        mNormalHeaderView.findViewById(R.id.divider_line2).setVisibility(View.VISIBLE);
        // 属性
        int leftMargin = DensityUtil.dip2px(this, 5);
        int dataSize = mStatusDetail.getLikedata() == null? 0 : mStatusDetail.getLikedata().size();
        layout.setVisibility(dataSize > 0 ? View.VISIBLE : View.GONE);
        // For example, when 4 avatars already exist and the refreshed detail has 2 likes, views 2
        // and 3 are hidden.
        int max = Math.max(dataSize, layout.getChildCount());
        int imageWidth = DensityUtil.dip2px(this, 40);
        for (int i = 0; i < max; i ++) {
            View view = layout.getChildAt(i);
            if (i < dataSize) {
                if (view == null) {
                    view = View.inflate(this, R.layout.goddess_contribute_person_item, null);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    // The 5dp gap is set only when a view is created and only for views after the
                    // first, so reused views keep their original spacing.
                    if (i > 0) {
                        params.leftMargin = leftMargin;
                    }
                    layout.addView(view, params);
                    // A tap on an avatar goes to onClick, where it is matched by the id of the
                    // inflated item.
                    view.setOnClickListener(this);
                } else {
                    view.setVisibility(View.VISIBLE);
                }
                HCDraweeView simpleDraweeView = (HCDraweeView) view.findViewById(R.id.image);
                simpleDraweeView.loadFixedSizeImage(
                        mStatusDetail.getLikedata().get(i).getHeaderurl(), imageWidth, imageWidth);
            } else {
                view.setVisibility(View.GONE);
            }
        }
    }

    /**
     * With newAdd true, a fetched page is appended to the detail's comment list and the adapter is
     * notified; a null page changes nothing. With newAdd false, the adapter's data is replaced,
     * which happens on every fill of the detail.
     */
    private void fillCommentData(List<GoddessStatusDetail.StatusCommentItem> dataList, boolean newAdd) {
        // 设置数据
        if (newAdd) {
            if (dataList != null) {
                mStatusDetail.getCommentdata().addAll(dataList);
                mContentListAdapter.notifyDataSetChanged();
            }
        } else {
            mContentListAdapter.setDataList(dataList);
        }
    }

    @Override
    protected int getContentViewId() {
        return R.layout.activity_goddness_status_detail;
    }

    /**
     * Handles every click on the screen, its menus, popups and dialogs, switching on the view id.
     * Actions that need the server show the progress dialog first; the reply handler or
     * onRequestFailure dismisses it.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.submit_comment: submitComment(); break;
            case R.id.close_layout:
                // The close button is shared by the participator and booking windows, so both are
                // hidden. Clearing the grabbed seat makes the next booking a plain one unless a
                // seat is tapped again.
                if (mParticipatorWindow != null) {
                    mParticipatorWindow.hide();
                }
                if (mAppointWindow != null) {
                    mClickPartyJoinItem = null;
                    mAppointWindow.hide();
                }
                break;
            case R.id.confirm_join_item:
                // This button lives inside the participator window, which therefore already exists
                // when it is clicked.
                mParticipatorWindow.hide();
                confirmJoinItem();
                break;
            case R.id.favorite: favoriteStatus(); hideBottomPopupMenu(); break;
            case R.id.video_layout: startVideoDisplayActivity(mStatusDetail.getVideourl()); break;
            case R.id.recharge:
                if (mAppointWindow != null) {
                    mAppointWindow.hide();
                }
                startActivity(RechargeActivity.class);
                break;
            case R.id.contribute_person:
                StatusPraisePersonListActivity.start(this, mStatusDetail);
                break;
            case R.id.good_count:
                showProgressDialog();
                // The requested like state is the opposite of the view's selected state: a
                // not-yet-selected like sends true.
                mHCRequester.praiseGoddessStatus(!v.isSelected(),
                        mStatusDetail.getDynamicid(), REQUEST_PRAISE_STATUS);
                break;
            case R.id.bad_count:
                showProgressDialog();
                mHCRequester.stampGoddessStatus(!v.isSelected(),
                        mStatusDetail.getDynamicid(), REQUEST_STAMP_STATUS);
                break;
            case R.id.share_layout:
                showShareWindow();
                break;
            case R.id.appoint:
                mAppointWindow.hide();
                appointParty();
                break;
            case R.id.appointment_detail:
            case R.id.join_person_layout:
                if (mIsSelfStatus) {
                    showProgressDialog();
                    // The loaded participant list is cleared first, so getJoinItemList sends no
                    // cursor and fetches from the first page. Only the owner gets this.
                    BasicRecyclerViewAdapter adapter = mJoinItemListView == null? null :
                            (BasicRecyclerViewAdapter<GoddessStatusDetail.PartyJoinItem>) mJoinItemListView.getAdapter();
                    if (adapter != null && adapter.getDataItemCount() > 0) {
                        adapter.getDataList().clear();
                    }
                    getJoinItemList();
                }
                break;
            case R.id.cancel: hideBottomPopupMenu(); break;
            case R.id.goddess_header: GoddessDetailActivity.start(this, mStatusDetail.getUserid()); break;
            case R.id.reward_count: RewardListActivity.start(this, mStatusDetail.getDynamicid()); break;
            case R.id.send_hongbao:
                showProgressDialog();
                // The reward amount sent is the post's allowview value, the same number shown in
                // the reward dialog.
                mHCRequester.rewardGoddness(true, mStatusDetail.getUserid(),
                        mStatusDetail.getAllowview(), mStatusDetail.getDynamicid(), REQUEST_REWARD_STATUS);
                break;
            case R.id.right_action:
                // The menu opens only once the content is visible, that is, after the first detail
                // has been drawn and initMenu has run.
                if (findViewById(R.id.content_layout).getVisibility() == View.VISIBLE) {
                    showBottomPopupMenu(); // 显示菜单
                }
                break;
            case R.id.top_status: hideBottomPopupMenu(); topStatus(); break;
            case R.id.delete_status: hideBottomPopupMenu(); deleteStatus(); break;
            case R.id.report_status: report(); hideBottomPopupMenu(); break;
            case R.id.share_sina:
            case R.id.share_wechat:
            case R.id.share_pyq:
            case R.id.share_qq:
            case R.id.share_qzone:
                mSharePopupWindow.hide();
                createShare(v);
                break;
            // add_join starts a new booking with no seat. party_join_item passes the seat stored
            // as the tile's tag by fillPartyJoinItemListData.
            case R.id.add_join: clickJoinItem(null); break;
            case R.id.cancel_party: cancelParty(); break;
            case R.id.party_join_item: clickJoinItem((GoddessStatusDetail.PartyJoinItem) v.getTag()); break;
        }
    }



    /**
     * Sends pin when the post is not pinned (istop is not 1) and unpin when it is. The local flag
     * is flipped only in the success handler.
     */
    private void topStatus() {
        showProgressDialog();
        mHCRequester.topStatus(mStatusDetail.getIstop() != 1,
                mStatusDetail.getDynamicid(), REQUEST_TOP_STATUS);
    }

    /**
     * Asks for confirmation; only the confirm button sends the delete request. On success, the
     * handler broadcasts the change and closes the screen.
     */
    private void deleteStatus() {
        showMessageDialog("删除动态", "确定删除这条动态？", "确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showProgressDialog();
                mHCRequester.deleteStatus(mStatusDetail.getDynamicid(), REQUEST_DELETE_STATUS);
            }
        }, "取消", null);
    }

    /**
     * Maps the tapped share button to a share platform and shares a fixed title, text, link and
     * image. An id outside the five buttons leaves shareMedia null and shares nothing. The result
     * is reported only as a toast.
     */
    private void createShare(View v) {
        SHARE_MEDIA shareMedia = null;
        switch (v.getId()) {
            case R.id.share_sina:   shareMedia = SHARE_MEDIA.SINA; break;
            case R.id.share_wechat:   shareMedia = SHARE_MEDIA.WEIXIN; break;
            case R.id.share_pyq:   shareMedia = SHARE_MEDIA.WEIXIN_CIRCLE; break;
            case R.id.share_qq:   shareMedia = SHARE_MEDIA.QQ; break;
            case R.id.share_qzone:   shareMedia = SHARE_MEDIA.QZONE; break;
        }
        if (shareMedia != null) {
            new ShareAction(this).setPlatform(shareMedia)
                    .setCallback(new UMShareListener() {
                        @Override
                        public void onResult(SHARE_MEDIA platform) {
                            ToastUtil.showShortToast(GoddnessStatusDetailActivity.this, "分享成功");
                        }

                        @Override
                        public void onError(SHARE_MEDIA platform, Throwable t) {
                            ToastUtil.showShortToast(GoddnessStatusDetailActivity.this, "分享失败");
                        }

                        @Override
                        public void onCancel(SHARE_MEDIA platform) {
                            ToastUtil.showShortToast(GoddnessStatusDetailActivity.this, "分享已取消");
                        }
                    }).withTitle("网红APP").withText("我正在使用网红APP，快来玩玩吧").withTargetUrl("http://www.baidu.com")
                    .withMedia(new UMImage(this, "http://mobile.umeng.com/images/pic/home/social/img-1.png"))
                    .share();
        }
    }

    /**
     * Builds the list of user ids to confirm and sends it. An empty list produces a toast instead
     * of a request.
     */
    private void confirmJoinItem() {
        if (mSelectedJoinItemList == null) {
            mSelectedJoinItemList = new ArrayList<>();
        }
        // Every item already marked confirmed in the loaded list is added as well, so these users
        // are sent along with the ticked ones.
        BasicRecyclerViewAdapter<GoddessStatusDetail.PartyJoinItem> adapter =
                (BasicRecyclerViewAdapter<GoddessStatusDetail.PartyJoinItem>) mJoinItemListView.getAdapter();
        if (adapter != null && adapter.getDataList() != null) {
            for (GoddessStatusDetail.PartyJoinItem item : adapter.getDataList()) {
                if (item.getIsconfirm()) {
                    mSelectedJoinItemList.add(item.getUserid());
                }
            }
        }
        // With nothing to confirm, no request is sent and no progress dialog is shown.
        if (mSelectedJoinItemList.size() > 0) {
            showProgressDialog();
            mHCRequester.confirmPartyJoinItem(mStatusDetail.getDynamicid(),
                    mSelectedJoinItemList, REQUEST_CONFIRM_PARTY_JOIN_ITEM);
        } else {
            ToastUtil.showShortToast(this, "未选择聚会人员");
        }
    }

    /**
     * Books a seat in the party. This runs after the booking window has shown the fee returned by
     * the order request.
     */
    private void appointParty() {
        showProgressDialog();
        mHCRequester.appointParty(mStatusDetail.getDynamicid(), REQUEST_APPOINT_PARTY);
    }

    /**
     * For the owner, any seat or join tile opens the participator window, loaded from the first
     * page. For a viewer, a seat booked by the viewer or an already confirmed seat is refused with
     * a message. Anything else, including a null seat for a new booking, requests an order first,
     * and its reply opens the booking window with the fee.
     */
    private void clickJoinItem(GoddessStatusDetail.PartyJoinItem data) {
        if (mIsSelfStatus) {
            BasicRecyclerViewAdapter adapter = mJoinItemListView == null? null :
                    (BasicRecyclerViewAdapter<GoddessStatusDetail.PartyJoinItem>) mJoinItemListView.getAdapter();
            // The old list is cleared so getJoinItemList sends no cursor and reloads from the
            // first page.
            if (adapter != null && adapter.getDataItemCount() > 0) {
                (adapter.getDataList()).clear();
            }
            getJoinItemList();
        } else {
            // A null seat skips this check, because it stands for a new booking rather than
            // grabbing a seat.
            if (data != null && data.getUserid().equals(mSelfUserId)) {
                ToastUtil.showShortToast(this, "你自己的预约不能加倍抢哦");
            } else {
                // Only seats that are still unconfirmed can be grabbed.
                if (data != null && data.getIsconfirm()) {
                    showMessageDialog("本席位已确定无法抢，但可以抢待确定的席位");
                } else {
                    // The seat is stored before the request so that showAppointWindow, run from
                    // the reply, can pick the grab texts.
                    mClickPartyJoinItem = data;
                    showProgressDialog();
                    mHCRequester.createAppointPartyOrder(mStatusDetail.getDynamicid(),
                            REQUEST_CREATE_APPOINT_ORDER);
                }
            }
        }
    }

    /**
     * Shows the booking window with the fee from the order reply. It is built once with the party
     * time and address; the fee, the seat counts and the plain or grab texts are set again on
     * every show.
     */
    private void showAppointWindow(int bookingFee) {
        // The time and address are written only when the window is created, so later shows keep
        // these two values from that moment.
        if (mAppointWindow == null) {
            // 边距
            int hMargin = 24;
            // 子视图
            View contentView = View.inflate(this, R.layout.goddness_party_appoint_dialog, null);
            mAppointWindow = new BasicPopupWindow(this, contentView,
                    mToolbar, Gravity.CENTER, 0, 0);
            mAppointWindow.setAnimationStyle(R.style.BottomMenuAnimation);
            mAppointWindow.setHorizontalMargin(hMargin);
            // 设置静态数据
            ((TextView) contentView.findViewById(R.id.time)).setText("时间：" + DateTimeUtil.formatDateTime(mStatusDetail.getPartytime()));
            ((TextView) contentView.findViewById(R.id.address)).setText("地点：" + mStatusDetail.getPartycity());
        }
        // The fee text, the counts and the mode-dependent notice and button text are refreshed on
        // every call, because the seat count changes after each booking.
        View parent = mAppointWindow.getContentView();
        // 预约费用
        ((TextView) parent.findViewById(R.id.hongquan)).setText(String.valueOf(bookingFee));
        ((TextView) parent.findViewById(R.id.count)).setText(
                "已有" + mStatusDetail.getPartyhavepay() + "人预约，还剩下" + mStatusDetail.getPartyoverplus() + "个名额");
        ((TextView) parent.findViewById(R.id.notice)).setText(
                mClickPartyJoinItem == null? "可以马上预约" : "这是待确定席位，可以马上抢");
        ((Button) parent.findViewById(R.id.appoint)).setText(
                mClickPartyJoinItem == null? "预约" : "预约 X2");
        mAppointWindow.show();
    }

    /**
     * Asks for confirmation; only the "是的" button sends the cancel request. On success, the
     * handler closes the screen.
     */
    private void cancelParty() {
        showMessageDialog("取消聚会", "确认取消这次聚会？", "再想想", null, "是的", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showProgressDialog();
                mHCRequester.cancelParty(mStatusDetail.getDynamicid(), REQUEST_CANCEL_PARTY);
            }
        });
    }

    /**
     * Sends the comment text, doing nothing when the field is empty. With a reply target it sends
     * the reply flag and the target comment's id; otherwise it sends a null id.
     */
    private void submitComment() {
        if (mCommentText.getText().length() > 0) {
            showProgressDialog();
            mHCRequester.commentStatus(mClickCommentItem != null,
                    mStatusDetail.getDynamicid(), mCommentText.getText().toString(),
                    mClickCommentItem == null? null : mClickCommentItem.getCommentid(), REQUEST_STATUS_COMMENT);
        }
    }

    /**
     * Sends collect when the post is not collected and uncollect when it is. The flag is flipped
     * locally only in the success handler.
     */
    private void favoriteStatus() {
        showProgressDialog();
        mHCRequester.favoriteStatus(!mStatusDetail.getIscollect(),
                mStatusDetail.getDynamicid(), REQUEST_STATUS_FAVORITE);
    }

    /**
     * Requests one page of the party's participants. The last loaded entry's user id is the
     * cursor; null, when the list is empty or not built yet, asks for the first page. The
     * participator list's load-more listener calls it as well.
     */
    public void getJoinItemList() {
        BasicRecyclerViewAdapter adapter = mJoinItemListView == null? null :
                (BasicRecyclerViewAdapter<GoddessStatusDetail.PartyJoinItem>) mJoinItemListView.getAdapter();
        String lastId = null;
        // The cursor is a user id, not a page number, so the next page follows the last entry
        // shown.
        if (adapter != null && adapter.getDataItemCount() > 0) {
            lastId = ((GoddessStatusDetail.PartyJoinItem) adapter.getDataList().get(adapter.getDataItemCount() - 1)).getUserid();
        }
        mHCRequester.requestPartyJoinList(mStatusDetail.getDynamicid(), lastId, REQUEST_GET_JOIN_ITEM_LIST);
    }

    /**
     * Opens the report screen for this post by its id.
     */
    private void report() {
        Intent intent = new Intent(this, ReportActivity.class);
        intent.putExtra(ReportActivity.EXTRA_STATUS_ID, mStatusDetail.getDynamicid());
        startActivity(intent);
    }

    /**
     * Reloads the detail with the refresh request codes, choosing party or status by the passed
     * item's type, as the first load does. The argument is never read, so the like and dislike
     * handlers call it with null.
     */
    @Override
    public void onRefresh(BasicRecyclerView parentView) {
        switch (mStatusItem.getPublishtype()) {
            case 4:
                mHCRequester.refreshPartyDetail(mStatusItem.getDynamicid(), REQUEST_REFRESH_STATUS_PARTY_DETAIL);
                break;
            default:
                mHCRequester.refreshStatusDetail(mStatusItem.getDynamicid(), REQUEST_REFRESH_STATUS_DETAIL);
                break;
        }
    }

    /**
     * Pages comments after the last loaded comment's id. With no comments loaded, nothing is
     * requested.
     */
    @Override
    public void onLoadMore(BasicRecyclerView parentView) {
        // 获取一页评论数据
        if (mContentListAdapter != null && mContentListAdapter.getDataItemCount() > 0) {
            mHCRequester.requestNextPageStatusCommentList(mStatusDetail.getDynamicid(),
                    mContentListAdapter.getDataList().get(mContentListAdapter.getDataItemCount() - 1).getCommentid(),
                    REQUEST_STATUS_COMMENT_LIST);
        }
    }

    /**
     * A responseCode of 1 means success, and the work is dispatched by request code. Any other
     * code is mapped to a message: booking, cancel, delete and party order codes each get their
     * own toast or dialog, and the rest fall through to onRequestFailure.
     */
    @Override
    public void onRequestSuccess(int requestCode, int responseCode, String responseData) {

        if (responseCode == 1) {
            switch (requestCode) {
                case REQUEST_STATUS_DETAIL:
                case REQUEST_STATUS_PARTY_DETAIL:
                    dismissProgressDialog();
                    mStatusDetail = JsonUtil.parseObject(responseData, GoddessStatusDetail.class);
                    // A reply that cannot be parsed or has an empty id is treated as a failed
                    // load, so onRequestFailure closes the screen.
                    if (mStatusDetail == null || TextUtils.isEmpty(mStatusDetail.getDynamicid())) {
                        onRequestFailure(requestCode, null);
                    } else {
                        // The ownership flag must be set before fillDetailData and initMenu,
                        // because both branch on it.
                        mIsSelfStatus = checkIsMe(mStatusDetail.getUserid());
                        fillDetailData(false);
                        // Only the first load comes here; later reloads refresh the detail in
                        // place and update the menu built now.
                        initMenu();
                    }
                    break;
                // Appends a comment page and stops the load-more indicator. A null parse result is
                // ignored by fillCommentData.
                case REQUEST_STATUS_COMMENT_LIST:
                    mContentListAdapter.stopLoadMore();
                    List<GoddessStatusDetail.StatusCommentItem> commentList = JsonUtil.parseObjectList(
                            responseData, "data", GoddessStatusDetail.StatusCommentItem.class);
                    fillCommentData(commentList, true);
                    break;
                case REQUEST_STATUS_COMMENT:
                    // 发送广播
                    sendLocalBroadcast("com.priritra.hongchang.ACTION_GODDESS_ALL_DATA_CHANGED");
                    // 重置编辑框
                    mClickCommentItem = null;
                    // The field, its hint and the reply target are reset so the next comment goes
                    // to the post.
                    mCommentText.setText(null);
                    mCommentText.setHint("输入评论内容...");
                    ToastUtil.showShortToast(this, "评论成功");
                    // The progress dialog from submitComment stays up until this refresh is
                    // handled, and the refresh redraws the list with the new comment.
                    if (mStatusDetail.getPublishtype() == 4) {
                        mHCRequester.refreshPartyDetail(mStatusItem.getDynamicid(),
                                REQUEST_REFRESH_STATUS_PARTY_DETAIL);
                    } else {
                        mHCRequester.refreshStatusDetail(mStatusItem.getDynamicid(),
                                REQUEST_REFRESH_STATUS_DETAIL);
                    }
                    // 增加评论数
                    mStatusItem.setCommentcount(mStatusDetail.getCommentcount() + 1);
                    break;
                case REQUEST_STATUS_FAVORITE:
                    dismissProgressDialog();
                    // The toast is chosen from the flag before it is flipped, so collecting shows
                    // "收藏成功".
                    ToastUtil.showShortToast(this, mStatusDetail.getIscollect() ? "取消收藏成功" : "收藏成功");
                    // Flips iscollect locally without a reload, then redraws the menu label.
                    mStatusDetail.setIscollect(mStatusDetail.getIscollect() ? 0 : 1);
                    updateMenu();
                    break;
                case REQUEST_STAMP_STATUS:
                case REQUEST_PRAISE_STATUS:
                    // A like or dislike is confirmed by refreshing the detail, as a pull does, so a
                    // failed reload keeps the screen open. That handler dismisses the progress
                    // dialog shown at the click.
                    onRefresh(null);
                    sendLocalBroadcast("com.priritra.hongchang.ACTION_GODDESS_ALL_DATA_CHANGED");
                    break;
                case REQUEST_REFRESH_STATUS_DETAIL:
                case REQUEST_REFRESH_STATUS_PARTY_DETAIL:
                    // A reply that cannot be parsed goes to the refresh failure path. Either way,
                    // the indicator is stopped and the dialog dismissed here.
                    GoddessStatusDetail statusDetail = JsonUtil.parseObject(responseData, GoddessStatusDetail.class);
                    if (statusDetail == null) {
                        onRequestFailure(requestCode, null);
                    } else {
                        // The participator window is dropped after each refresh, so the next
                        // opening is built from the new detail.
                        mParticipatorWindow = null;
                        refreshDetailData(statusDetail);
                        updateMenu();
                    }
                    mContentListAdapter.stopRefresh();
                    dismissProgressDialog();
                    break;
                case REQUEST_CANCEL_PARTY:
                    ToastUtil.showShortToast(this, "聚会已取消");
                    // A cancelled party leaves the screen, and finish returns the detail to the
                    // caller.
                    finish();
                    break;
                case REQUEST_REWARD_STATUS:
                    sendLocalBroadcast("com.priritra.hongchang.ACTION_GODDESS_ALL_DATA_CHANGED");
                    ToastUtil.showShortToast(this, "打赏成功");
                    // 标记已打赏
                    mStatusItem.setIsaward(1);
                    // The item is marked awarded and the detail refreshed, so the type 2 photos
                    // are rebuilt with the refreshed blur state. The progress dialog is dismissed
                    // by the refresh handler.
                    mHCRequester.refreshStatusDetail(mStatusItem.getDynamicid(), REQUEST_REFRESH_STATUS_DETAIL);
                    break;
                case REQUEST_CREATE_APPOINT_ORDER:
                    // The fee is read from the bookingfee field of the order reply and shown in
                    // the booking window.
                    int bookingFee = JsonUtil.parseInt(responseData, "bookingfee");
                    dismissProgressDialog();
                    showAppointWindow(bookingFee);
                    break;
                case REQUEST_APPOINT_PARTY:
                    ToastUtil.showShortToast(this, "预约成功");
                    mHCRequester.refreshPartyDetail(mStatusDetail.getDynamicid(), REQUEST_REFRESH_STATUS_PARTY_DETAIL);
                    break;
                case REQUEST_GET_JOIN_ITEM_LIST:
                    dismissProgressDialog();
                    // The load-more indicator is stopped whether this was the first page or a
                    // later one.
                    BasicRecyclerViewAdapter adapter = mJoinItemListView == null? null :
                            (BasicRecyclerViewAdapter<GoddessStatusDetail.PartyJoinItem>) mJoinItemListView.getAdapter();
                    if (adapter != null) {
                        adapter.stopLoadMore();
                    }
                    List<GoddessStatusDetail.PartyJoinItem> joinItemList = JsonUtil.parseObjectList(responseData,
                            "orderdata", GoddessStatusDetail.PartyJoinItem.class);
                    // An empty page ends the paging quietly. The toast appears only when nothing
                    // has been loaded at all.
                    if (joinItemList == null || joinItemList.size() == 0) {
                        if (adapter == null || adapter.getDataItemCount() == 0) {
                            ToastUtil.showShortToast(this, "暂时没有需要确认的聚会人员");
                        }
                    } else {
                        // A non-empty page either extends the open window or opens a fresh one
                        // with this page.
                        showParticipatorWindow(joinItemList);
                    }
                    break;
                case REQUEST_CONFIRM_PARTY_JOIN_ITEM:
                    ToastUtil.showShortToast(this, "确认聚会人员成功");
                    // Confirmed users change the seat grid, so the party detail is refreshed. The
                    // refresh handler dismisses the progress dialog.
                    mHCRequester.refreshPartyDetail(mStatusDetail.getDynamicid(), REQUEST_REFRESH_STATUS_PARTY_DETAIL);
                    break;
                case REQUEST_DELETE_STATUS:
                    sendLocalBroadcast("com.priritra.hongchang.ACTION_GODDESS_ALL_DATA_CHANGED");
                    ToastUtil.showShortToast(this, "删除成功");
                    finish();
                    break;
                case REQUEST_TOP_STATUS:
                    dismissProgressDialog();
                    // 发送广播
                    sendLocalBroadcast("com.priritra.hongchang.ACTION_GODDESS_ALL_DATA_CHANGED");
                    // The toast reads the flag before the flip: an istop of 1 means the post was
                    // just unpinned.
                    ToastUtil.showShortToast(this, mStatusDetail.getIstop() == 1? "取消置顶成功" : "置顶成功");
                    // Pinned is 1 and unpinned is 2, so one success toggles between them without a
                    // reload.
                    mStatusDetail.setIstop(mStatusDetail.getIstop() == 1?
                            2 : 1);
                    updateMenu();
                    break;
            }
        } else {
            // Booking, cancel, delete and order requests get code-specific messages below. Every
            // other request gets the two special cases here or the generic failure handling.
            if (requestCode != REQUEST_CREATE_APPOINT_ORDER && requestCode != REQUEST_CANCEL_PARTY
                    && requestCode !=REQUEST_DELETE_STATUS && requestCode != REQUEST_APPOINT_PARTY) {
                // Code 10057 on a party load shows a not-found toast and dismisses the dialog
                // without closing the screen.
                if (requestCode == REQUEST_STATUS_PARTY_DETAIL && responseCode == 10057) {
                    dismissProgressDialog();
                    ToastUtil.showShortToast(this, mStatusItem.getPublishtype()
                            == 4 ?
                            "聚会不存在" : "动态不存在");
                } else if (requestCode == REQUEST_REWARD_STATUS && responseCode == 10031) {
                    // Code 10031 on a reward means the balance is too low. It gets its own toast
                    // instead of the generic reward failure.
                    dismissProgressDialog();
                    ToastUtil.showShortToast(this, "红券余额不足");
                } else {
                    // Every other failure, including a non-success first load, goes to the generic
                    // handler, which closes the screen for load requests.
                    onRequestFailure(requestCode, null);
                }
            } else {
                // The dialog is dismissed before the switch, so codes without a case only hide it
                // and show nothing.
                dismissProgressDialog();
                // Each listed server code maps to one fixed message. 10056 and 10061 share the
                // "full" text, and 10062 uses a dialog instead of a toast.
                switch (responseCode) {
                    case 10055:
                        ToastUtil.showShortToast(this, "余额不足以支付双倍预约金");
                        break;
                    case 10031:
                        ToastUtil.showShortToast(this, "红券余额不足");
                        break;
                    case 10056:
                    case 10061:
                        ToastUtil.showShortToast(this, "聚会预约人数已满");
                        break;
                    case 10062:
                        showMessageDialog("已有用户被确认参加聚会，聚会无法取消！");
                        break;
                    case 10025:
                        ToastUtil.showShortToast(this, "你已被对方拉黑，无法进行预约");
                        break;
                    case 10063:
                        ToastUtil.showShortToast(this, "聚会确认时间已过，无法进行预约");
                        break;
                    case 10034:
                        ToastUtil.showShortToast(this, "违反游戏规则");
                        break;
                    case 10035:
                        ToastUtil.showShortToast(this, "聚会已超时");
                        break;
                    case 10078:
                        ToastUtil.showShortToast(this, "已预约过此聚会");
                        break;
                    case 10064:
                        ToastUtil.showShortToast(this, "聚会正在进行");
                        break;
                    case 10075:
                        ToastUtil.showShortToast(this, "聚会已结束");
                        break;
                    case 10074:
                        ToastUtil.showShortToast(this, "聚会已取消");
                        break;
                    case 10079:
                        ToastUtil.showShortToast(this, "离聚会时间小于5小时，不能取消聚会");
                        break;
                    case 10076:
                        ToastUtil.showShortToast(this, "同一次聚会报名不得超过3次");
                        break;
                    case 10077:
                        ToastUtil.showShortToast(this, "不能参加自己聚会的报名");
                        break;
                }
            }
        }
    }

    /**
     * Dismisses the progress dialog and shows a failure message for the request code. A failed
     * first load of either kind closes the screen. Failed refreshes and comment pages also stop
     * their list indicators, so the list can be pulled or paged again.
     */
    @Override
    public void onRequestFailure(int requestCode, Throwable e) {
        dismissProgressDialog();
        switch (requestCode) {
            // Without a detail there is nothing to show, so both first-load failures finish.
            // finish still returns a result only when mStatusDetail is non-null.
            case REQUEST_STATUS_DETAIL:
                ToastUtil.showShortToast(this, "动态详情获取失败");
                finish();
                break;
            case REQUEST_STATUS_PARTY_DETAIL:
                ToastUtil.showShortToast(this, "聚会详情获取失败");
                finish();
                break;
            case REQUEST_STATUS_COMMENT_LIST:
                mContentListAdapter.stopLoadMore();
                ToastUtil.showShortToast(this, "获取评论失败");
                break;
            case REQUEST_STATUS_COMMENT:
                ToastUtil.showShortToast(this, "评论失败");
                break;
            case REQUEST_STATUS_FAVORITE:
            case REQUEST_TOP_STATUS:
                ToastUtil.showShortToast(this, "操作失败");
                break;
            case REQUEST_STAMP_STATUS:
                ToastUtil.showShortToast(this, "点踩失败");
                break;
            case REQUEST_PRAISE_STATUS:
                ToastUtil.showShortToast(this, "点赞失败");
                break;
            // A failed refresh keeps the old detail on screen and only stops the pull indicator.
            case REQUEST_REFRESH_STATUS_DETAIL:
            case REQUEST_REFRESH_STATUS_PARTY_DETAIL:
                mContentListAdapter.stopRefresh();
                ToastUtil.showShortToast(this, "刷新失败");
                break;
            case REQUEST_CANCEL_PARTY:
                ToastUtil.showShortToast(this, "聚会取消失败");
                break;
            case REQUEST_REWARD_STATUS:
                ToastUtil.showShortToast(this, "打赏失败");
                break;
            case REQUEST_CREATE_APPOINT_ORDER:
                ToastUtil.showShortToast(this, "获取聚会预约详情失败");
                break;
            case REQUEST_APPOINT_PARTY:
                ToastUtil.showShortToast(this, "预约失败");
                break;
            case REQUEST_GET_JOIN_ITEM_LIST:
                // The participant list may not exist yet when the first page fails, so its adapter
                // is null-checked.
                BasicRecyclerViewAdapter adapter = mJoinItemListView == null? null :
                        (BasicRecyclerViewAdapter<GoddessStatusDetail.PartyJoinItem>) mJoinItemListView.getAdapter();
                if (adapter != null) {
                    adapter.stopLoadMore();
                }
                ToastUtil.showShortToast(this, "获取聚会人员失败");
                break;
            case REQUEST_CONFIRM_PARTY_JOIN_ITEM:
                ToastUtil.showShortToast(this, "确认聚会人员失败");
                break;
            case REQUEST_DELETE_STATUS:
                ToastUtil.showShortToast(this, "删除失败");
                break;
        }
    }



    /**
     * Builds the share sheet on first use, anchored at the bottom of the comment list, and shows
     * it. All five platform buttons go to onClick, which hides the sheet and calls createShare.
     */
    private void showShareWindow() {
        if (mSharePopupWindow == null) {
            View contentView = View.inflate(this, R.layout.share, null);
            int[] ids = new int[]{R.id.share_pyq, R.id.share_qq, R.id.share_sina,
                    R.id.share_wechat, R.id.share_qzone};
            for (int i = 0; i < ids.length; i ++) {
                contentView.findViewById(ids[i]).setOnClickListener(this);
            }
            // The window is kept after creation and only shown again on later calls.
            mSharePopupWindow = new BasicPopupWindow(this, contentView,
                    mContentListView, Gravity.BOTTOM, 0, 0);
            mSharePopupWindow.setAnimationStyle(R.style.BottomMenuAnimation);
        }
        mSharePopupWindow.show();
    }

    /**
     * Shows a page of participants for the owner to confirm. It builds the window, a three-column
     * list and its adapter when none exists. A page that arrives while the window is open is
     * appended; otherwise the selection is reset and the page replaces the list before the window
     * is shown.
     */
    private void showParticipatorWindow(List<GoddessStatusDetail.PartyJoinItem> joinItemList) {
        // Building the window also replaces mJoinItemListView, so a refresh that drops the window
        // also drops the old list and its data.
        if (mParticipatorWindow == null) {
            // 边距
            int hMargin = 24;
            // 子视图
            View contentView = View.inflate(this, R.layout.choose_participator_dialog, null);
            mParticipatorWindow = new BasicPopupWindow(this, contentView,
                    mToolbar, Gravity.CENTER, 0, 0);
            mParticipatorWindow.setAnimationStyle(R.style.BottomMenuAnimation);
            mParticipatorWindow.setHorizontalMargin(hMargin);
            mJoinItemListView = (BasicRecyclerView) contentView.findViewById(R.id.join_list);
            final RelativeLayout.LayoutParams parentParams =
                    (RelativeLayout.LayoutParams) mJoinItemListView.getLayoutParams();
            float[] screenSize = DensityUtil.getScreenSize(this);
            // The list width is the screen width minus the window's margin on both sides and the
            // list's own margins. It is used to spread the three columns.
            final int parentWidth = (int) (screenSize[0] - hMargin * 2 - parentParams.leftMargin
                    - parentParams.rightMargin);
            final int vDividerWidth = DensityUtil.dip2px(this, 10);
            BaseRecyclerViewAdapter<GoddessStatusDetail.PartyJoinItem> adapter =
                    new BaseRecyclerViewAdapter<GoddessStatusDetail.PartyJoinItem>(
                            this, mJoinItemListView, R.layout.participator_item) {
                        // Both values start at 0 and are measured from the first bound row. Every
                        // later row reuses them.
                        private int mItemHeight = 0;
                        private int mHDividerWidth = 0;
                        // Binds one participant with name, sex icon, avatar, contribution and
                        // booking fee, plus a checkbox that adds or removes the user id in
                        // mSelectedJoinItemList. The list is never null here, because it is
                        // created before the first setDataList.
                        @Override
                        public void onViewBindData(BasicRecyclerViewHolder holder, final GoddessStatusDetail.PartyJoinItem data, int position) {
                            // 显示性别图标
                            int sexIcon = 0;
                            TextView nameView = (TextView) holder.getView(R.id.name);
                            nameView.setText(data.getUsername());
                            switch (data.getSex()) {
                                case GoddessItem.SEX_MALE:
                                    sexIcon = R.mipmap.small_godman; break;
                                case GoddessItem.SEX_FEMALE:
                                    sexIcon = R.mipmap.small_goddness; break;
                            }
                            nameView.setCompoundDrawablesWithIntrinsicBounds(0, 0, sexIcon, 0);
                            holder.setFrescoImage(R.id.header, data.getHeaderurl());
                            holder.getView(R.id.header).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    GoddessDetailActivity.start(GoddnessStatusDetailActivity.this,
                                            data.getUserid());
                                }
                            });
                            holder.setText(R.id.gongxian, "贡献" + data.getRedtickets());
                            holder.setText(R.id.yuyue, "预约费" + data.getPartymoney());
                            CheckBox checkBox = (CheckBox) holder.getView(R.id.checkbox);
                            checkBox.setTag(data);
                            // Entries already confirmed show as ticked and are disabled, so they
                            // cannot be unticked. A recycled row drops the previous row's listener first.
                            checkBox.setOnCheckedChangeListener(null);
                            checkBox.setChecked(data.getIsconfirm() || mSelectedJoinItemList.contains(data.getUserid()));
                            checkBox.setEnabled(!data.getIsconfirm());
                            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                @Override
                                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                    // Ticking adds the user id and unticking removes one copy of
                                    // it, so the selection follows the boxes while rows are
                                    // recycled.
                                    if (isChecked) {
                                        mSelectedJoinItemList.add(data.getUserid());
                                    } else {
                                        mSelectedJoinItemList.remove(data.getUserid());
                                    }
                                }
                            });
                            // The first row is measured unconstrained to get the row height and
                            // width.
                            if (mItemHeight == 0) {
                                holder.itemView.measure(0, 0);
                                mItemHeight = holder.itemView.getMeasuredHeight();
                                int itemWidth = holder.itemView.getMeasuredWidth();
                                // With three columns there are two gaps, plus a fixed 15px
                                // reduction. For example, a width of 600px and rows of 180px give
                                // (600 - 540) / 2 - 15 = 15px.
                                mHDividerWidth = (parentWidth - itemWidth * 3) / 2 - 15;
                                // 如果数据多于9条，必须限定高度
                                if (mItemHeight > 0 && mStatusDetail.getPartorderusers().size() > 9) {
                                    // With more than 9 booked users, the list is capped at three
                                    // rows, each a row height plus the 10dp bottom gap. The count
                                    // comes from the detail, not from the loaded page.
                                    int listViewHeight = 3 * (vDividerWidth + mItemHeight);
                                    parentParams.height = listViewHeight;
                                }
                            }
                            // Rows without grid layout params get a fixed 90dp width and wrap
                            // their height.
                            GridLayoutManager.LayoutParams childParams = (GridLayoutManager.LayoutParams) holder.itemView.getLayoutParams();
                            if (childParams == null) {
                                int width = DensityUtil.dip2px(GoddnessStatusDetailActivity.this, 90);
                                childParams = new GridLayoutManager.LayoutParams(
                                        width, GridLayoutManager.LayoutParams.WRAP_CONTENT);
                                holder.itemView.setLayoutParams(childParams);
                            }
                            // The first column has no left gap; the others use the measured gap.
                            // Every row gets the same bottom gap.
                            childParams.leftMargin = position % 3 == 0? 0 : mHDividerWidth;
                            childParams.bottomMargin = vDividerWidth;
                        }
                    };
            // Three columns must match the three-per-row assumption used for the gap and height.
            adapter.setColumns(3);
            adapter.setCanLoadMore(true);
            // Load more fetches the next page after the last loaded user. Pull refresh does
            // nothing here.
            adapter.addLoadDataListener(new BasicRecyclerView.LoadDataListener() {
                @Override
                public void onRefresh(BasicRecyclerView parentView) {
                }

                @Override
                public void onLoadMore(BasicRecyclerView parentView) {
                    getJoinItemList();
                }
            });
            mJoinItemListView.setAdapter(adapter);
        }
        BasicRecyclerViewAdapter adapter =
                (BasicRecyclerViewAdapter<GoddessStatusDetail.PartyJoinItem>) mJoinItemListView.getAdapter();
        // A page that arrives while the window is open is a later page and is appended after the
        // current items.
        if (mParticipatorWindow.isShowing()) {
            adapter.addDataList(adapter.getDataItemCount(), joinItemList);
        } else {
            // Opening fresh clears the previous selection, so ticks from an earlier session are
            // not sent again.
            if (mSelectedJoinItemList == null) {
                mSelectedJoinItemList = new ArrayList<>();
            } else {
                mSelectedJoinItemList.clear();
            }
            adapter.setDataList(joinItemList);
            mParticipatorWindow.show();
        }
    }

    /**
     * Offers the viewer a reward or a recharge when tapping blurred paid photos. Both buttons are
     * handled by onClick and then close the dialog. The shown count is the allowview value that
     * the reward request sends.
     */
    private void showHongbaoPhotoDialog() {
        final Dialog dialog = new Dialog(this, R.style.MessageDialog);
        dialog.setContentView(R.layout.hongbao_photo_dialog);
        ((TextView) dialog.findViewById(R.id.hongbao_count)).setText(String.valueOf(mStatusDetail.getAllowview()));
        // The reward button's id is send_hongbao, which onClick turns into a reward request for
        // this post.
        View view = dialog.findViewById(R.id.send_hongbao);
        view.setTag(mStatusDetail);
        // Each listener dismisses the dialog after onClick has started the request or opened the
        // recharge screen.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GoddnessStatusDetailActivity.this.onClick(v);
                dialog.dismiss();
            }
        });
        dialog.findViewById(R.id.recharge).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GoddnessStatusDetailActivity.this.onClick(v);
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    // 判断是否是自己
    private boolean checkIsMe(String userId) {
        // A null or empty id never matches, so comments whose reply target id is missing never
        // show "我".
        return !TextUtils.isEmpty(userId) ? userId.equals(mSelfUserId) : false;
    }

    /**
     * Cancels outstanding requests before leaving. When a detail was loaded, it also sets it as
     * the OK result; a screen closed before any detail loaded returns no result.
     */
    @Override
    public void finish() {
        // The requester is null when the screen closed because no item was passed, so the cancel
        // is guarded.
        if(mHCRequester != null) mHCRequester.cancelAll();
        // The list that opened the detail updates its row from the detail's current counts.
        if (mStatusDetail != null) setResult(RESULT_OK, new Intent().putExtra(EXTRA_RETURN_DATA, mStatusDetail));
        super.finish();
    }
}
