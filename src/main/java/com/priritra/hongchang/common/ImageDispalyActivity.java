/*
 * Shows the image URLs passed in the intent in a swipeable pager, starting at a chosen index; each
 * page is a zoomable drawee whose aspect ratio is set once its image loads. If deletion is
 * enabled, a toolbar action asks for confirmation and then sends a delete request through
 * HCRequester. On success the current URL and its page are removed, the adapter is rebuilt and the
 * index is kept in range, and the activity closes after the last image goes. mUrlList and
 * mViewList are parallel lists addressed by mCurrentIndex. finish broadcasts a data-changed action
 * if anything was deleted and cancels pending requests.
 */
package com.priritra.hongchang.common;

import android.content.DialogInterface;
import android.graphics.drawable.Animatable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.calvano.lib.ui.BasicPagerAdapter;
import com.calvano.lib.ui.BasicViewPager;
import com.calvano.lib.ui.fresco.ZoomableDraweeView;
import com.calvano.lib.util.ToastUtil;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.imagepipeline.image.ImageInfo;
import com.priritra.hongchang.BaseActivity;
import com.priritra.hongchang.R;
import com.priritra.hongchang.net.HCRequester;
import com.priritra.hongchang.net.ResultCode;

import java.util.ArrayList;
import java.util.List;

public class ImageDispalyActivity extends BaseActivity implements View.OnClickListener{
    /**
     * Intent extra carrying a String array of image URLs; if it is missing or empty, onCreate
     * closes the activity at once.
     */
    public static final String EXTRA_IMAGE_LIST = "EXTRA_IMAGE_LIST";
    /**
     * Intent extra for the starting page; any value at or past the list size falls back to 0, so
     * with 5 images an index of 7 opens page 0.
     */
    public static final String EXTRA_IMAGE_INDEX = "EXTRA_IMAGE_INDEX";
    /**
     * Intent extra that, when true, adds the toolbar delete action and creates the requester used
     * for delete calls.
     */
    public static final String EXTRA_IMAGE_CAN_DEL = "EXTRA_IMAGE_CAN_DEL";
    public static final String EXTRA_RETURN_DATA = "EXTRA_RETURN_DATA";
    
    /**
     * Operation type passed to goddessImageOperate for the delete request.
     */
    private static final int IMAGE_TYPE_DEL_PHOTO = 2;
    /**
     * Request code attached to the delete call; the response comes back through onRequestSuccess
     * or onRequestFailure.
     */
    private static final int REQUEST_DEL_IMAGE = 1;

    private BasicViewPager mViewPager;
    private TextView mIndexIndicatorView;

    /**
     * Parallel to mViewList, where entry i is the URL of page i, so any removal must take the same
     * index from both lists.
     */
    private List<String> mUrlList;
    private HCRequester mHCRequester;
    /**
     * Index of the visible page; onPageSelected keeps it current, and it picks which image a
     * delete removes.
     */
    private int mCurrentIndex;

    /**
     * URLs deleted successfully in this session; if it is non-empty, finish sends a broadcast.
     */
    private List<String> mDelImageList = new ArrayList<>();
    private List<View> mViewList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setTitle("图片预览");
        
        boolean canDel = getIntent().getBooleanExtra(EXTRA_IMAGE_CAN_DEL, false);
        String[] urlArray = getIntent().getStringArrayExtra(EXTRA_IMAGE_LIST);

        if (urlArray == null || urlArray.length == 0) {
            finish();
            return;
        }

        // The URLs are copied into an ArrayList because a successful delete removes entries from
        // it.
        mUrlList = new ArrayList<>(urlArray.length);
        for (int i = 0; i < urlArray.length; i++) {
            mUrlList.add(urlArray[i]);
        }

        if (canDel) {
            mToolbar.setRightActionView("删除",this);
            // The requester exists only when deletion is enabled, which is why finish checks it
            // for null.
            mHCRequester = new HCRequester(this,this);
        }
        mCurrentIndex = getIntent().getIntExtra(EXTRA_IMAGE_INDEX, 0);
        if (mCurrentIndex >= mUrlList.size()) {
            mCurrentIndex = 0;
        }

        mIndexIndicatorView = (TextView) findViewById(R.id.indicator);

        mViewList = new ArrayList<>(mUrlList.size());
        for (int i = 0; i < mUrlList.size(); i++) {
            View parentView = View.inflate(this, R.layout.goddess_image_display_item, null);
            final ZoomableDraweeView imageView = (ZoomableDraweeView) parentView.findViewById(R.id.image);
            DraweeController controller = Fresco.newDraweeControllerBuilder()
                    .setUri(mUrlList.get(i))
                    .setControllerListener(new BaseControllerListener<ImageInfo>() {
                        @Override
                        public void onFinalImageSet(
                                String id,
                                @Nullable final ImageInfo imageInfo,
                                @Nullable Animatable animatable) {
                            // Runs once the final image is decoded, so the view takes the image's
                            // own proportions; for example, 800x600 gives a ratio of about 1.33.
                            int imageWidth = imageInfo.getWidth();
                            int imageHeight = imageInfo.getHeight();
                            // The cast comes before the division; integer division would turn
                            // 800/600 into 1.
                            float ratio = (float) imageWidth / imageHeight;
                            imageView.setAspectRatio(ratio);
                        }
                    })
                    .build();

            imageView.setController(controller);

            mViewList.add(parentView);
        }

        mViewPager = (BasicViewPager) findViewById(R.id.image_layout);
        // The adapter is built from mViewList; after each delete a new adapter is created over the
        // shortened list.
        mViewPager.setAdapter(new BasicPagerAdapter(mViewList));
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Keeps the index in step with swipes so the indicator and the delete target
                // follow the visible page.
                mCurrentIndex = position;
                updateIndexIndicator();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        mViewPager.setCurrentItem(mCurrentIndex);

        // Sets the indicator directly so it is correct even when no page-change callback fires for
        // the initial page.
        updateIndexIndicator();
    }
    
    private void updateIndexIndicator() {
        // Shows a one-based position, so index 0 of 3 pages reads 1 / 3.
        mIndexIndicatorView.setText((mCurrentIndex + 1) + " / " + mViewList.size());
    }
    
    @Override
    public void onClick(View v) {
        switch(v.getId()){
            // A click on the pager closes the viewer.
            case R.id.image_layout:
                finish();
                break;
            // The delete action is added only when deletion is enabled, so this branch can rely on
            // mHCRequester.
            case R.id.right_action:
                showMessageDialog("确认删除", "确定删除这张照片？", "确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The URL is read when the user confirms, so the deleted image is
                        // whichever page is showing at that moment.
                        String url = mUrlList.get(mCurrentIndex);
                        // The progress dialog is dismissed in both the success and the failure
                        // callback.
                        showProgressDialog();
                        mHCRequester.goddessImageOperate(IMAGE_TYPE_DEL_PHOTO, url, REQUEST_DEL_IMAGE);
                    }
                }, "取消", null);
                break;
        }
    }
    
    @Override
    public void onRequestSuccess(int requestCode, int responseCode, String responseData) {
        dismissProgressDialog();
        // Any response code other than SUCCESS goes to the failure path with a null throwable.
        switch (responseCode) {
        case ResultCode.SUCCESS:
            // The URL is recorded before removal, because removing shifts later entries down to
            // this index.
            mDelImageList.add(mUrlList.get(mCurrentIndex));
            mUrlList.remove(mCurrentIndex);
            mViewList.remove(mCurrentIndex);

            ToastUtil.showShortToast(this, "图片删除成功");

            // Deleting the last page moves back one; for example, removing index 2 of 3 leaves
            // size 2, so the index becomes 1. Removing the only image leaves -1, which closes the
            // activity.
            if (mCurrentIndex == mUrlList.size()) {
                mCurrentIndex--;
            }
            if (mCurrentIndex < 0) {
                finish();
            }else{
                // A new adapter is needed because the page list changed; the index is then
                // reselected and the indicator refreshed.
                mViewPager.setAdapter(new BasicPagerAdapter(mViewList));
                mViewPager.setCurrentItem(mCurrentIndex);
                updateIndexIndicator();
            }
            break;
        default:
            onRequestFailure(requestCode, null);
            break;
        }
    }

    @Override
    public void finish() {
        // Tells other screens the image data changed, but only when at least one delete succeeded.
        if (mDelImageList != null && mDelImageList.size() > 0) {
            sendLocalBroadcast("com.priritra.hongchang.ACTION_GODDESS_BASE_DATA_CHANGED");
        }

        if (mHCRequester != null) {
            // Pending requests are cancelled so their callbacks do not run against a closing
            // activity.
            mHCRequester.cancelAll();
        }
        super.finish();
    }
    
    @Override
    public void onRequestFailure(int requestCode, Throwable throwable) {
        // Also reached from onRequestSuccess when the response code is not SUCCESS.
        dismissProgressDialog();
        ToastUtil.showShortToast(this, "图片删除失败");
    }

    @Override
    protected int getContentViewId() {
        return R.layout.activity_image_display;
    }

}
