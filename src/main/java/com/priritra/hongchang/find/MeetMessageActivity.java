/*
 * Shows one meet invitation, opened from a meet message, and lets the viewer act on it. onCreate
 * reads a MeetCommentDetail from the intent and requests the full MeetDetail by its dynamic id.
 * The success callback parses the detail and calls fillData, which draws the status header, the
 * step progress, the buttons and the detail form. Each action button stores a MEET_OPERATE value
 * in its tag. onClick reads that tag and sends a request, and on success the detail is requested
 * again so the screen redraws in its new state. A submitted comment closes the activity instead.
 */
package com.priritra.hongchang.find;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvano.lib.ui.DepthRadioGroup;
import com.calvano.lib.util.JsonUtil;
import com.calvano.lib.util.ToastUtil;
import com.facebook.drawee.view.SimpleDraweeView;
import com.priritra.hongchang.BaseActivity;
import com.priritra.hongchang.R;
import com.priritra.hongchang.comment.ChatActivity;
import com.priritra.hongchang.entity.MeetCommentDetail;
import com.priritra.hongchang.entity.MeetDetail;
import com.priritra.hongchang.net.HCRequester;
import com.priritra.hongchang.net.ResultCode;

///////////////////////////直接从约见消息页面进来看约见详情信息，////////////////////////////

public class MeetMessageActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Intent key for the Serializable MeetCommentDetail that onCreate reads; without it the
     * activity finishes at once.
     */
    public static final String EXTRA_DATA = "EXTRA_DATA";

    /**
     * Request codes passed to HCRequester and handed back to onRequestSuccess and
     * onRequestFailure, where they choose the toast text and the follow-up step.
     */
    private static final int REQUEST_DETAIL = 1;                    //约见详情
    private static final int REQUEST_AGREE_MEET = 2;                //同意约见
    private static final int REQUEST_REJECT_MEET = 3;               //拒绝约见
    private static final int REQUEST_CONFIRM_MEET = 4;              //确认见面
    private static final int REQUEST_CANCEL_CONFIRM_MEET = 5;       //取消见面
    private static final int REQUEST_COMMIT_COMMENT = 6;            //提交评论


    /**
     * Action tied to button1 or button2 through View.setTag in fillData; onClick casts the tag
     * back to this enum to know what a tap should do.
     */
    private enum MEET_OPERATE {
        CHAT_WITH_GODDESS,
        ADD_COMMENT,
        GODDESS_AGREE,
        GODDESS_REJECT,
        CONFIRM_MEET,
        CANCEL_CONFIRM_MEET
    }

    /**
     * Comes from the intent; its dynamic id is the key for the detail request and for every action
     * request.
     */
    private MeetCommentDetail mMeetCommentDetail;
    /**
     * Stays null until the first REQUEST_DETAIL succeeds and is replaced on each later refresh;
     * fillData, fillMeetDetail and onClick all read it.
     */
    private MeetDetail mMeetDetail;
    /**
     * Looked up in fillData, so commitComment reads it only after the detail has been drawn.
     */
    private EditText mCommentText;
    /**
     * The three action buttons, bound in fillData; their visibility, text and tag are reset on
     * every redraw.
     */
    private TextView mButton1;
    private TextView mButton2;
    private TextView mButton3;
    /**
     * Built in onCreate with this activity as both context and listener, so responses come back
     * through onRequestSuccess and onRequestFailure.
     */
    private HCRequester mHCRequester;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle("约见消息");
        // The activity has nothing to show without this object, so a null value is checked before
        // any request is made.
        mMeetCommentDetail = (MeetCommentDetail) getIntent().getSerializableExtra(EXTRA_DATA);

        // Finishes the activity without building a requester or starting a request.
        if (mMeetCommentDetail == null) {
            finish();
        } else {
            mHCRequester = new HCRequester(this, this);
            // The dialog stays up until the detail response is handled, where either branch
            // dismisses it.
            showProgressDialog();
            requestMeetDetail();
        }
    }

    //////////////////////////////////展示数据/////////////////////////////////////////////////////

    private void requestMeetDetail() {
        // Also called after each successful action, so the screen is rebuilt from the server's new
        // status rather than patched locally.
        mHCRequester.requestMeetDetail(mMeetCommentDetail.getDynamicid(), REQUEST_DETAIL);
    }

    /**
     * Rebuilds the whole screen from mMeetDetail and must run only after it is parsed. It first
     * fills the read-only detail form, then works out the status text, step progress, button set
     * and comment views from getStatus(). Local defaults are set first and each status case
     * overrides only what differs, so a status outside 1 to 9 leaves no status text, step 1, the
     * end tip shown and only the detail button visible.
     */
    private void fillData() {

        fillMeetDetail();


        /* 状态和操作 */
        View statusLayout = findViewById(R.id.meet_status_layout);
        // Made visible here because the status area is shown only once data has arrived.
        statusLayout.setVisibility(View.VISIBLE);
        mButton1 = (TextView) findViewById(R.id.button1);
        mButton2 = (TextView) findViewById(R.id.button2);
        mButton3 = (TextView) findViewById(R.id.button3);


        ////////////////头部/////////////////
        /* 头像 */
        SimpleDraweeView leftHeader = (SimpleDraweeView) findViewById(R.id.left_header);
        leftHeader.setImageURI(mMeetDetail.getMeeturl());
        SimpleDraweeView rightHeader = (SimpleDraweeView) findViewById(R.id.right_header);
        rightHeader.setImageURI(mMeetDetail.getTargeturl());

        // Status sentences, spans and comment order all depend on this flag: 1 means the viewer
        // sent the invitation; any other value is treated as the viewer being the target.
        boolean isYueJianRen = mMeetDetail.getUserattribute() == 1;  // 是否是约见人

        // 状态内容
        String inviterName = (isYueJianRen ? "你" : mMeetDetail.getMeetnickname());
        String targetName = (isYueJianRen ? mMeetDetail.getTargetnickname() : "你");
        String str = inviterName +
                "向" +
                targetName +
                "发起了约见";
        // A SpannableString lets only the other party's nickname be colored, leaving "你", "向" and
        // "发起了约见" in the default color.
        SpannableString spannableString = new SpannableString(str);
        if (isYueJianRen) {
            int start = inviterName.length() + 1;
            int end = start + targetName.length();
            // The viewer is the inviter, so "你" sits at index 0 and "向" at index 1. The target's
            // nickname starts at inviterName.length() + 1. Example: "你向小红发起了约见" gives start 2 and
            // end 4, which colors "小红".
            spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(
                    R.color.tabTextColor)),
                    start,
                    end,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            // Here the viewer is the target, so the inviter's nickname opens the sentence.
            // Example: "小明向你发起了约见" gives start 0 and end 2, which colors "小明".
            int start = 0;
            int end = start + inviterName.length();
            spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(
                    R.color.tabTextColor)),
                    start,
                    end,
                    Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        }

        TextView content = (TextView) findViewById(R.id.content);
        content.setText(spannableString);

        /* 状态和状态提示 */
        View headerLayout = findViewById(R.id.meet_status_header_layout);
        View divider1 = headerLayout.findViewById(R.id.divider_line1);
        View divider2 = headerLayout.findViewById(R.id.divider_line2);
        View divider3 = headerLayout.findViewById(R.id.divider_line3);
        View divider4 = headerLayout.findViewById(R.id.divider_line4);
        View divider5 = headerLayout.findViewById(R.id.divider_line5);
        View divider6 = headerLayout.findViewById(R.id.divider_line6);
        ImageView step2 = (ImageView) headerLayout.findViewById(R.id.step2);
        ImageView step3 = (ImageView) headerLayout.findViewById(R.id.step3);
        ImageView step4 = (ImageView) headerLayout.findViewById(R.id.step4);
        TextView step2Tip = (TextView) headerLayout.findViewById(R.id.step2_tip);
        TextView step3Tip = (TextView) headerLayout.findViewById(R.id.step3_tip);
        TextView step4Tip = (TextView) headerLayout.findViewById(R.id.step4_tip);

        // A resource id of 0 makes setCompoundDrawablesWithIntrinsicBounds draw no icon; only
        // status 3 sets one.
        CharSequence statusStr = null;
        int statusIconResId = 0;
        boolean showMeetCommentDetail = false;
        // Progress stage from 1 to 4; each stage reached turns its two dividers and its icon to
        // the done style in the checks after the switch.
        int meetStep = 1;
        // Controls the end tip in the detail layout; only statuses 1 and 2, the stages still
        // waiting on an action, set it to false.
        boolean meetEnd = true;
        boolean button1Visible = false;
        boolean button2Visible = false;
        // The detail button is always shown, and its click is handled by id, not by tag.
        boolean button3Visible = true;
        CharSequence button1Text = "确定";
        CharSequence button2Text = "取消";
        CharSequence button3Text = "详情";
        // A null tag means a tap does nothing, because onClick skips buttons without a tag.
        MEET_OPERATE button1Operate = null;
        MEET_OPERATE button2Operate = null;

        // Statuses 1 and 2 offer two-button actions to the viewer, 3 and 4 may offer one
        // follow-up, and the rest only report an outcome.
        switch (mMeetDetail.getStatus()) {
            case 1:            //1：通知相遇

                meetEnd = false;

                // 进行操作的对话框
                if (isYueJianRen) {
                    statusStr = "你的约见等待回复中...";
                } else {
                    // Here the viewer is the target, so inviterName is the inviter's nickname.
                    statusStr = "你是否同意" + inviterName + "的约见？";
                    button1Visible = true;
                    button2Visible = true;
                    button1Text = "同意";
                    button2Text = "拒绝";
                    button1Operate = MEET_OPERATE.GODDESS_AGREE;
                    button2Operate = MEET_OPERATE.GODDESS_REJECT;
                }
                break;
            case 2:            //2：同意通知约见

                meetEnd = false;

                // Names whichever party is not the viewer: the target when the viewer invited,
                // otherwise the inviter.
                statusStr = "你是否与" + (isYueJianRen ? targetName : inviterName) + "已经见面？";
                button1Visible = true;
                button2Visible = true;
                button1Text = "确定";
                button2Text = "取消";
                button1Operate = MEET_OPERATE.CONFIRM_MEET;
                button2Operate = MEET_OPERATE.CANCEL_CONFIRM_MEET;
                meetStep = 3;
                break;
            case 3:            //3：拒绝通知约见

                // Status 3 is the only case with an icon. When the viewer is the inviter and the
                // target is "小红", the text reads "小红已拒绝你的约见".
                statusIconResId = R.mipmap.notice;
                statusStr = targetName + "已拒绝" + inviterName + "的约见";
                if (isYueJianRen) {
                    button1Visible = true;
                    button1Text = "聊聊原因";
                    button1Operate = MEET_OPERATE.CHAT_WITH_GODDESS;
                }
                break;
            case 4:            //4：网红模式确认见面

                statusStr = "你已确认与" + (isYueJianRen ? targetName : inviterName) + "见面";
                button1Visible = true;
                button1Text = "去评论";
                button1Operate = MEET_OPERATE.ADD_COMMENT;
                meetStep = 3;
                break;
            case 5:            //5：取消见面

                meetStep = 3;
                statusStr = targetName + "已取消" + inviterName + "的约见";
                break;
            case 6:             //6：评论完成
                statusStr = "你与" + (isYueJianRen ? targetName : inviterName) + "已经见面";
                meetStep = 4;
                showMeetCommentDetail = true;
                break;
            case 7:          //7：同意约见超时
                statusStr = "同意约见超时";
                break;
            case 8:         //8：网红见面超时
                meetStep = 2;
                statusStr = "网红见面超时";
                break;
            case 9:      //9：用户取消约见
                meetStep = 3;
                statusStr = inviterName + "已取消约见";
                break;
        }

        // The checks build on each other, so stage 3 also gets the stage 2 styling. For status 8
        // (meetStep 2), only divider1, divider2 and step2 change.
        if (meetStep >= 2) {
            divider1.setBackgroundResource(R.drawable.verify_done_divider);
            divider2.setBackgroundResource(R.drawable.verify_done_divider);
            step2.setImageResource(R.mipmap.wanghong_red);
            step2Tip.setTextColor(getResources().getColor(R.color.black));
        }
        if (meetStep >= 3) {
            divider3.setBackgroundResource(R.drawable.verify_done_divider);
            divider4.setBackgroundResource(R.drawable.verify_done_divider);
            step3.setImageResource(R.mipmap.meet_red);
            step3Tip.setTextColor(getResources().getColor(R.color.black));
        }
        // Reaching stage 4 is not enough; the fourth step lights up only if either side's comment
        // is non-empty.
        if (meetStep >= 4 && (!TextUtils.isEmpty(mMeetDetail.getComment()) || !TextUtils.isEmpty(mMeetDetail.getTarget_comment()))) {
            divider5.setBackgroundResource(R.drawable.verify_done_divider);
            divider6.setBackgroundResource(R.drawable.verify_done_divider);
            step4.setImageResource(R.mipmap.comment_red);
            step4Tip.setTextColor(getResources().getColor(R.color.black));
        }


        TextView status = (TextView) findViewById(R.id.status);
        status.setText(statusStr);
        // The left drawable is cleared when statusIconResId is 0, so a redraw from status 3 to
        // another status drops the notice icon.
        status.setCompoundDrawablesWithIntrinsicBounds(statusIconResId, 0, 0, 0);
        // With no appointment text, the tip line is removed from the layout entirely instead of
        // showing an empty line.
        if (TextUtils.isEmpty(mMeetDetail.getAppointcontent())) {
            TextView statusTip = (TextView) findViewById(R.id.status_tip);
            statusTip.setVisibility(View.GONE);
        } else {
            ((TextView) findViewById(R.id.status_tip)).setText(mMeetDetail.getAppointcontent());
        }

        // The tag is set even on hidden buttons; it may be null, which onClick treats as no
        // action.
        mButton1.setVisibility(button1Visible ? View.VISIBLE : View.GONE);
        mButton1.setText(button1Text);
        mButton1.setTag(button1Operate);

        mButton2.setVisibility(button2Visible ? View.VISIBLE : View.GONE);
        mButton2.setText(button2Text);
        mButton2.setTag(button2Operate);

        mButton3.setVisibility(button3Visible ? View.VISIBLE : View.GONE);
        mButton3.setText(button3Text);


        ///////////////////////详情///////////////////////

        View contentLayout = findViewById(R.id.meet_detail_layout);


        View endTipLayout = contentLayout.findViewById(R.id.meet_end_tip_layout);
        // For statuses other than 1 and 2, the detail layout shows the end tip.
        endTipLayout.setVisibility(meetEnd ? View.VISIBLE : View.GONE);

        /////////////////////////评论/////////////////////////////////////

        mCommentText = (EditText) contentLayout.findViewById(R.id.evaluation);

        // Only status 6 reaches this branch. The detail gives comment and target_comment by role,
        // so they are swapped when the viewer is the target, which puts the viewer's own text in
        // the "my comment" slot.
        if (showMeetCommentDetail) {
            String myComment;
            String otherComment;
            if (isYueJianRen) {
                myComment = mMeetDetail.getComment();
                otherComment = mMeetDetail.getTarget_comment();
            } else {
                myComment = mMeetDetail.getTarget_comment();
                otherComment = mMeetDetail.getComment();
            }

            /* 我的评论 */
            View myCommentLayout = contentLayout.findViewById(R.id.my_comment_layout);
            TextView myCommentView = (TextView) myCommentLayout.findViewById(R.id.my_comment);
            myCommentView.setText(myComment);

            /* 对方的评论 */
            View otherCommentLayout = contentLayout.findViewById(R.id.other_comment_layout);
            TextView otherCommentView = (TextView) otherCommentLayout.findViewById(R.id.other_comment);
            otherCommentView.setText(otherComment);
        }

    }

    /**
     * Fills the shared detail form in read-only mode. It checks the meet type, disables every
     * choice, and hides the arrows and the payment and recharge controls that the form would
     * otherwise show for editing.
     */
    private void fillMeetDetail() {
        /////////////////////////详细信息////////////////////////////////////////////////

        View detailLayout = findViewById(R.id.meet_detail_layout);
        View commentLayout = detailLayout.findViewById(R.id.detail_layout);

        DepthRadioGroup radioGroup = (DepthRadioGroup) commentLayout.findViewById(R.id.meet_type);

        //约见类型
        int meetTypeResId = 0;
        // Types 1 to 4 and 5 to 8 map in pairs onto the same four choices: 6 selects the movie
        // button just as 2 does. Any other value leaves meetTypeResId at 0, and no button is
        // checked.
        switch (mMeetDetail.getAppointtype()) {
            case 1:
            case 5:
                meetTypeResId = R.id.eat;
                break;
            case 2:
            case 6:
                meetTypeResId = R.id.movie;
                break;
            case 3:
            case 7:
                meetTypeResId = R.id.shoot;
                break;
            case 4:
            case 8:
                meetTypeResId = R.id.travel;
                break;
        }
        if (meetTypeResId != 0) {
            radioGroup.setCheckedViewId(meetTypeResId);
        }
        // Each child is disabled so the viewer cannot change the type; this view only displays it.
        for (int i = 0; i < radioGroup.getChildCount(); i++) {
            radioGroup.getChildAt(i).setEnabled(false);
        }

        // 约见时间
        View timeLayout = commentLayout.findViewById(R.id.time_layout);
        TextView time = (TextView) timeLayout.findViewById(R.id.time);
        time.setText(mMeetDetail.getAppointdate());
        timeLayout.findViewById(R.id.arrow_right1).setVisibility(View.GONE);

        // 约见地点
        View locationLayout = commentLayout.findViewById(R.id.location_layout);
        TextView address = (TextView) locationLayout.findViewById(R.id.address);
        address.setText(mMeetDetail.getAddress());
        locationLayout.findViewById(R.id.arrow_right).setVisibility(View.GONE);

        // 约见费用
        View moneyLayout = commentLayout.findViewById(R.id.money_layout);
        EditText money = (EditText) moneyLayout.findViewById(R.id.money);
        // String.valueOf is needed because setText with an int would be taken as a string resource
        // id.
        money.setText(String.valueOf(mMeetDetail.getAppointmoney()));
        money.setEnabled(false);
        moneyLayout.findViewById(R.id.hongquan_pay).setVisibility(View.GONE);
        moneyLayout.findViewById(R.id.recharge).setVisibility(View.GONE);
        // The paid marker replaces the payment and recharge controls, since this screen only shows
        // a meet that already has its fee set.
        moneyLayout.findViewById(R.id.paied).setVisibility(View.VISIBLE);

        // 女神行程安排
        commentLayout.findViewById(R.id.arrange_content).setVisibility(View.GONE);
        commentLayout.findViewById(R.id.arrange_tip).setVisibility(View.GONE);
        TextView myArrange = ((TextView) commentLayout.findViewById(R.id.my_arrage));
        myArrange.setVisibility(View.VISIBLE);
        myArrange.setText(mMeetDetail.getTripplan());
        ((TextView) commentLayout.findViewById(R.id.caree_tip)).setText("行程安排：");
    }


    ///////////////////////////处理操作/////////////////////////////////////////////////////


    @Override
    public void onClick(View v) {

        // Folds the appoint type into 1 to 4 with the same pairing as fillMeetDetail, and the
        // result goes with agree and confirm requests. Example: type 7 gives 3. Values outside 1
        // to 8 keep the default 1.
        int meetType = 1;
        switch (mMeetDetail.getAppointtype()) {
            case 1:
            case 5:
                meetType = 1;
                break;
            case 2:
            case 6:
                meetType = 2;
                break;
            case 3:
            case 7:
                meetType = 3;
                break;
            case 4:
            case 8:
                meetType = 4;
                break;
        }

        switch (v.getId()) {
            case R.id.commit_comment:       //评论
                commitComment();
                break;
            case R.id.button1:
                // The tag is null when no action was assigned for the current status, so the tap
                // is ignored.
                if (v.getTag() != null) {
                    switch ((MEET_OPERATE) v.getTag()) {
                        case CHAT_WITH_GODDESS:
                            Intent intent = new Intent(this, ChatActivity.class);
                            intent.putExtra("EXTRA_TARGET_USER_ID", mMeetDetail.getTargetuserid());
                            startActivity(intent);
                            // This screen is closed once the chat opens, so going back from the
                            // chat skips the rejected meet.
                            finish();
                            break;
                        case ADD_COMMENT:
                            // Switches to the detail layout with the comment input shown, so the
                            // viewer can write a comment and then submit it with commit_comment.
                            displayMeetDetail(true);
                            displayMeetComment(true);
                            break;
                        case GODDESS_AGREE:
                            showProgressDialog();
                            // Agree and reject use the same request with a true or false flag; the
                            // request code tells the callbacks which outcome to report.
                            mHCRequester.goddessAgreeMeet(true, mMeetCommentDetail.getDynamicid(),
                                    meetType, REQUEST_AGREE_MEET);
                            break;
                        case CONFIRM_MEET:
                            showProgressDialog();
                            // Confirm and cancel share confirmMeet in the same way, with the flag
                            // choosing between them.
                            mHCRequester.confirmMeet(true, mMeetCommentDetail.getDynamicid(), meetType, REQUEST_CONFIRM_MEET);
                            break;
                    }
                }
                break;
            case R.id.button2:
                if (v.getTag() != null) {
                    switch ((MEET_OPERATE) v.getTag()) {
                        case GODDESS_REJECT:
                            showProgressDialog();
                            mHCRequester.goddessAgreeMeet(false, mMeetCommentDetail.getDynamicid(),
                                    meetType, REQUEST_REJECT_MEET);
                            break;
                        case CANCEL_CONFIRM_MEET:
                            showProgressDialog();
                            mHCRequester.confirmMeet(false, mMeetCommentDetail.getDynamicid(), meetType,
                                    REQUEST_CANCEL_CONFIRM_MEET);
                            break;
                    }
                }
                break;
            case R.id.button3:
                // Shows the detail layout in read-only mode; the stored comments appear only for
                // status 6.
                displayMeetDetail(true);
                displayMeetComment(false);
                break;
        }
    }

    private void commitComment() {
        // An empty input sends no request and only shows a toast.
        if (mCommentText.getText().length() > 0) {
            showProgressDialog();
            mHCRequester.commentMeet(mMeetCommentDetail.getDynamicid(), mCommentText.getText().toString(), REQUEST_COMMIT_COMMENT);
        } else {
            ToastUtil.showShortToast(this, "请输入评论内容");
        }
    }

    /**
     * 显示隐藏详情
     * @param show  是否显示详情
     */
    private void displayMeetDetail(boolean show) {
        // The bottom bar and status area are always in the opposite state to the detail layout, so
        // exactly one of the two views is on screen.
        findViewById(R.id.bottom).setVisibility(show ? View.GONE : View.VISIBLE);
        findViewById(R.id.meet_status_layout).setVisibility(show ? View.GONE : View.VISIBLE);

        findViewById(R.id.meet_detail_layout).setVisibility(!show ? View.GONE : View.VISIBLE);
    }

    /**
     * 显示隐藏评论
     * @param show  是否显示评论输入
     */
    private void displayMeetComment(boolean show) {
        View meetDetailLayout = findViewById(R.id.meet_detail_layout);

        findViewById(R.id.commit_comment).setVisibility(show ? View.VISIBLE : View.GONE);
        meetDetailLayout.findViewById(R.id.input_comment_layout).setVisibility(show ? View.VISIBLE : View.GONE);

        // Stored comments appear only in read mode and only when the status is 6, the state in
        // which fillData filled those views.
        boolean showCommentDetail = (!show && mMeetDetail.getStatus() == 6);
        meetDetailLayout.findViewById(R.id.my_comment_layout).setVisibility(showCommentDetail ? View.VISIBLE : View.GONE);
        meetDetailLayout.findViewById(R.id.other_comment_layout).setVisibility(showCommentDetail ? View.VISIBLE : View.GONE);
    }

    @Override
    protected int getContentViewId() {
        return R.layout.activity_meet_message;
    }


    @Override
    public void onBackPressed() {
        // 处理评论详情的返回
        if (findViewById(R.id.meet_detail_layout).getVisibility() == View.VISIBLE) {
            displayMeetDetail(false);
        } else {
            super.onBackPressed();
        }
    }

    /////////////////////////////处理请求响应////////////////////////////////////////////////


    @Override
    public void onRequestSuccess(int requestCode, int responseCode, String response) {

        // A response that arrives but carries a code other than SUCCESS is handled like a failed
        // request, with a null error.
        if (responseCode == ResultCode.SUCCESS) {
            switch (requestCode) {
                case REQUEST_DETAIL:
                    // Dismissed here, for this code only, so that after an action the dialog stays
                    // up until the refreshed detail arrives and is drawn.
                    dismissProgressDialog();
                    mMeetDetail = JsonUtil.parseObject(response, MeetDetail.class);
                    if (mMeetDetail != null) {
                        fillData();
                    } else {
                        // A body that cannot be parsed into MeetDetail gets the same handling as a
                        // failed detail request, so fillData never runs with a null detail.
                        onRequestFailure(requestCode, null);
                    }
                    break;
                case REQUEST_AGREE_MEET:
                    ToastUtil.showShortToast(this, "同意约见成功");
                    // Each action's success toasts and then fetches the detail again; the redraw
                    // brings in the new status, buttons and progress.
                    requestMeetDetail();
                    break;
                case REQUEST_REJECT_MEET:
                    ToastUtil.showShortToast(this, "拒绝约见成功");
                    requestMeetDetail();
                    break;
                case REQUEST_CONFIRM_MEET:
                    ToastUtil.showShortToast(this, "确认见面成功");
                    requestMeetDetail();
                    break;
                case REQUEST_CANCEL_CONFIRM_MEET:
                    ToastUtil.showShortToast(this, "取消见面成功");
                    requestMeetDetail();
                    break;
                case REQUEST_COMMIT_COMMENT:
                    ToastUtil.showShortToast(this, "评论成功");
                    // The activity closes after a successful comment instead of refreshing.
                    finish();
                    break;
            }
        } else {
            // Goes through the same failure path so that the dialog is dismissed and a toast names
            // the failed step.
            onRequestFailure(requestCode, null);
        }
    }

    @Override
    public void onRequestFailure(int requestCode, Throwable error) {
        // Every failure dismisses the progress dialog first, so a failed action does not leave the
        // screen blocked.
        dismissProgressDialog();
        switch (requestCode) {
            case REQUEST_DETAIL:
                ToastUtil.showShortToast(this, "约见详情获取失败");
                break;
            case REQUEST_AGREE_MEET:
                ToastUtil.showShortToast(this, "同意约见失败");
                break;
            case REQUEST_REJECT_MEET:
                ToastUtil.showShortToast(this, "拒绝约见失败");
                break;
            case REQUEST_CONFIRM_MEET:
                ToastUtil.showShortToast(this, "确认见面失败");
                break;
            case REQUEST_CANCEL_CONFIRM_MEET:
                ToastUtil.showShortToast(this, "取消见面失败，对方可能已取消见面");
                break;
            case REQUEST_COMMIT_COMMENT:
                ToastUtil.showShortToast(this, "评论失败");
                break;
        }

    }

}
