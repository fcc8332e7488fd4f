/*
 * Fragment counterpart of BaseActivity: it hides the back arrow by default and forwards the user
 * id and progress dialog calls to the host activity, which must be a BaseActivity while the
 * fragment is attached.
 */
package com.priritra.hongchang;

import android.support.v4.content.LocalBroadcastManager;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.calvano.lib.net.RequestCallback;
import com.calvano.lib.ui.BasicFragment;

/**
 * 应用内Fragment的基类，宿主须为BaseActivity
 */
public abstract class BaseFragment extends BasicFragment implements RequestCallback {

    @Override
    protected void initToolbar() {
        super.initToolbar();
        if (needLeftNavigateView() && mToolbar != null) {
            mToolbar.setLeftActionView(R.mipmap.navigate_back, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Uses the host activity's back handling rather than handling back here.
                    getActivity().onBackPressed();
                }
            });
        }
    }

    /**
     * 是否显示左侧返回按钮，标签页默认不显示
     */
    protected boolean needLeftNavigateView() {
        return false;
    }

    @Override
    public void onRequestSuccess(int requestCode, int resultCode, String data) {
    }

    @Override
    public void onRequestFailure(int requestCode, Throwable throwable) {
    }

    public void sendLocalBroadcast(String action) {
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent(action));
    }

    public String getSelfDecryptAppId() {
        // Throws ClassCastException if the host is not a BaseActivity, and fails while detached
        // because getActivity() is then null.
        return ((BaseActivity) getActivity()).getSelfDecryptAppId();
    }

    public TextView showProgressDialog(boolean cancelable) {
        return ((BaseActivity) getActivity()).showProgressDialog(cancelable);
    }
}
