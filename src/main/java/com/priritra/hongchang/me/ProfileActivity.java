/*
 * Shows the signed-in user's profile and sends each edit to a child screen, writing the returned
 * values back into one SelfDetail. onCreate loads the detail through MeRequester, and its replies
 * arrive in onRequestSuccess or onRequestFailure, keyed by the request code that was passed in.
 * fillDetail then copies every field into the views. Text fields are edited in
 * ProfileInputActivity, city and constellation in their own pickers, and onActivityResult applies
 * whatever value comes back. A new avatar goes through a gallery pick, a crop into a temporary
 * file, an upload and then a profile update; when the update succeeds, the local cropped image is
 * shown.
 */
package com.priritra.hongchang.me;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.calvano.lib.util.DensityUtil;
import com.calvano.lib.util.JsonUtil;
import com.calvano.lib.util.SystemUtil;
import com.calvano.lib.util.ToastUtil;
import com.facebook.drawee.view.SimpleDraweeView;
import com.priritra.hongchang.BaseActivity;
import com.priritra.hongchang.R;
import com.priritra.hongchang.entity.SelfDetail;
import com.priritra.hongchang.net.MeRequester;
import com.priritra.hongchang.util.HCImageUtil;

import java.io.File;

/**
 * 个人资料界面
 */
public class ProfileActivity extends BaseActivity implements View.OnClickListener, OSSCompletedCallback<PutObjectRequest, PutObjectResult> {

    /**
     * Key under which child screens return their result; onActivityResult reads it as a String for
     * field edits and as a serialized SelfDetail for REQUEST_VERIFY.
     */
    public static final String EXTRA_RETURN_DATA = "EXTRA_RETUREN_DATA";

    /**
     * Private code for the first detail load, kept apart from the public codes below.
     */
    private static final int REQUEST_SELF_DETAIL = 12;                              // 获取个人详细资料的请求

    /**
     * These public codes serve as startActivityForResult request codes and also as the field type
     * that ProfileInputActivity switches on, so onActivityResult can tell which field came back.
     */
    public static final int REQUEST_VERIFY = 1;                                     // 验证
    public static final int REQUEST_HEADER = 2;                                     // 头像
    /**
     * Result of the crop screen started after a gallery pick; it is also reported as the failure
     * code when the cropped file is missing.
     */
    public static final int REQUEST_HEADER_CROP = 21;                               // 头像裁剪
    public static final int REQUEST_NAME = 3;                                       // 昵称
    public static final int REQUEST_QIANMING = 4;                                   // 签名
    public static final int REQUEST_SEX = 5;                                        // 性别
    public static final int REQUEST_CITY = 6;                                       // 地区
    public static final int REQUEST_HEIGHT = 7;                                     // 身高
    public static final int REQUEST_WEIGHT = 8;                                     // 体重
    public static final int REQUEST_CAREER = 9;                                     // 职业
    public static final int REQUEST_CONSTELLATION = 10;                             // 星座
    public static final int REQUEST_SCHOOL = 11;                                    // 学校

    /**
     * Set from the server reply in onRequestSuccess and then changed in place by onActivityResult;
     * it is null until the first load succeeds.
     */
    private SelfDetail mSelfDetail;                                                 // 自己详细信息
    /**
     * New random path for each avatar pick; it receives the crop output, is uploaded, is shown as
     * the avatar once the update succeeds, and is deleted in onDestroy.
     */
    private String mCropImagePath;                                                  // 需要裁剪的照片路径
    /**
     * Remote path built from the uploaded object's key in onSuccess; it is sent in the profile
     * update and stored in mSelfDetail only after the reply succeeds.
     */
    private String mUploadedPath;                                                   // 已经上传的照片路径
    private MeRequester mMeRequester;                                               // 我的相关请求

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle("个人资料");

        // This activity is passed twice; replies are handled by onRequestSuccess and
        // onRequestFailure, and both of them dismiss the progress dialog.
        mMeRequester = new MeRequester(this, this);
        showProgressDialog();
        mMeRequester.requestSelfDetail(1, REQUEST_SELF_DETAIL);
    }

    @Override
    protected int getContentViewId() {
        return R.layout.activity_profile;
    }

    /**
     * 填充数据
     */
    private void fillDetail() {
        // Every edit path ends here, and it re-reads all fields from mSelfDetail instead of
        // updating one view; content_layout is made visible here, so it is shown only once a
        // detail has been loaded.
        findViewById(R.id.content_layout).setVisibility(View.VISIBLE);

        ((SimpleDraweeView) findViewById(R.id.header)).setImageURI(mSelfDetail.getHeaderurl());
        ((TextView) findViewById(R.id.nickname)).setText(mSelfDetail.getUsername());
        ((TextView) findViewById(R.id.qianming)).setText(mSelfDetail.getSignature());
        ((TextView) findViewById(R.id.sex)).setText(mSelfDetail.getSexString());
        ((TextView) findViewById(R.id.city)).setText(mSelfDetail.getCity());
        ((TextView) findViewById(R.id.height)).setText(String.valueOf(mSelfDetail.getHeight()));
        ((TextView) findViewById(R.id.weight)).setText(String.valueOf(mSelfDetail.getWeight()));
        ((TextView) findViewById(R.id.caree)).setText(mSelfDetail.getProfession());
        ((TextView) findViewById(R.id.constellation)).setText(mSelfDetail.getStarsignStr());
        ((TextView) findViewById(R.id.school)).setText(mSelfDetail.getSchool());
    }

    @Override
    protected void onEventCodeReceived(int code) {
        // Event code 1002 closes this screen; any other code is ignored.
        if (code == 1002) {
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.header_layout:
                // Starts the avatar flow; the picked image comes back under REQUEST_HEADER and is
                // cropped in onActivityResult.
                HCImageUtil.pickImageFromGallery(this, REQUEST_HEADER);
                break;
            case R.id.nickname_layout:
            case R.id.qianming_layout:
            case R.id.sex_layout:
            case R.id.height_layout:
            case R.id.weight_layout:
            case R.id.caree_layout:
            case R.id.school_layout:
                // The request code equals the field type, so onActivityResult can choose the
                // setter from it; the whole SelfDetail is sent so the input screen can prefill the
                // current value.
                int type = getProfileType(v.getId());
                Intent intent = new Intent(this, ProfileInputActivity.class);
                intent.putExtra(ProfileInputActivity.EXTRA_TYPE, type);
                intent.putExtra(ProfileInputActivity.EXTRA_VALUE, mSelfDetail);
                startActivityForResult(intent, type);
                break;
            case R.id.city_layout:
                // The city picker receives no current value; its String result comes back under
                // EXTRA_RETURN_DATA and is stored with setCity.
                intent = new Intent(this, CitySelectActivity.class);
                startActivityForResult(intent, REQUEST_CITY);
                break;
            case R.id.constellation_layout:
                // The returned value is parsed to an int and stored with setStarsign.
                intent = new Intent(this, ConstellationActivity.class);
                intent.putExtra(ProfileInputActivity.EXTRA_VALUE, mSelfDetail);
                startActivityForResult(intent, REQUEST_CONSTELLATION);
                break;
        }
    }

    /**
     * 根据按钮的id获取对应的请求类型
     * @param id id
     * @return 请求类型
     */
    private int getProfileType(int id) {
        // Any id not listed returns -1; onClick calls this only for the seven input-screen rows,
        // and each of them has a case.
        int type = -1;
        switch (id) {
            case R.id.nickname_layout:
                type = REQUEST_NAME;
                break;
            case R.id.qianming_layout:
                type = REQUEST_QIANMING;
                break;
            case R.id.sex_layout:
                type = REQUEST_SEX;
                break;
            case R.id.height_layout:
                type = REQUEST_HEIGHT;
                break;
            case R.id.weight_layout:
                type = REQUEST_WEIGHT;
                break;
            case R.id.caree_layout:
                type = REQUEST_CAREER;
                break;
            case R.id.school_layout:
                type = REQUEST_SCHOOL;
                break;
        }
        return type;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled child screen leaves mSelfDetail and the views unchanged.
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_VERIFY) {
                // Verification returns a whole SelfDetail, which replaces the current one.
                mSelfDetail = (SelfDetail) data.getSerializableExtra(EXTRA_RETURN_DATA);
                fillDetail();
            } else if (requestCode == REQUEST_HEADER) {
                Uri uri = data.getData();
                if (uri != null) {
                    // Each pick gets its own random file path, and the crop screen writes its
                    // output there.
                    mCropImagePath = HCImageUtil.createRandomImageFileName();
                    File file = new File(mCropImagePath);
                    HCImageUtil.cropImage(this, uri, file, DensityUtil.dip2px(this, 100), REQUEST_HEADER_CROP);
                }
            } else if (requestCode == REQUEST_HEADER_CROP) {
                // Uploads only if the crop actually wrote the file; otherwise the failure path
                // shows the avatar error toast.
                if (!TextUtils.isEmpty(mCropImagePath) && new File(mCropImagePath).exists()) {
                    showProgressDialog();
                    // If the stored path carries a file scheme, it is cut down to its plain path
                    // before being opened as a File for upload.
                    Uri uri = Uri.parse(mCropImagePath);
                    if ("file".equals(uri.getScheme())) {
                        mCropImagePath = uri.getPath();
                    }
                    // The upload result arrives in onSuccess or onFailure below; the progress
                    // dialog shown above stays up through the later profile update.
                    HCImageUtil.uploadFileToAliyun(this, new File(mCropImagePath), null, this);
                } else {
                    onRequestFailure(REQUEST_HEADER_CROP, null);
                }
            } else {
                // Every other request code returns a String; numeric fields reuse it through
                // string2Int. For example, choosing 男 in ProfileInputActivity returns "2", so
                // setSex(2) is called here.
                String resultValue = data.getStringExtra(EXTRA_RETURN_DATA);
                int value = SystemUtil.string2Int(resultValue);
                switch (requestCode) {
                    case REQUEST_NAME:
                        mSelfDetail.setUsername(resultValue);
                        break;
                    case REQUEST_QIANMING:
                        mSelfDetail.setSignature(resultValue);
                        break;
                    case REQUEST_SEX:
                        mSelfDetail.setSex(value);
                        break;
                    case REQUEST_CITY:
                        mSelfDetail.setCity(resultValue);
                        break;
                    case REQUEST_HEIGHT:
                        mSelfDetail.setHeight(value);
                        break;
                    case REQUEST_WEIGHT:
                        mSelfDetail.setWeight(value);
                        break;
                    case REQUEST_CAREER:
                        mSelfDetail.setProfession(resultValue);
                        break;
                    case REQUEST_CONSTELLATION:
                        mSelfDetail.setStarsign(value);
                        break;
                    case REQUEST_SCHOOL:
                        mSelfDetail.setSchool(resultValue);
                        break;
                }
                // Redraws all views after any field change.
                fillDetail();
            }
        }
    }

    @Override
    public void onRequestSuccess(int requestCode, int code, String data) {
        // Dismissed before the code is checked, so the dialog closes on success and on error
        // replies alike.
        dismissProgressDialog();
        // Only a reply code of 1 counts as success; anything else goes to onRequestFailure with a
        // null error.
        if (code == 1) {
            switch (requestCode) {
                case REQUEST_SELF_DETAIL:
                    // If parsing yields null, it is reported as a failed detail load.
                    mSelfDetail = JsonUtil.parseObject(data, SelfDetail.class);
                    if (mSelfDetail != null) {
                        fillDetail();
                    } else {
                        onRequestFailure(requestCode, null);
                    }
                    break;
                // Reply to the avatar update sent from onSuccess. A local broadcast announces the
                // profile change, and the cropped local file is shown directly instead of loading
                // the remote path.
                case REQUEST_HEADER:
                    sendLocalBroadcast("com.priritra.hongchang.ACTION_PROFILE_CHANGED");
                    mSelfDetail.setHeaderurl(mUploadedPath);
                    ((SimpleDraweeView) findViewById(R.id.header)).setImageDrawable(Drawable.createFromPath(mCropImagePath));
                    ToastUtil.showShortToast(this, "头像更新成功");
                    break;
            }
        } else {
            onRequestFailure(requestCode, null);
        }
    }

    @Override
    public void onRequestFailure(int requestCode, Throwable e) {
        dismissProgressDialog();
        // Crop failures and avatar-update failures share one message; other request codes only
        // dismiss the dialog.
        switch (requestCode) {
            case REQUEST_HEADER_CROP:
            case REQUEST_HEADER:
                ToastUtil.showShortToast(this, "头像更新失败");
                break;
            case REQUEST_SELF_DETAIL:
                ToastUtil.showShortToast(this, "个人资料获取失败");
                break;
        }
    }

    /**
     * Deletes the last cropped avatar file, if a path was ever set; the result of delete is
     * ignored.
     */
    private void removeCachePhoto() {
        if (!TextUtils.isEmpty(mCropImagePath)) {
            File file = new File(mCropImagePath);
            file.delete();
        }
    }

    @Override
    protected void onDestroy() {
        // The temporary crop file is removed when the screen is destroyed, after it may already
        // have been shown as the avatar.
        removeCachePhoto();
        super.onDestroy();
    }

    @Override
    public void onSuccess(PutObjectRequest request, PutObjectResult result) {
        // Turns the uploaded object's key into the full path kept for the avatar, then sends it as
        // a profile update whose reply comes back under REQUEST_HEADER.
        mUploadedPath = HCImageUtil.assembleAliyunFilePath(request.getObjectKey());
        mMeRequester.updateSelfDetail(15, mUploadedPath, REQUEST_HEADER);
    }

    @Override
    public void onFailure(PutObjectRequest request, ClientException clientException, ServiceException serviceException) {
        // Posted to the main thread so the dialog and toast are handled there, whichever thread
        // the upload callback runs on.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissProgressDialog();
                ToastUtil.showShortToast(ProfileActivity.this, "头像上传失败");
            }
        });
    }
}
