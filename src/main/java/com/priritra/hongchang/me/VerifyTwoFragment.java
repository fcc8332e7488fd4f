/*
 * Shows the user's profile as the second verification step, lets the user edit each field through
 * a child screen, and replaces the avatar through a pick, crop and upload chain. The SelfDetail
 * comes from VerifyActivity and is updated through its setters as results return. Each field edit
 * flags the host through setSelfDetailChanged and repaints through fillDetail. The avatar goes
 * from a gallery pick to a crop into a local file, then to an Aliyun OSS upload whose callback
 * sends the resulting URL to the server through MeRequester; the server's reply arrives in
 * onRequestSuccess. The next-step button advances the host only when checkProfile finds the
 * required fields filled.
 */
package com.priritra.hongchang.me;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.calvano.lib.util.DensityUtil;
import com.calvano.lib.util.SystemUtil;
import com.calvano.lib.util.ToastUtil;
import com.facebook.drawee.view.SimpleDraweeView;
import com.priritra.hongchang.BaseFragment;
import com.priritra.hongchang.R;
import com.priritra.hongchang.entity.SelfDetail;
import com.priritra.hongchang.net.MeRequester;
import com.priritra.hongchang.util.HCImageUtil;

import java.io.File;

public class VerifyTwoFragment extends BaseFragment implements View.OnClickListener
        , OSSCompletedCallback<PutObjectRequest, PutObjectResult> {

    /**
     * These codes serve as request codes for startActivityForResult. The profile ones are also
     * sent as the ProfileInputActivity.EXTRA_TYPE type, and REQUEST_HEADER is also the network
     * request type, so their values must stay distinct.
     */
    public static final int REQUEST_HEADER = 2;
    /**
     * Request code for the crop screen; onRequestFailure also receives it when the cropped file is
     * missing, so that case shares the avatar failure toast.
     */
    public static final int REQUEST_HEADER_CROP = 21;
    public static final int REQUEST_NAME = 3;
    public static final int REQUEST_QIANMING = 4;
    public static final int REQUEST_SEX = 5;
    public static final int REQUEST_CITY = 6;
    public static final int REQUEST_HEIGHT = 7;
    public static final int REQUEST_WEIGHT = 8;
    public static final int REQUEST_CAREER = 9;
    public static final int REQUEST_CONSTELLATION = 10;
    public static final int REQUEST_SCHOOL = 11;
    /**
     * Extra read in onActivityResult for the edited value of every non-avatar request; numeric
     * fields arrive as strings and are parsed with SystemUtil.string2Int.
     */
    public static final String EXTRA_RETURN_DATA = "EXTRA_RETUREN_DATA";

    @Override
    protected int getContentViewId() {
        return R.layout.fragment_verify_two;
    }

    /**
     * Local file that the crop writes into. A new name is made for each pick, the file is shown
     * after a successful server update, and it is deleted in onDestroyView.
     */
    private String mCropImagePath;

    /**
     * Full OSS URL of the uploaded avatar, set in onSuccess and copied into the profile only once
     * the server confirms the update.
     */
    private String mUploadedPath;

    /**
     * Profile being verified: fillDetail and checkProfile read it, and the result handlers write
     * to it.
     */
    private SelfDetail mSelfDetail;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The fragment is passed as the listener, and its onRequestSuccess and onRequestFailure
        // overrides handle the replies by request type.
        mMeRequester = new MeRequester(getContext(), this);

        // The cast requires the host to be VerifyActivity; the result handlers and nextStep cast
        // the same way.
        mSelfDetail = ((VerifyActivity) getActivity()).getSelfDetail();

        fillDetail();
    }

    /**
     * Copies every displayed field from mSelfDetail into the views and attaches the click
     * listeners. It runs again after each edit, which simply overwrites the texts and sets the
     * same listener again. Height and weight are shown with String.valueOf, so an unset 0 appears
     * as "0".
     */
    private void fillDetail() {
        getView().findViewById(R.id.content_layout).setVisibility(View.VISIBLE);
        ((SimpleDraweeView)getView().findViewById(R.id.header)).setImageURI(mSelfDetail.getHeaderurl());
        ((TextView)getView().findViewById(R.id.nickname)).setText(mSelfDetail.getUsername());
        ((TextView)getView().findViewById(R.id.sex)).setText(mSelfDetail.getSexString());
        ((TextView)getView().findViewById(R.id.city)).setText(mSelfDetail.getCity());
        ((TextView)getView().findViewById(R.id.height)).setText(String.valueOf(mSelfDetail.getHeight()));
        ((TextView)getView().findViewById(R.id.weight)).setText(String.valueOf(mSelfDetail.getWeight()));
        ((TextView)getView().findViewById(R.id.caree)).setText(mSelfDetail.getProfession());
        ((TextView)getView().findViewById(R.id.constellation)).setText(mSelfDetail.getStarsignStr());
        ((TextView)getView().findViewById(R.id.school)).setText(mSelfDetail.getSchool());

        // Every row that opens an editor or picker, plus the next-step button; a row missing here
        // does not react to taps even if onClick handles its id.
        int[] ids = new int[] {
            R.id.header_layout,
            R.id.next_step,
            R.id.qianming_layout,
            R.id.medal_layout,
            R.id.name_layout,
            R.id.sex_layout,
            R.id.city_layout,
            R.id.height_layout,
            R.id.weight_layout,
            R.id.caree_layout,
            R.id.constellation_layout,
            R.id.school_layout,
        };

        for (int i=0; i<ids.length; i++) {
            getView().findViewById(ids[i]).setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.next_step:
                nextStep();
                break;

            case R.id.header_layout:
                // The picked image returns to onActivityResult under REQUEST_HEADER, which then
                // starts the crop.
                HCImageUtil.pickImageFromGallery(this, REQUEST_HEADER);
                break;

            case R.id.name_layout:
            case R.id.qianming_layout:
            case R.id.sex_layout:
            case R.id.height_layout:
            case R.id.weight_layout:
            case R.id.caree_layout:
            case R.id.school_layout:
                // The profile type doubles as the request code, so onActivityResult can switch on
                // the same constant; for example, the height row sends type 7 and gets its result
                // back under requestCode 7.
                int type = getProfileType(v.getId());
                Intent intent = new Intent(getContext(), ProfileInputActivity.class);
                intent.putExtra(ProfileInputActivity.EXTRA_TYPE, type);
                intent.putExtra(ProfileInputActivity.EXTRA_VALUE, mSelfDetail);
                startActivityForResult(intent, type);
                break;

            case R.id.city_layout:
                intent = new Intent(getContext(), CitySelectActivity.class);
                // The city picker gets no current value; its answer returns under REQUEST_CITY as
                // a plain string.
                startActivityForResult(intent, REQUEST_CITY);
                break;

            case R.id.constellation_layout:
                intent = new Intent(getContext(), ConstellationActivity.class);
                intent.putExtra(ConstellationActivity.EXTRA_VALUE, mSelfDetail);
                startActivityForResult(intent, REQUEST_CONSTELLATION);
                break;

            case R.id.medal_layout:
                // The medal screen is opened without waiting for a result.
                startActivity(MedalActivity.class);
                break;
        }
    }

    /**
     * Maps a row id to its request constant. Any id outside the seven handled rows yields -1, but
     * onClick calls it only for those seven.
     */
    private int getProfileType(int id) {
        int type = -1;
        switch (id) {
            case R.id.name_layout:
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
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results that are not RESULT_OK are ignored, so backing out of a picker or editor leaves
        // the profile unchanged.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_HEADER) {
                Uri uri = data.getData();
                if (uri != null) {
                    // The generated name is kept in the field so that the crop result and the
                    // later cleanup refer to the same file.
                    mCropImagePath = HCImageUtil.createRandomImageFileName();
                    File file = new File(mCropImagePath);
                    // The crop size is given as 100 dp converted to pixels for the current screen.
                    HCImageUtil.cropImage(this, uri, file, DensityUtil.dip2px(getContext(), 100), REQUEST_HEADER_CROP);
                }

            } else if (requestCode == REQUEST_HEADER_CROP) {
                // An empty path or a file that does not exist means the crop produced nothing, and
                // this goes through the same failure path as a server error.
                if (TextUtils.isEmpty(mCropImagePath) || !new File(mCropImagePath).exists()) {
                    onRequestFailure(REQUEST_HEADER_CROP, null);

                } else {
                    // The dialog stays open until either the upload fails or the server answers
                    // the profile update.
                    showProgressDialog();
                    // A stored file: URI is reduced to a plain path before the File is built; a
                    // plain path has no scheme and passes through unchanged.
                    Uri uri = Uri.parse(mCropImagePath);
                    if ("file".equals(uri.getScheme()))
                        mCropImagePath = uri.getPath();
                    // The upload result arrives in this fragment's onSuccess or onFailure.
                    HCImageUtil.uploadFileToAliyun(getContext(), new File(mCropImagePath), null, this);
                }

            } else {
                ((VerifyActivity)getActivity()).setSelfDetailChanged();
                // Every other request code is a field edit. The value is read both as text and as
                // an int, and each case uses only the form it needs; for example, height "170" is
                // stored as 170, while a text field ignores the int.
                String value = data.getStringExtra(EXTRA_RETURN_DATA);
                int intValue = SystemUtil.string2Int(value);
                // An unmatched request code changes no field but still leads to the repaint below.
                switch (requestCode) {
                    case REQUEST_NAME:
                        mSelfDetail.setUsername(value);
                        break;

                    case REQUEST_QIANMING:
                        mSelfDetail.setSignature(value);
                        break;

                    case REQUEST_SEX:
                        mSelfDetail.setSex(intValue);
                        break;

                    case REQUEST_CITY:
                        mSelfDetail.setCity(value);
                        break;

                    case REQUEST_HEIGHT:
                        mSelfDetail.setHeight(intValue);
                        break;

                    case REQUEST_WEIGHT:
                        mSelfDetail.setWeight(intValue);
                        break;

                    case REQUEST_CAREER:
                        mSelfDetail.setProfession(value);
                        break;

                    case REQUEST_CONSTELLATION:
                        mSelfDetail.setStarsign(intValue);
                        break;

                    case REQUEST_SCHOOL:
                        mSelfDetail.setSchool(value);
                        break;
                }

                // Repaints every field so the edited row shows its new value.
                fillDetail();
            }

        }
    }

    /**
     * Advances the host only when the profile is complete; otherwise it shows a toast and stays on
     * this step.
     */
    private void nextStep() {
        if (checkProfile()) {
            VerifyActivity activity = (VerifyActivity) getActivity();
            activity.nextStep(this);
        } else {
            ToastUtil.showShortToast(getContext(), "个人资料不全，请先进行完善");
        }
    }

    /**
     * Requires a non-empty header URL, name, sex text, city, profession, star-sign text and
     * school, plus a positive height and weight. The &= lets every check run, and a single
     * failure, such as school "" or weight 0, makes the result false.
     */
    private boolean checkProfile() {
        boolean valid = true;
        String[] array = new String[]{mSelfDetail.getHeaderurl()
                , mSelfDetail.getUsername(), mSelfDetail.getSexString(), mSelfDetail.getCity()
                , mSelfDetail.getProfession(), mSelfDetail.getStarsignStr(), mSelfDetail.getSchool()};

        for (String v : array) {
            valid &= (!TextUtils.isEmpty(v));
        }
        valid &= (mSelfDetail.getHeight() > 0);
        valid &= (mSelfDetail.getWeight() > 0);

        return valid;
    }

    @Override
    public void onDestroyView() {
        // Deletes the last cropped file, if any, when the view is torn down; only the most recent
        // crop path is tracked.
        removeCachePhoto();

        super.onDestroyView();
    }

    private void removeCachePhoto() {
        if (!TextUtils.isEmpty(mCropImagePath))
            new File(mCropImagePath).delete();
    }

    private MeRequester mMeRequester;

    @Override
    public void onRequestSuccess(int requestType, int code, String data) {
        // Only code 1 counts as success; any other code is passed to onRequestFailure with a null
        // cause.
        if (code == 1) {
            switch (requestType) {
                case REQUEST_HEADER:
                    dismissProgressDialog();
                    // Notifies local broadcast receivers of the change before the profile and
                    // header view are updated.
                    sendLocalBroadcast("com.priritra.hongchang.ACTION_PROFILE_CHANGED");
                    // The profile gets the new URL only after the server has accepted it.
                    mSelfDetail.setHeaderurl(mUploadedPath);
                    ((VerifyActivity) getActivity()).headerUpdated();
                    ((SimpleDraweeView) getView().findViewById(R.id.header)).setImageDrawable(Drawable.createFromPath(mCropImagePath));
                    ToastUtil.showShortToast(getContext(), "头像更新成功");
                    break;
            }
        } else {
            onRequestFailure(requestType, null);
        }
    }

    @Override
    public void onRequestFailure(int requestType, Throwable t) {
        // The dialog is dismissed for every request type, even types without a message below.
        dismissProgressDialog();
        switch (requestType) {
            case REQUEST_HEADER:
            case REQUEST_HEADER_CROP:
                // Crop failures and header update failures share one message.
                ToastUtil.showShortToast(getContext(), "头像更新失败");
                break;
        }
    }

    @Override
    public void onSuccess(PutObjectRequest putObjectRequest, PutObjectResult putObjectResult) {
        // The object key is expanded into a full URL and kept for onRequestSuccess.
        mUploadedPath = HCImageUtil.assembleAliyunFilePath(putObjectRequest.getObjectKey()); // 拼装完整路径
        // The reply is tagged REQUEST_HEADER, so that constant serves both as an activity request
        // code and as a network request type.
        mMeRequester.updateSelfDetail(15, mUploadedPath, REQUEST_HEADER);
    }

    @Override
    public void onFailure(PutObjectRequest putObjectRequest, ClientException clientException, ServiceException serviceException) {
        // The dialog and toast are updated through runOnUiThread, so this callback may arrive on
        // any thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissProgressDialog();
                ToastUtil.showShortToast(getContext(), "头像上传失败");
            }
        });
    }

}
