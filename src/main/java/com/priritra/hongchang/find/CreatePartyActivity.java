/*
 * Extends the status-creation screen of CreateStatusActivity into a party post. It hides the
 * hongquan row and the base my-location row, inserts the party layout directly after that hidden
 * row, and allows one photo. The inserted rows collect a time, a party location, the poster's
 * current location, a head count and a fee. The validation and submission hooks are overridden so
 * that a post is accepted only with all of these, and it is sent through createPartyStatus. Picker
 * results are handled here by request code, and unknown codes are passed to the base class.
 */
package com.priritra.hongchang.find;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.calvano.lib.ui.DepthRadioGroup;
import com.calvano.lib.util.DateTimeUtil;
import com.calvano.lib.util.SystemUtil;
import com.calvano.lib.util.ToastUtil;
import com.priritra.hongchang.R;
import com.priritra.hongchang.common.LocationSelectActivity;
import com.priritra.hongchang.entity.SelectLocation;

/**
 * 聚会（多加一个定位和时间和参与人数限制）
 */
public class CreatePartyActivity extends CreateStatusActivity implements View.OnClickListener, OSSCompletedCallback<PutObjectRequest, PutObjectResult> {

    /**
     * The three codes differ from each other so that onActivityResult can route them; any other
     * code is passed to the base class.
     */
    private static final int REQUEST_SELECT_TIME = 10;
    private static final int REQUEST_SELECT_PARTY_LOCATION = 11;
    private static final int REQUEST_SELECT_CURRENT_LOCATION = 12;
    private TextView mDateTimeView;
    private TextView mPartyLocationView;
    private SelectLocation mPartyLocation;
    private EditText mPersonCountView;
    private EditText mMoneyView;
    private DepthRadioGroup mRadioGroup;
    /**
     * 0 means no time has been picked, and checkSubmitData rejects it.
     */
    private long mSelectTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContentText.setHint("请输入聚会内容");
    }

    @Override
    protected void updateViewByType() {
        super.updateViewByType();
        findViewById(R.id.hongquan_layout).setVisibility(View.GONE);
        // Inflated without a parent, so it has no layout parent until addView inserts it below.
        View contentView = View.inflate(this, R.layout.activity_create_party, null);
        LinearLayout contentLayout = (LinearLayout) findViewById(R.id.content_layout);
        // find my_location_view
        View myLocationView = contentLayout.findViewById(R.id.my_location_layout);
        myLocationView.setVisibility(View.GONE);
        // Defaults to the end of the list; if the my-location row is a direct child, the party
        // layout goes right after it, e.g. a row at index 2 puts the party layout at index 3. A
        // row nested deeper is never matched, and the layout is then appended.
        int index = contentLayout.getChildCount();
        for (int i = 0; i < contentLayout.getChildCount(); i++) {
            if (contentLayout.getChildAt(i) == myLocationView) {
                index = i + 1;
                break;
            }
        }
        contentLayout.addView(contentView, index);
        mDateTimeView = (TextView) contentView.findViewById(R.id.choose_time);
        mPartyLocationView = (TextView) contentView.findViewById(R.id.party_location);
        // Rebinds the inherited location view to the one inside the inserted layout, because the
        // base row is now hidden; later location results write here.
        mMyLocationView = (TextView) contentView.findViewById(R.id.current_location);
        mPersonCountView = (EditText) contentView.findViewById(R.id.apply_count);

        // These are looked up in the whole content layout, not only the inserted one, so they may
        // come from either layout.
        mRadioGroup = (DepthRadioGroup) contentLayout.findViewById(R.id.pay_radio_group);
        mMoneyView = (EditText) contentLayout.findViewById(R.id.apply_money);
    }

    @Override
    protected void updateAddPhotoView() {
        // The add button shows only while no photo is held, which limits a party post to one
        // photo.
        mAddPhotoView.setVisibility(mUnhandlePhotoMap.size() < 1 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.time_layout:
                DateTimeSelectActivity.start(this, mSelectTime, 3, 180, REQUEST_SELECT_TIME);
                break;
            case R.id.party_location_layout:
                Intent intent = new Intent(this, LocationSelectActivity.class);
                intent.putExtra("EXTRA_INIT_LOCATION", mPartyLocation);
                startActivityForResult(intent, REQUEST_SELECT_PARTY_LOCATION);
                break;
            case R.id.current_location_layout:
                Intent intent2 = new Intent(this, LocationSelectActivity.class);
                intent2.putExtra("EXTRA_INIT_LOCATION", mMyLocation);
                startActivityForResult(intent2, REQUEST_SELECT_CURRENT_LOCATION);
                break;
            default:
                // Ids not handled here, such as the photo and submit controls, go to the base
                // class.
                super.onClick(v);
        }
    }

    @Override protected void submitStatusData() {
        // An empty fee field gives 0 instead of being parsed.
        int money = 0;
        if (mMoneyView.getText().length() > 0) {
            money = SystemUtil.string2Int(mMoneyView.getText().toString());
        }
        // The fee is marked as self-paid when the pay_self button is checked; the coordinates are
        // sent as strings, or as null when unset.
        mHCRequester.createPartyStatus(mContentText.getText().toString(), getIsTop(), mCompletePhotoUrlList,
                mRadioGroup.getCheckedViewId() == R.id.pay_self,
                SystemUtil.string2Int(mPersonCountView.getText().toString()), money,
                mSelectTime, getPartyCity(),getPartyLng(),getPartyLat(),getMyCity(),
                getMyLng(), getMyLat(),
                REQUEST_SUBMIT);
    }

    @Override protected boolean checkSubmitData() {
        // Checks run in order and stop at the first failure; a head count or fee that is empty or
        // parses to 0 is rejected and gets focus.
        if (mContentText.getText().length() == 0) {
            ToastUtil.showShortToast(this, "请输入聚会内容");
            mContentText.requestFocus();
        } else if (mUnhandlePhotoMap.size() == 0) {
            ToastUtil.showShortToast(this, "请添加照片");
        } else if (mSelectTime <= 0) {
            ToastUtil.showShortToast(this, "请选择聚会时间");
        } else if (getPartyLat() == null || getPartyLng() == null) {
            ToastUtil.showShortToast(this, "请选择聚会地点");
        } else if (mPersonCountView.getText().length() == 0 || SystemUtil.string2Int(mPersonCountView.getText().toString()) == 0) {
            ToastUtil.showShortToast(this, "请输入报名人数");
            mPersonCountView.requestFocus();

        } else if (mMoneyView.getText().length() == 0 || SystemUtil.string2Int(mMoneyView.getText().toString()) == 0) {
            ToastUtil.showShortToast(this, "请输入报名费用");
            mMoneyView.requestFocus();
        } else {
            return true;
        }
        return false;
    }

    /**
     * Returns null when no party place has been picked.
     */
    protected String getPartyCity() {
        return mPartyLocation != null ? mPartyLocation.city : null;
    }

    protected String getPartyLng() {
        // Returns a value only when the longitude is positive, so 0 or any negative longitude
        // comes back as null and checkSubmitData treats it as no place.
        return mPartyLocation != null && mPartyLocation.longitude > 0 ? String.valueOf(mPartyLocation.longitude) : null;
    }

    protected String getPartyLat() {
        // Follows the same rule: a latitude of 0 or below returns null and blocks submission.
        return mPartyLocation != null && mPartyLocation.latitude > 0 ? String.valueOf(mPartyLocation.latitude) : null;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Non-OK results are dropped here, so the base class never sees them, including for its
        // own request codes.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_SELECT_PARTY_LOCATION:
                    mPartyLocation = (SelectLocation) data.getSerializableExtra("EXTRA_SELECT_LOCATION");
                    if (mPartyLocation == null) {
                        mPartyLocationView.setText(null);
                    } else {
                        // Shows the place name when it has one and otherwise falls back to the
                        // address.
                        mPartyLocationView.setText(TextUtils.isEmpty(mPartyLocation.name) ? mPartyLocation.address : mPartyLocation.name);
                    }
                    break;
                case REQUEST_SELECT_CURRENT_LOCATION:
                    // Replaces the inherited current location that getMyCity, getMyLng and
                    // getMyLat read from at submit time.
                    mMyLocation = (SelectLocation) data.getSerializableExtra("EXTRA_SELECT_LOCATION");
                    if (mMyLocation == null) {
                        mMyLocationView.setText(null);
                    } else {
                        mMyLocationView.setText(TextUtils.isEmpty(mMyLocation.name) ? mMyLocation.address : mMyLocation.name);
                    }
                    break;
                case REQUEST_SELECT_TIME:
                    mSelectTime = data.getLongExtra("EXTRA_SELECT_TIME", 0);
                    mDateTimeView.setText(mSelectTime == 0 ? null : DateTimeUtil.formatDateTime(mSelectTime));
                    break;
                default:
                    // Codes not listed here, e.g. photo results, are handled by the base class.
                    super.onActivityResult(requestCode, resultCode, data);
            }
        }

    }
}
