/*
 * Base class for the request classes. Each instance builds a NetRequestHelper from the caller's
 * context and callback and keeps the context only through a weak reference. Stored login info is
 * read from preferences under "LOGIN_INFO" during construction and handed to the helper.
 * Cancelling is delegated to the helper by request code or all at once.
 */
package com.priritra.hongchang.net;

import android.content.Context;

import com.calvano.lib.net.RequestCallback;
import com.calvano.lib.util.PreferenceUtil;
import com.priritra.hongchang.entity.LoginInfo;

import java.lang.ref.WeakReference;

/**
 * 网络请求助手，用于发起网络请求
 */
public abstract class BaseRequester {

    protected NetRequestHelper mRequestHelper;
    protected WeakReference<Context> mContext;

    public BaseRequester(Context context, RequestCallback requestCallback) {
        mRequestHelper = new NetRequestHelper(context, requestCallback);
        mContext = new WeakReference<>(context);

        // The login info is read only while the context is still reachable; otherwise the helper
        // is given a null LoginInfo.
        if (mLoginInfo == null && mContext.get() != null) {
            mLoginInfo = PreferenceUtil.readObject(mContext.get(), "LOGIN_INFO", LoginInfo.class);
        }
        mRequestHelper.setLoginInfo(mLoginInfo);
    }

    public void cancelAll() {
        mRequestHelper.cancelAll();
    }

    public void cancel(int requestCode) {
        mRequestHelper.cancel(requestCode);
    }

    private LoginInfo mLoginInfo;

}
