/*
 * A screen that creates a meeting request with the user whose id arrives in EXTRA_TARGET_ID, and
 * that closes at once when the id is missing. On creation it binds the views, keeps a live
 * character-count hint for the arrangement text, and starts a location client whose first fix
 * fills in a default place. Clicks open the time picker, the location picker or the recharge
 * screen; the picker results land in onActivityResult and set mSelectTime and mSelectLocation.
 * Commit validates those values, shows a progress dialog and sends createMeet, and the request
 * callbacks close the dialog and report the outcome.
 */
package com.priritra.hongchang.find;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.mapapi.model.LatLng;
import com.calvano.lib.ui.DepthRadioGroup;
import com.calvano.lib.util.DateTimeUtil;
import com.calvano.lib.util.SystemUtil;
import com.calvano.lib.util.ToastUtil;
import com.priritra.hongchang.BaseActivity;
import com.priritra.hongchang.R;
import com.priritra.hongchang.common.LocationSelectActivity;
import com.priritra.hongchang.common.RechargeActivity;
import com.priritra.hongchang.entity.SelectLocation;
import com.priritra.hongchang.net.HCRequester;
import com.priritra.hongchang.net.ResultCode;
import com.priritra.hongchang.util.LocationUtil;

public class CreateMeetActivity extends BaseActivity implements View.OnClickListener, BDLocationListener {

    public static final String EXTRA_TARGET_ID = "EXTRA_TARGET_ID";
    /**
     * A network request code, matched in the request callbacks; the other two codes are matched in
     * onActivityResult.
     */
    private static final int REQUEST_COMMIT = 1;
    private static final int REQUEST_SELECT_LOCATION = 2;
    private static final int REQUEST_SELECT_TIME = 3;

    private TextView mDateTimeView;
    private EditText mMoneyText;
    private TextView mAddressView;
    private EditText mArrangeContentText;
    private TextView mArrangeContentTip;

    private LocationClient mLocClient;

    /**
     * 0 means no time has been picked yet, and checkCommitData rejects it.
     */
    private long mSelectTime;
    /**
     * Stays null until the first location fix or a picker result arrives, and commitData reads its
     * address without a null check, so it must only run after checkCommitData passes.
     */
    private SelectLocation mSelectLocation;
    private String mTargetId;

    private HCRequester mHCRequester;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("约见");
        mTargetId = getIntent().getStringExtra(EXTRA_TARGET_ID);
        // Returns before the client and views are set up, which is why onDestroy checks mLocClient
        // for null.
        if (TextUtils.isEmpty(mTargetId)) {
            finish();
            return;
        }
        // Each request carries a code such as REQUEST_COMMIT, and the callbacks below use that
        // code to tell requests apart.
        mHCRequester = new HCRequester(this, this);
        mDateTimeView = (TextView) findViewById(R.id.time);
        mMoneyText = (EditText) findViewById(R.id.money);
        mArrangeContentText = (EditText) findViewById(R.id.arrange_content);
        mArrangeContentTip = (TextView) findViewById(R.id.arrange_tip);
        mAddressView = (TextView) findViewById(R.id.address);
        mArrangeContentText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Below 20 characters the hint counts up to the minimum, e.g. 5 typed gives 15
                // still needed; from 20 on it counts down from 300, e.g. 120 typed gives 180 left
                // and exactly 20 gives 280.
                StringBuilder sb = new StringBuilder();
                if (s.length() < 20) {
                    sb.append("还需要输入");
                    sb.append(20 - s.length());
                    sb.append("字");
                } else {
                    sb.append("还可输入");
                    sb.append(300 - s.length());
                    sb.append("字");
                }
                mArrangeContentTip.setText(sb);
            }
        });

        // Fixes are delivered to onReceiveLocation; start must come before requestLocation for the
        // request to be served.
        mLocClient = LocationUtil.createLocationClient(this, this);
        mLocClient.start();
        mLocClient.requestLocation();
    }

    @Override
    public void onReceiveLocation(BDLocation bdLocation) {
        // Only the first fix is used, and only while nothing is selected, so a place chosen in the
        // picker is never overwritten by a later fix.
        if (mSelectLocation == null) {
            LatLng latLng = new LatLng(bdLocation.getLatitude(), bdLocation.getLongitude());
            mSelectLocation = new SelectLocation().fill(bdLocation.getCity(), latLng, null, bdLocation.getAddrStr());
            mAddressView.setText(mSelectLocation.address);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.commit:
                if (checkCommitData()) {
                    commitData();
                }
                break;
            case R.id.time_layout:
                // The current selection is passed as the starting value, and the choice returns
                // under REQUEST_SELECT_TIME.
                DateTimeSelectActivity.start(this, mSelectTime, 1, 30, REQUEST_SELECT_TIME);
                break;
            case R.id.recharge:
                startActivity(RechargeActivity.class);
                break;
            case R.id.location_layout:
                Intent intent = new Intent(this, LocationSelectActivity.class);
                // Passes the current place, which may still be null, as the picker's starting
                // point.
                intent.putExtra("EXTRA_INIT_LOCATION", mSelectLocation);
                startActivityForResult(intent, REQUEST_SELECT_LOCATION);
                break;
        }
    }

    private void commitData() {
        showProgressDialog();
        // Falls back to 1 when the checked button matches none of the four ids; otherwise eat,
        // movie, shoot and travel give 1 to 4.
        int type = 1;
        switch (((DepthRadioGroup) findViewById(R.id.meet_type)).getCheckedViewId()) {
            case R.id.eat:
                type = 1;
                break;
            case R.id.movie:
                type = 2;
                break;
            case R.id.shoot:
                type = 3;
                break;
            case R.id.travel:
                type = 4;
                break;
        }

        // The money text is parsed again here, after checkCommitData has already confirmed it is
        // at least 10000.
        mHCRequester.createMeet(mTargetId, type, mSelectTime, mSelectLocation.address, SystemUtil.string2Int(mMoneyText.getText().toString()), mArrangeContentText.getText().toString(), REQUEST_COMMIT);
    }

    private boolean checkCommitData() {
        // Checks run in order and stop at the first failure, showing one toast and returning
        // false; for example, a money value of 9999 passes the empty check but fails the 10000
        // minimum.
        if (mSelectTime <= 0) {
            ToastUtil.showShortToast(this, "请选择约见时间");
        } else if (mSelectLocation == null) {
            ToastUtil.showShortToast(this, "请选择聚会地点");
        } else if (mMoneyText.getText().length() == 0) {
            ToastUtil.showShortToast(this, "请设置预约金");
            mMoneyText.requestFocus();
        } else if (SystemUtil.string2Int(mMoneyText.getText().toString()) < 10000) {
            ToastUtil.showShortToast(this, "预约金至少需要10000红券");
            mMoneyText.requestFocus();
        } else {
            return true;
        }
        return false;
    }

    @Override
    protected int getContentViewId() {
        return R.layout.activity_create_meet;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled picker leaves the current time and place as they were.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_SELECT_LOCATION:
                    // A missing extra clears the place, which blocks commit until a new one is
                    // picked; the location client will not fill it again unless another fix
                    // arrives.
                    mSelectLocation = (SelectLocation) data.getSerializableExtra("EXTRA_SELECT_LOCATION");
                    mAddressView.setText(mSelectLocation == null ? null : mSelectLocation.address);
                    break;
                case REQUEST_SELECT_TIME:
                    // A missing extra reads as 0, which clears the displayed time and counts as
                    // not selected.
                    mSelectTime = data.getLongExtra("EXTRA_SELECT_TIME", 0);
                    mDateTimeView.setText(mSelectTime == 0 ? null : DateTimeUtil.formatDateTime(mSelectTime));
                    break;
            }
        }
    }

    @Override
    public void onRequestSuccess(int requestCode, int statusCode, String data) {
        dismissProgressDialog();
        // Any status other than SUCCESS is an error. For a commit, three known codes get their own
        // toasts and any other code falls through to the generic failure toast.
        if (statusCode == ResultCode.SUCCESS) {
            switch (requestCode) {
                case REQUEST_COMMIT:
                    ToastUtil.showShortToast(this, "约见成功");
                    hideKeyboard(mArrangeContentText.getWindowToken());
                    finish();
                    break;
            }
        } else {
            if (requestCode == REQUEST_COMMIT) {
                dismissProgressDialog();
                switch (statusCode) {
                    case ResultCode.HAS_BEEN_BLACKLIST:
                        ToastUtil.showShortToast(this, "你已被对方拉黑，无法进行约见");
                        break;
                    case ResultCode.LOW_BALANCE:
                        ToastUtil.showShortToast(this, "红券余额不足");
                        break;
                    case ResultCode.LOW_APPOINT_MONEY:
                        ToastUtil.showShortToast(this, "预约金少于最低要求，无法进行约见");
                        break;
                    default:
                        onRequestFailure(requestCode, null);
                        break;
                }
            } else {
                onRequestFailure(requestCode, null);
            }
        }
    }

    @Override
    public void onRequestFailure(int requestCode, Throwable error) {
        dismissProgressDialog();
        switch (requestCode) {
            case REQUEST_COMMIT:
                ToastUtil.showShortToast(this, "创建约见失败");
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // the location client is not created when the activity finishes early in onCreate
        if (mLocClient != null) {
            // Unregistering first stops further fixes from reaching this activity after it is
            // destroyed.
            mLocClient.unRegisterLocationListener(this);
            mLocClient.stop();
        }
        super.onDestroy();
    }
}
