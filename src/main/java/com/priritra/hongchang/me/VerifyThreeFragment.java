/*
 * Final verification step. The user picks gallery photos; ImageHandleTask turns each into a local
 * file, shown as a deletable tile, and commit uploads them. Uploads run one file at a time:
 * submitPhoto sends the head of mSubmitPhotoUrlList, and each onSuccess records the remote path
 * and calls it again until the list is empty. A fresh detail request then supplies the medal list,
 * and commitVerifyInfo sends the detail, medals and uploaded paths; success marks the activity
 * verified and closes it. Processed files are deleted when their tile is removed or the fragment
 * is destroyed.
 */
package com.priritra.hongchang.me;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.calvano.lib.ui.FlowLinearLayout;
import com.calvano.lib.util.DensityUtil;
import com.calvano.lib.util.JsonUtil;
import com.calvano.lib.util.ToastUtil;
import com.priritra.hongchang.BaseFragment;
import com.priritra.hongchang.R;
import com.priritra.hongchang.common.ImageHandleTask;
import com.priritra.hongchang.entity.MedalInfo;
import com.priritra.hongchang.net.MeRequester;
import com.priritra.hongchang.util.HCImageUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VerifyThreeFragment extends BaseFragment implements View.OnClickListener, OSSCompletedCallback<PutObjectRequest, PutObjectResult> {
    /**
     * REQUEST_PHOTO tags the gallery pick; the other two tag the server calls that follow the
     * uploads.
     */
    private static final int REQUEST_PHOTO = 1;
    private static final int REQUEST_SUBMIT_DATA = 2;
    private static final int REQUEST_MEDAL_DATA = 3;

    private FlowLinearLayout mPhotoListLayout;

    private View mAddPhotoView;

    /**
     * Maps a processed file path to its tile view; the map's size caps the tiles at 10.
     */
    private Map<String, View> mViewMap = new HashMap<>();

    /**
     * Maps a source uri string to its processed file path. The keys reject picking the same image
     * twice, and the values are what submit uploads.
     */
    protected Map<String, String> mUnhandlePhotoMap = new HashMap<>();

    /**
     * Local paths still to upload; the list shrinks by one on each successful upload.
     */
    private List<String> mSubmitPhotoUrlList = new ArrayList<>();
    /**
     * Remote paths of finished uploads, in upload order, sent with the commit.
     */
    private List<String> mCompletePhotoUrlList = new ArrayList<>();

    private MeRequester mMeRequester;

    @Override
    protected int getContentViewId() {
        return R.layout.fragment_verify_three;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mMeRequester = new MeRequester(getContext(), this);

        mPhotoListLayout = (FlowLinearLayout) getView().findViewById(R.id.photo_list_layout);
        final int dp15 = DensityUtil.dip2px(getContext(), 15);
        mPhotoListLayout.setItemSpacing(dp15, dp15);

        getView().findViewById(R.id.commit).setOnClickListener(this);

        mAddPhotoView = getView().findViewById(R.id.add_photo);
        mAddPhotoView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.commit:
                submit();
                break;
            case R.id.add_photo:
                HCImageUtil.pickImageFromGallery(this, REQUEST_PHOTO);
                break;
            case R.id.delete:
                // The delete button carries its processed file path as a tag, set in addPhoto.
                String path = (String) v.getTag();
                if (path != null) {
                    View view = mViewMap.get(path);
                    if (view != null) {
                        mPhotoListLayout.removeView(view);
                    }
                    mViewMap.remove(path);

                    new File(path).delete();

                    // Looks up the key by value, because the map is keyed by source uri but the
                    // tile only knows the path.
                    String key = null;
                    for (String tempKey : mUnhandlePhotoMap.keySet()) {
                        if (path.equals(mUnhandlePhotoMap.get(tempKey))) {
                            key = tempKey;
                            break;
                        }
                    }
                    mUnhandlePhotoMap.remove(key);
                }
                // Going below 10 tiles brings the add button back.
                mAddPhotoView.setVisibility(mViewMap.size() >= 10 ? View.GONE : View.VISIBLE);
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQUEST_PHOTO:
                    Uri uri = null;
                    if (data != null) {
                        uri = data.getData();
                        // An image that is already processed is ignored, so it does not show
                        // twice.
                        if (mUnhandlePhotoMap.containsKey(uri.toString())) {
                            break;
                        }
                    }

                    showProgressDialog();
                    new ImageHandleTask(getContext(), mHandler).execute(new Uri[]{uri});
                    break;
            }
        }
    }

    // Receives the result of ImageHandleTask: obj holds the source uri and the handled file path
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case ImageHandleTask.WHAT_HANDLE_COMPLETE: {
                    dismissProgressDialog();
                    if (msg.obj != null) {
                        Object[] objects = (Object[]) msg.obj;
                        // The uri is stored only after processing succeeds, so a failed image can
                        // be picked again.
                        mUnhandlePhotoMap.put(objects[0].toString(), (String) objects[1]);
                        addPhoto((String) objects[1]);
                    } else {
                        ToastUtil.showShortToast(getContext(), "图片添加失败");
                    }
                    break;
                }
            }
        }
    };

    private void addPhoto(String path) {
        if (path != null && !mViewMap.containsKey(path)) {
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.add_photo_item, null);

            ((ImageView) view.findViewById(R.id.image)).setImageURI(Uri.parse(path));

            View delView = view.findViewById(R.id.delete);
            delView.setOnClickListener(this);
            delView.setTag(path);

            // Inserts before the last child, which therefore stays last; for example, with 3
            // children the tile goes in at index 2.
            mPhotoListLayout.addView(view, mPhotoListLayout.getChildCount() - 1);
            mViewMap.put(path, view);

            mAddPhotoView.setVisibility(mViewMap.size() >= 10 ? View.GONE : View.VISIBLE);
        }
    }

    private void submit() {
        // Needs at least 6 processed photos; with 5, the toast shows and nothing is sent.
        if (mUnhandlePhotoMap.size() >= 6) {
            showProgressDialog(false);
            // Both lists are reset, so a retry after a failed upload starts over with every photo.
            mCompletePhotoUrlList.clear();
            mSubmitPhotoUrlList.clear();
            mSubmitPhotoUrlList.addAll(mUnhandlePhotoMap.values());
            submitPhoto();
        } else {
            ToastUtil.showShortToast(getContext(), "至少上传6张个人照片");
        }
    }

    private void submitPhoto() {
        if (mSubmitPhotoUrlList.size() > 0) {
            // Sends the head of the list; onSuccess or onFailure below receives the outcome.
            HCImageUtil.uploadFileToAliyun(getContext(), new File(mSubmitPhotoUrlList.get(0)), null, this);
        } else {
            // Every file is uploaded, so the detail is fetched again for its medal data before the
            // commit.
            mMeRequester.requestSelfDetail(4, REQUEST_MEDAL_DATA);
        }
    }

    @Override
    public void onRequestFailure(int requestCode, Throwable throwable) {
        dismissProgressDialog();
        switch (requestCode) {
            case REQUEST_SUBMIT_DATA:
            case REQUEST_MEDAL_DATA:
                ToastUtil.showShortToast(getContext(), "提交认证资料失败");
                break;
        }
    }

    @Override
    public void onRequestSuccess(int requestCode, int responseCode, String responseData) {
        if (responseCode == 1) {
            switch (requestCode) {
                case REQUEST_SUBMIT_DATA:
                    dismissProgressDialog();
                    ToastUtil.showShortToast(getContext(), "提交认证资料成功");
                    ((VerifyActivity) getActivity()).setVerified(true);
                    getActivity().finish();
                    break;
                case REQUEST_MEDAL_DATA:
                    List<MedalInfo> medalInfo = JsonUtil.parseObjectList(responseData, "medaldata", MedalInfo.class);
                    mMeRequester.commitVerifyInfo(((VerifyActivity) getActivity()).getSelfDetail(), medalInfo, mCompletePhotoUrlList, REQUEST_SUBMIT_DATA);
                    break;
            }
        } else {
            // This submit code shows an already-submitted notice instead of the generic failure
            // toast, and the screen stays open.
            if (requestCode == REQUEST_SUBMIT_DATA && responseCode == 10049) {
                dismissProgressDialog();
                ToastUtil.showShortToast(getContext(), "已提交过认证资料，请耐心等待审核结果");
            } else {
                onRequestFailure(requestCode, null);
            }
        }
    }

    @Override
    public void onSuccess(PutObjectRequest putObjectRequest, PutObjectResult putObjectResult) {
        mCompletePhotoUrlList.add(HCImageUtil.assembleAliyunFilePath(putObjectRequest.getObjectKey()));
        // Removing by the upload's local path shrinks the list, so the next call moves on to the
        // following file; an empty list leads to the commit.
        mSubmitPhotoUrlList.remove(putObjectRequest.getUploadFilePath());
        submitPhoto();
    }

    @Override
    public void onFailure(PutObjectRequest putObjectRequest, ClientException clientException, ServiceException serviceException) {
        // The upload chain stops here, and the toast is posted through runOnUiThread.
        dismissProgressDialog();
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ToastUtil.showShortToast(getContext(), "图片上传失败");
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Deletes from disk each processed file still listed in mUnhandlePhotoMap, whether or not
        // it was uploaded.
        clearHandleImage();
    }

    private void clearHandleImage() {
        Collection<String> list = mUnhandlePhotoMap.values();
        for (String path:list) {
            new File(path).delete();
        }
    }
}
