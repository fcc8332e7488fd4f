/*
 * Lets the user report a user or a status by picking one of five reasons and optionally typing
 * extra text, then sends the report through HCRequester. onCreate closes the screen at once when
 * neither id extra is present. Tapping a reason's row checks that row's radio button. On submit,
 * the checked button is mapped to a reason number from 1 to 5 and an object type, and a progress
 * dialog is shown. Both request callbacks dismiss that dialog. Only a SUCCESS result code leads to
 * the thank-you dialog; any other code is handled like a failed request.
 */
package com.priritra.hongchang.common;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;

import com.calvano.lib.ui.DepthRadioGroup;
import com.calvano.lib.util.ToastUtil;
import com.priritra.hongchang.BaseActivity;
import com.priritra.hongchang.R;
import com.priritra.hongchang.net.HCRequester;
import com.priritra.hongchang.net.ResultCode;

public class ReportActivity extends BaseActivity implements View.OnClickListener {

    /**
     * When this is non-empty the report targets the user (type 1), even if a status id is also
     * given; submitReport reads it from the intent again.
     */
    public static final String EXTRA_USER_ID = "EXTRA_USER_ID";    // extra 举报的用户id

    public static final String EXTRA_STATUS_ID = "EXTRA_STATUS_ID";    // extra 举报动态id

    private static final int REQUEST_REPORT = 1;    // 请求编号-提交举报

    /**
     * Holds the five reason radio buttons; submitReport asks it which one is checked and does
     * nothing else without a checked view.
     */
    private DepthRadioGroup mReasonGroup;

    /**
     * Free text that is sent with every report, whichever reason is checked, and may be an empty
     * string.
     */
    private EditText mOtherReasonText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle("举报详情");

        String userId = getIntent().getStringExtra(EXTRA_USER_ID);
        String statusId = getIntent().getStringExtra(EXTRA_STATUS_ID);

        // An intent carrying only one of the two ids is accepted; when finishing here initViews is
        // skipped, so both view fields stay unset.
        if (TextUtils.isEmpty(userId) && TextUtils.isEmpty(statusId)) {    // 没有对象id,不能进行举报
            finish();

        } else {
            initViews();
        }
    }

    /**
     * Must run before submitReport, which reads both fields.
     */
    private void initViews() {
        mOtherReasonText = (EditText) findViewById(R.id.other_reason);
        mReasonGroup = (DepthRadioGroup) findViewById(R.id.reason_group);
    }

    @Override
    public void onClick(View view) {
        // All five row layouts go to reasonSelect, so tapping anywhere on a row selects its
        // reason; ids not listed here are ignored.
        switch (view.getId()) {
            case R.id.pornographic_layout:
            case R.id.fraud_layout:
            case R.id.politics_layout:
            case R.id.gamble_layout:
            case R.id.other_layout:
                reasonSelect(view);
                break;

            case R.id.submit_report:    // 提交举报
                submitReport();
                break;
        }
    }

    private void submitReport() {    // 提交举报
        // No checked view means no reason was chosen, so only the toast is shown and no request is
        // made.
        if (mReasonGroup.getCheckedView() != null) {

            // Shown before the request is sent; onRequestSuccess and onRequestFailure both dismiss
            // it.
            showProgressDialog();
            int checkReasonBtnId = mReasonGroup.getCheckedViewId();

            // The two arrays are parallel: the button at index i maps to the reason number at
            // index i, e.g. R.id.politics at index 2 gives 3.
            int[] btnIds = new int[] {R.id.pornographic, R.id.fraud, R.id.politics, R.id.gamble, R.id.other};
            int[] reasonIds = new int[] {1, 2, 3, 4, 5};

            // Starts at the last number (5, the same one as R.id.other) and keeps it if the
            // checked id matches none of the buttons.
            int reasonId = reasonIds[reasonIds.length - 1];

            for (int i = 0; i < btnIds.length; i++) {
                if (checkReasonBtnId == btnIds[i]) {
                    reasonId = reasonIds[i];
                    break;
                }
            }

            String userId = getIntent().getStringExtra(EXTRA_USER_ID);

            String statusId = getIntent().getStringExtra(EXTRA_STATUS_ID);

            int objType = 1;    // 举报对象类型(1:用户 2:动态)

            // Type 2 is chosen only when the user id is empty; onCreate has already ensured the
            // status id is then non-empty.
            if (TextUtils.isEmpty(userId)) {
                objType = 2;
            }

            String otherReason = mOtherReasonText.getText().toString();    // 其它原因

            // 调用举报接口
            HCRequester requester = new HCRequester(this, this);
            // Both ids are passed as read from the intent, so the one that was not supplied is
            // null.
            requester.reportGoddness(objType, reasonId, userId, statusId, otherReason, REQUEST_REPORT);

        } else {
            ToastUtil.showShortToast(this, "请选择举报类型");
        }
    }

    private void reasonSelect(View view) {    // 原因选中

        // Parallel to btnIds; the radio button is searched for inside the tapped row, so each
        // button must sit within its own row layout.
        int[] layoutIds = new int[] {R.id.pornographic_layout, R.id.fraud_layout, R.id.politics_layout, R.id.gamble_layout, R.id.other_layout};
        int[] btnIds = new int[] {R.id.pornographic, R.id.fraud, R.id.politics, R.id.gamble, R.id.other};

        for (int i = 0; i < layoutIds.length; i++) {
            if (view.getId() == layoutIds[i]) {
                RadioButton radio = (RadioButton) view.findViewById(btnIds[i]);
                radio.setChecked(true);
            }
        }
    }

    @Override
    protected int getContentViewId() {
        return R.layout.activity_report;
    }

    @Override
    public void onRequestSuccess(int requestCode, int messageCode, String response) {
        dismissProgressDialog();

        // A non-success code is passed on as a failure with a null throwable, so both outcomes
        // share the dismiss-and-toast handling.
        if (messageCode == ResultCode.SUCCESS) {
            showMessageDialog("举报成功", "感谢您的举报，我们会尽快处理", "确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // The screen closes only once the user confirms the dialog.
                    finish();
                }
            });

        } else {
            onRequestFailure(requestCode, null);
        }

    }

    @Override
    public void onRequestFailure(int requestCode, Throwable throwable) {
        dismissProgressDialog();
        ToastUtil.showShortToast(this, "举报失败");
    }

}
