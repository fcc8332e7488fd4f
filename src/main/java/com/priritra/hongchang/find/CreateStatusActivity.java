/*
 * Lets the user compose and publish a status of one of three kinds: text with photos, text with
 * photos plus a red-coupon amount, or text with one video. Picked photos and videos are processed
 * by ImageHandleTask or VideoHandleTask, which report back through mHandler and fill
 * mUnhandlePhotoMap with local file paths. On submit the fields are validated, each local file is
 * uploaded to Aliyun OSS one at a time, and the collected remote URLs are sent with the text, the
 * top flag and the location through HCRequester. The device location comes from a Baidu
 * LocationClient or from LocationSelectActivity.
 */
package com.priritra.hongchang.find;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.mapapi.model.LatLng;
import com.calvano.lib.ui.FlowLinearLayout;
import com.calvano.lib.util.DensityUtil;
import com.calvano.lib.util.SystemUtil;
import com.calvano.lib.util.ToastUtil;
import com.priritra.hongchang.BaseActivity;
import com.priritra.hongchang.HCApplication;
import com.priritra.hongchang.R;
import com.priritra.hongchang.common.ImageHandleTask;
import com.priritra.hongchang.common.LocationSelectActivity;
import com.priritra.hongchang.common.VideoHandleTask;
import com.priritra.hongchang.entity.GoddessDetail;
import com.priritra.hongchang.entity.SelectLocation;
import com.priritra.hongchang.net.HCRequester;
import com.priritra.hongchang.net.ResultCode;
import com.priritra.hongchang.util.HCImageUtil;
import com.priritra.hongchang.util.LocationUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 发布动态界面
 */
public class CreateStatusActivity extends BaseActivity
    implements View.OnClickListener, OSSCompletedCallback<PutObjectRequest, PutObjectResult>, BDLocationListener {

    /**
     * Intent extra holding one of the TYPE_ constants; a missing extra falls back to
     * TYPE_IMAGE_TEXT_STATUS.
     */
    public static final String EXTRA_TYPE = "EXTRA_TYPE";

    /**
     * Status kinds. They decide which fields are shown and validated, how many items may be added
     * and which HCRequester call submits the data.
     */
    public static final int TYPE_IMAGE_TEXT_STATUS = 1;
    public static final int TYPE_HONGBAO_PHOTO = 2;
    public static final int TYPE_VIDEO_STATUS = 3;

    /**
     * Message code sent from the OSS progress callback to update the percentage in the progress
     * dialog.
     */
    private static final int WHAT_UPDATE_PROGRESS = 100;

    /**
     * Request codes for startActivityForResult. REQUEST_SUBMIT instead tags the HCRequester
     * publish call so its result can be matched in onRequestSuccess and onRequestFailure.
     */
    private static final int REQUEST_ADD_PHOTO = 1;
    private static final int REQUEST_ADD_VIDEO = 2;
    protected static final int REQUEST_SUBMIT = 3;
    private static final int REQUEST_SELECT_LOCATION = 4;

    protected HCRequester mHCRequester;
    protected TextView mTopStatusView;
    protected TextView mMyLocationView;

    protected int mCreateType;
    protected EditText mContentText;
    protected EditText mHongQuanText;
    protected FlowLinearLayout mPhotoListLayout;
    protected View mAddPhotoView;
    /**
     * Maps the picked source URI string to the processed local file path. Insertion order is kept,
     * so uploads follow the order items were added. For a video it holds exactly one entry, whose
     * value is the renamed video file.
     */
    protected Map<String, String> mUnhandlePhotoMap = new LinkedHashMap<>();
    /**
     * Local paths still waiting to be uploaded. The head of the list is always the file currently
     * uploading.
     */
    protected List<String> mSubmitPhotoUrlList = new ArrayList<>();
    /**
     * Remote URLs of uploaded photos, or of the video, in upload order. These are passed to the
     * publish request.
     */
    protected List<String> mCompletePhotoUrlList = new ArrayList<>();
    private boolean mIsFileUploading;
    private TextView mProgressView;

    /**
     * Chosen location. It is set once by the first location fix and can later be replaced by the
     * user's selection.
     */
    protected SelectLocation mMyLocation;
    private String mImagePathForCamera;
    /**
     * Path the video file had before VideoHandleTask renamed it. rollbackVideoFile renames the
     * file back to it.
     */
    private String mVideoRealPath;
    /**
     * Local path of the generated video thumbnail. mUploadVideoThumbnail holds its remote URL
     * after upload.
     */
    private String mVideoThumbnail;
    private String mUploadVideoThumbnail;
    private LocationClient mLocClient;

    /**
     * Receives results from the image and video tasks and upload progress from the OSS callback,
     * and applies them to the views.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case ImageHandleTask.WHAT_HANDLE_COMPLETE: // 图片/视频处理完成
                    dismissProgressDialog();
                    if (msg.obj != null) {
                        // For images, output[0] is the map key and output[1] the processed path.
                        // For videos, output[1] is the original path, output[2] the renamed file
                        // and output[3] the thumbnail, or null on failure.
                        Object[] output = (Object[]) msg.obj;
                        if (mCreateType == TYPE_VIDEO_STATUS) {
                            // Only one video is allowed, so any earlier video is restored to its
                            // original name first. This also clears the map before the new entry
                            // goes in.
                            rollbackVideoFile();
                            mVideoThumbnail = null;
                            if (output[3] != null) {
                                mVideoThumbnail = output[3].toString();
                                mVideoRealPath = output[1].toString();
                                mUnhandlePhotoMap.put(output[0].toString(), output[2].toString());
                                addVideo();
                            } else {
                                // Clearing obj makes the check below show the failure toast.
                                msg.obj = null;
                                // 视频发生错误，返回
                            }
                        } else {
                            mUnhandlePhotoMap.put(output[0].toString(), (String) output[1]);
                            addPhoto((String) output[1]);
                        }
                    }
                    if (msg.obj == null) {
                        ToastUtil.showShortToast(CreateStatusActivity.this, mCreateType == TYPE_VIDEO_STATUS ? "视频添加失败" : "图片添加失败");
                    }
                    break;
                case WHAT_UPDATE_PROGRESS:
                    // arg1 already holds a whole percentage from 0 to 100.
                    mProgressView.setText(msg.arg1 + "%");
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mToolbar.setRightActionView("发布", this);
        mHCRequester = new HCRequester(this, this);
        // The kind is fixed for the lifetime of the screen and is read by nearly every method
        // below.
        mCreateType = getIntent().getIntExtra(EXTRA_TYPE, TYPE_IMAGE_TEXT_STATUS);
        mContentText = (EditText) findViewById(R.id.content);
        mHongQuanText = (EditText) findViewById(R.id.hongquan);
        mPhotoListLayout = (FlowLinearLayout) findViewById(R.id.photo_list_layout);
        // The add button is the last child of the flow layout. addPhoto and addVideo insert new
        // items just before it.
        mAddPhotoView = mPhotoListLayout.findViewById(R.id.add_photo);
        int spacing = DensityUtil.dip2px(this, 10f);
        mPhotoListLayout.setItemSpacing(spacing, spacing);
        mTopStatusView = (TextView) findViewById(R.id.top);
        mMyLocationView = (TextView) findViewById(R.id.my_location);
        updateViewByType();

        // 定位功能
        mLocClient = LocationUtil.createLocationClient(this, this);
        // Location results arrive in onReceiveLocation. The client is stopped in onDestroy.
        mLocClient.start();
        mLocClient.requestLocation();

        // 底部选择图片的菜单栏初始化
        View menuView = View.inflate(this, R.layout.menu_pick_image, null);
        createBottomPopupMenu(menuView, mTopStatusView);
    }

    /**
     * The coupon field is shown only for TYPE_HONGBAO_PHOTO. The "top" toggle is shown only when
     * the signed-in user's detail exists and is authenticated.
     */
    protected void updateViewByType() {
        switch (mCreateType) {
            case TYPE_IMAGE_TEXT_STATUS:
            case TYPE_VIDEO_STATUS:
                findViewById(R.id.hongquan_layout).setVisibility(View.GONE);
                break;
            case TYPE_HONGBAO_PHOTO:
                break;
        }
        GoddessDetail self = ((HCApplication) getApplication()).getSelfDetail();
        mTopStatusView.setVisibility(self != null && self.getIsauth() ? View.VISIBLE : View.GONE);
    }

    @Override
    protected int getContentViewId() {
        return R.layout.activity_create_status;
    }

    @Override
    public void onReceiveLocation(BDLocation bdLocation) {
        // Only the first fix is used, so a location the user picked later is not overwritten by
        // further updates.
        if (mMyLocation == null) {
            LatLng latLng = new LatLng(bdLocation.getLatitude(), bdLocation.getLongitude());
            mMyLocation = new SelectLocation().fill(bdLocation.getCity(), latLng, null, bdLocation.getAddrStr());
            mMyLocationView.setText(mMyLocation.address);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.top:
                // The selected state of the top view is the pin-to-top flag read by getIsTop.
                v.setSelected(!v.isSelected());
                break;
            case R.id.camera:
                // The camera writes to this pre-chosen path. onActivityResult falls back to it
                // when the result carries no Uri.
                mImagePathForCamera = HCImageUtil.createRandomImageFileName();
                HCImageUtil.pickImageFromCamera(this, mImagePathForCamera, REQUEST_ADD_PHOTO);
                hideBottomPopupMenu();
                break;
            case R.id.gallery:
                HCImageUtil.pickImageFromGallery(this, REQUEST_ADD_PHOTO);
                hideBottomPopupMenu();
                break;
            case R.id.add_photo:
                hideKeyboard(mToolbar.getWindowToken());
                if (mCreateType == TYPE_VIDEO_STATUS) { // 发布视频动态
                    HCImageUtil.pickVideoFromGallery(this, REQUEST_ADD_VIDEO);
                } else {
                    showBottomPopupMenu();
                }
                break;
            case R.id.delete:
                if (mCreateType == TYPE_VIDEO_STATUS) {
                    deleteSelectVideo(v);
                } else {
                    deleteSelectPhoto(v);
                }
                break;
            case R.id.right_action:
                submit();
                break;
            case R.id.my_location_layout:
                Intent intent = new Intent(this, LocationSelectActivity.class);
                intent.putExtra("EXTRA_INIT_LOCATION", mMyLocation);
                startActivityForResult(intent, REQUEST_SELECT_LOCATION);
                break;
        }
    }

    /**
     * Resets the upload lists from the current items, adds the video thumbnail if there is one,
     * and starts the chained upload. The same dialog is closed later by the request callbacks.
     */
    private void submit() {
        if (checkSubmitData()) {
            mIsFileUploading = false;
            mProgressView = showProgressDialog(false);
            mCompletePhotoUrlList.clear();
            mSubmitPhotoUrlList.clear();
            mSubmitPhotoUrlList.addAll(mUnhandlePhotoMap.values());
            if (!TextUtils.isEmpty(mVideoThumbnail)) {
                mSubmitPhotoUrlList.add(mVideoThumbnail);
            }
            submitPhoto();
        }
    }

    /**
     * Uploads the head of mSubmitPhotoUrlList. onSuccess removes it and calls back here, so files
     * go up strictly one after another until the list is empty and the status data is sent.
     */
    private void submitPhoto() {
        if (mSubmitPhotoUrlList.size() > 0) {
            mIsFileUploading = true;
            // Progress is reported only when the path equals mVideoThumbnail; other uploads pass a
            // null progress callback.
            final String path = mSubmitPhotoUrlList.get(0);
            HCImageUtil.uploadFileToAliyun(this, new File(path), path.equals(mVideoThumbnail) ? new
                OSSProgressCallback<PutObjectRequest>() {
                @Override
                public void onProgress(PutObjectRequest request, long currentSize, long totalSize) {
                    // Worked example: 512 of 2048 bytes gives 100 × 0.25 = 25, shown as "25%".
                    mHandler.sendMessage(mHandler.obtainMessage(WHAT_UPDATE_PROGRESS, (int) (100f * ((float) currentSize /
                        totalSize)), 0));
                }
            } : null, this);
        } else {
            mIsFileUploading = false;
            submitStatusData();
        }
    }

    /**
     * Sends the collected remote URLs with the text and location. For a video, the only photo-list
     * entry is the uploaded video file, and the thumbnail URL goes as its own argument.
     */
    protected void submitStatusData() {
        switch (mCreateType) {
            case TYPE_IMAGE_TEXT_STATUS:
                mHCRequester
                    .createImageTextStatus(mContentText.getText().toString(), getIsTop(), mCompletePhotoUrlList,
                        getMyCity(), getMyLng(), getMyLat(), REQUEST_SUBMIT);
                break;
            case TYPE_HONGBAO_PHOTO:
                int amount = SystemUtil.string2Int(mHongQuanText.getText().toString());
                mHCRequester.createHongbaoPhotoStatus(mContentText.getText().toString(), getIsTop(),
                    mCompletePhotoUrlList, amount, getMyCity(), getMyLng(), getMyLat(), REQUEST_SUBMIT);
                break;
            case TYPE_VIDEO_STATUS:
                mHCRequester.createVideoStatus(mContentText.getText().toString(), getIsTop(), mCompletePhotoUrlList
                    .get(0), mUploadVideoThumbnail, getMyCity(), getMyLng(), getMyLat(), REQUEST_SUBMIT);
                break;
        }
    }

    /**
     * A hidden toggle always counts as false, even if it was selected earlier.
     */
    protected boolean getIsTop() {
        return mTopStatusView.getVisibility() == View.VISIBLE ? mTopStatusView.isSelected() : false;
    }

    protected String getMyCity() {
        return mMyLocation != null ? mMyLocation.city : null;
    }

    protected String getMyLng() {
        // Values of zero or below count as unknown and are sent as null. The same rule applies to
        // latitude.
        return mMyLocation != null && mMyLocation.longitude > 0 ? String.valueOf(mMyLocation.longitude) : null;
    }

    protected String getMyLat() {
        return mMyLocation != null && mMyLocation.latitude > 0 ? String.valueOf(mMyLocation.latitude) : null;
    }

    /**
     * Shows a toast for the first failing rule and focuses the offending field. For coupon posts
     * it checks the amount and then falls through to the checks shared with the other kinds.
     */
    protected boolean checkSubmitData() {
        switch (mCreateType) {
            case TYPE_HONGBAO_PHOTO:
                if (mHongQuanText.getText().length() == 0) {
                    ToastUtil.showShortToast(this, "请输入红券金额");
                    mHongQuanText.requestFocus();
                    return false;
                } else {
                    int amount = SystemUtil.string2Int(mHongQuanText.getText().toString());
                    // Allowed range is 100 to 999 inclusive. For example, 50 is rejected here and
                    // 1200 by the next check.
                    if (amount < 100) {
                        ToastUtil.showShortToast(this, "红券金额至少为100红券");
                        mHongQuanText.requestFocus();
                        return false;
                    }
                    if (amount > 999) {
                        ToastUtil.showShortToast(this, "红券金额最大为999红券");
                        mHongQuanText.requestFocus();
                        return false;
                    }
                }
                // 继续校验动态内容和照片
            case TYPE_IMAGE_TEXT_STATUS:
            case TYPE_VIDEO_STATUS:
                if (mContentText.getText().length() == 0) {
                    ToastUtil.showShortToast(this, "请输入动态内容");
                    mContentText.requestFocus();
                    return false;
                }
                // The map holds the processed items, so an empty map means nothing usable was
                // added.
                if (mUnhandlePhotoMap.size() == 0) {
                    ToastUtil.showShortToast(this, mCreateType == TYPE_VIDEO_STATUS ? "请添加视频" : "请添加照片");
                    return false;
                }
                break;
        }
        return true;
    }

    /**
     * The delete button's tag is the item view, and the item view's tag is the processed file
     * path. The temp file is removed, then the map entry whose value matches the path is found and
     * dropped.
     */
    private void deleteSelectPhoto(View v) {
        View itemView = (View) v.getTag();
        String path = itemView.getTag().toString();
        new File(path).delete();
        mPhotoListLayout.removeView(itemView);
        Iterator<String> iterator = mUnhandlePhotoMap.keySet().iterator();
        String key = null;
        while (iterator.hasNext()) {
            String tempKey = iterator.next();
            // Lookup is by value because the map is keyed by the source URI, while the view only
            // knows the processed path.
            if (mUnhandlePhotoMap.get(tempKey).equals(path)) {
                key = tempKey;
                break;
            }
        }
        // If no entry matched, key stays null and removing it changes nothing.
        mUnhandlePhotoMap.remove(key);
        updateAddPhotoView();
    }

    /**
     * Restores the video file to its original name, clears the map and shows the add button again.
     */
    private void deleteSelectVideo(View v) {
        rollbackVideoFile();
        View itemView = (View) v.getTag();
        mPhotoListLayout.removeView(itemView);
        mUnhandlePhotoMap.clear();
        updateAddPhotoView();
    }

    /**
     * Tags the item view with its path so deleteSelectPhoto can find the file and map entry.
     */
    private void addPhoto(String path) {
        View view = View.inflate(this, R.layout.add_photo_item, null);
        view.setTag(path);
        ((ImageView) view.findViewById(R.id.image)).setImageURI(Uri.parse(path));
        View delView = view.findViewById(R.id.delete);
        delView.setTag(view);
        delView.setOnClickListener(this);
        // Inserting at count − 1 keeps the add button as the last child.
        mPhotoListLayout.addView(view, mPhotoListLayout.getChildCount() - 1);
        updateAddPhotoView();
    }

    /**
     * Same item layout as a photo but showing the thumbnail and the video marker. No path tag is
     * set because deletion goes through deleteSelectVideo.
     */
    private void addVideo() {
        View view = View.inflate(this, R.layout.add_photo_item, null);
        ((ImageView) view.findViewById(R.id.image)).setImageURI(Uri.parse(mVideoThumbnail));
        view.findViewById(R.id.video).setVisibility(View.VISIBLE);
        View delView = view.findViewById(R.id.delete);
        delView.setTag(view);
        delView.setOnClickListener(this);
        mPhotoListLayout.addView(view, mPhotoListLayout.getChildCount() - 1);
        updateAddPhotoView();
    }

    protected void updateAddPhotoView() {
        // The add button stays visible while there are fewer than 9 photos, or no video. For
        // example, the 9th photo hides it and deleting one shows it again.
        mAddPhotoView.setVisibility(mUnhandlePhotoMap.size() < (mCreateType == TYPE_VIDEO_STATUS ? 1 : 9) ? View
            .VISIBLE : View.GONE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled pickers change nothing.
        if (resultCode == RESULT_OK) {
            Uri uri;
            switch (requestCode) {
                case REQUEST_ADD_PHOTO:
                    // A camera capture returns no data, or an Intent without a Uri, so the path set
                    // when launching the camera is used. Camera shots skip the duplicate check.
                    if (data == null || data.getData() == null) {
                        uri = Uri.parse(mImagePathForCamera);
                    } else {
                        uri = data.getData();
                        // A gallery pick already in the map is ignored silently.
                        if (mUnhandlePhotoMap.containsKey(uri.toString())) {
                            return;
                        }
                    }
                    // Only paths ending in png, jpg, jpeg or bmp are processed. The task reports
                    // back to mHandler, which closes this dialog.
                    if (isImage(uri)) {
                        showProgressDialog(false);
                        new ImageHandleTask(this, mHandler).execute(uri);
                    } else {
                        ToastUtil.showShortToast(CreateStatusActivity.this, "请选择图片文件");
                    }
                    break;
                case REQUEST_ADD_VIDEO:
                    // Duplicate picks or results without a Uri are ignored. Picks that resolve to
                    // an image file are rejected.
                    if (data != null && data.getData() != null && !mUnhandlePhotoMap.containsKey(data.getData()
                        .toString())) {
                        uri = data.getData();
                        if (!isImage(uri)) {
                            String path = HCImageUtil.uri2FilePath(this, uri, true);
                            // A video with no file path can be neither measured nor renamed.
                            if (TextUtils.isEmpty(path)) {
                                ToastUtil.showShortToast(this, "视频添加失败");
                                return;
                            }
                            // The limit is 30 × 1024 × 1024 = 31,457,280 bytes.
                            if (new File(path).length() > 30 * 1024 * 1024) {
                                ToastUtil.showShortToast(this, "视频大小超过限制");
                                return;
                            }
                            showProgressDialog(false);
                            new VideoHandleTask(this, mHandler).execute(data.getData());
                        } else {
                            ToastUtil.showShortToast(CreateStatusActivity.this, "请选择视频文件");
                        }
                    }
                    break;
                case REQUEST_SELECT_LOCATION:
                    // A null result clears the shown address. Otherwise the place name is
                    // preferred over the address.
                    mMyLocation = (SelectLocation) data.getSerializableExtra("EXTRA_SELECT_LOCATION");
                    if (mMyLocation == null) {
                        mMyLocationView.setText(null);
                    } else {
                        mMyLocationView.setText(TextUtils.isEmpty(mMyLocation.name) ? mMyLocation.address :
                            mMyLocation.name);
                    }
                    break;
            }
        }
    }

    /**
     * Decides by the upper-cased file extension of the resolved path. A Uri without a resolvable
     * path counts as not an image.
     */
    private boolean isImage(Uri uri) {
        boolean ret = false;
        if (uri != null) {
            String path = HCImageUtil.uri2FilePath(this, uri, true);
            if (!TextUtils.isEmpty(path)) {
                path = path.toUpperCase();
                // Upper-casing first lets ".jpg", ".Jpg" and ".JPG" all match.
                if (path.endsWith(".PNG") || path.endsWith(".JPG") || path.endsWith(".JPEG") || path.endsWith(".BMP")) {
                    ret = true;
                }
            }
        }
        return ret;
    }

    @Override
    public void onRequestSuccess(int requestCode, int responseCode, String responseData) {
        dismissProgressDialog();
        // Any non-success result code is handled like a network failure, so both paths end in the
        // same toast.
        if (responseCode == ResultCode.SUCCESS) {
            switch (requestCode) {
                case REQUEST_SUBMIT:
                    ToastUtil.showShortToast(this, "发布成功");
                    hideKeyboard(mContentText.getWindowToken());
                    // Lets other screens refresh their data before this screen closes with
                    // RESULT_OK.
                    sendLocalBroadcast("com.priritra.hongchang.ACTION_GODDESS_ALL_DATA_CHANGED");
                    setResult(RESULT_OK);
                    finish();
                    break;
            }
        } else {
            onRequestFailure(requestCode, null);
        }
    }

    @Override
    public void onRequestFailure(int requestCode, Throwable throwable) {
        dismissProgressDialog();
        switch (requestCode) {
            case REQUEST_SUBMIT:
                ToastUtil.showShortToast(this, "发布失败");
                break;
        }
    }

    /**
     * Called for each finished OSS upload. It records the remote URL in the thumbnail field or the
     * URL list, then pops the local path and continues the upload chain.
     */
    @Override
    public void onSuccess(PutObjectRequest request, PutObjectResult result) {
        String imgUrl = HCImageUtil.assembleAliyunFilePath(request.getObjectKey());
        if (request.getUploadFilePath().equals(mVideoThumbnail)) {
            mUploadVideoThumbnail = imgUrl;
        } else {
            mCompletePhotoUrlList.add(imgUrl);
        }
        // Removing by path, not by index, drops the entry that was uploaded.
        mSubmitPhotoUrlList.remove(request.getUploadFilePath());
        submitPhoto();
    }

    @Override
    public void onFailure(PutObjectRequest request, ClientException clientException, ServiceException serviceException) {
        // 请求异常
        dismissProgressDialog();
        // The toast is posted to the UI thread with runOnUiThread.
        CreateStatusActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ToastUtil.showShortToast(CreateStatusActivity.this, mCreateType == TYPE_VIDEO_STATUS ? "视频上传失败" : "图片上传失败");
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        clearHandleImage();
        // Drops pending task results and progress messages so mHandler does not touch views after
        // destruction.
        mHandler.removeCallbacksAndMessages(null);
        mLocClient.unRegisterLocationListener(this);
        mLocClient.stop();
        super.onDestroy();
    }

    /**
     * Processed photos are local temp files, so they are deleted. A video is only renamed, so it
     * is restored to its original path instead of deleted.
     */
    private void clearHandleImage() {
        if (mCreateType != TYPE_VIDEO_STATUS) {
            for (String path : mUnhandlePhotoMap.values()) {
                new File(path).delete();
            }
        } else {
            rollbackVideoFile();
        }
    }

    /**
     * Deletes the generated thumbnail and renames the processed video file back to mVideoRealPath.
     */
    private void rollbackVideoFile() {
        if (!TextUtils.isEmpty(mVideoThumbnail)) {
            new File(mVideoThumbnail).delete();
        }
        if (!TextUtils.isEmpty(mVideoRealPath)) {
            // The map holds at most the single video entry here, so its first value is the renamed
            // video file.
            if (mUnhandlePhotoMap.values().size() > 0) {
                new File(mUnhandlePhotoMap.values().iterator().next()).renameTo(new File(mVideoRealPath));
            }
        }
        // Clearing the map is required: callers rely on it being empty before a new video is added
        // or the add button is refreshed.
        mUnhandlePhotoMap.clear();
    }
}
