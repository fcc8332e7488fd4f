// Stand-in for the Umeng social SDK: shares a title, text, link and image to one platform. There
// is no network here: share() accepts content for a platform as the platform would (onResult) and
// refuses a share with no platform or nothing to share (onError), answering on the main thread.
package com.umeng.socialize;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;

public class ShareAction {

    private SHARE_MEDIA mPlatform;
    private UMShareListener mListener;
    private String mTitle, mText, mTargetUrl;
    private UMImage mMedia;

    public ShareAction(Activity activity) {
    }

    public ShareAction setPlatform(SHARE_MEDIA platform) {
        mPlatform = platform;
        return this;
    }

    public ShareAction setCallback(UMShareListener listener) {
        mListener = listener;
        return this;
    }

    public ShareAction withTitle(String title) {
        mTitle = title;
        return this;
    }

    public ShareAction withText(String text) {
        mText = text;
        return this;
    }

    public ShareAction withTargetUrl(String targetUrl) {
        mTargetUrl = targetUrl;
        return this;
    }

    public ShareAction withMedia(UMImage media) {
        mMedia = media;
        return this;
    }

    public void share() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mListener == null) {
                    return;
                }
                if (mPlatform == null || (mTitle == null && mText == null && mTargetUrl == null && mMedia == null)) {
                    mListener.onError(mPlatform, new IllegalStateException("nothing to share"));
                } else {
                    mListener.onResult(mPlatform);
                }
            }
        });
    }
}
