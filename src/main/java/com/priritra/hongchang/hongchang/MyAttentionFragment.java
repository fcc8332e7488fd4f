/*
 * Supplies the attention request type and layout to the shared item-fragment base class, and
 * reloads the list whenever a follow state changes elsewhere: a local-broadcast receiver is
 * registered once the view exists and removed before the view is torn down.
 */
package com.priritra.hongchang.hongchang;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.priritra.hongchang.R;
import com.priritra.hongchang.entity.GoddessItem;

public class MyAttentionFragment extends BaseHongchangItemFragment {

    /**
     * When the attention-changed action arrives, shows the progress dialog and reloads for all
     * sexes (SEX_ALL); the meaning of the two boolean flags lies in the base class.
     */
    private BroadcastReceiver mAttentionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.priritra.hongchang.ACTION_ATTENTION_CHANGED".equals(intent.getAction())) {
                showProgressDialog();
                requestGoddnessData(GoddessItem.SEX_ALL, true, false);
            }
        }
    };

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mAttentionReceiver,
                new IntentFilter("com.priritra.hongchang.ACTION_ATTENTION_CHANGED"));
    }

    @Override
    public void onDestroyView() {
        // Unregistered before super, which pairs it with the registration in onViewCreated so no
        // broadcast reaches the fragment after its view goes away.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mAttentionReceiver);

        super.onDestroyView();
    }

    @Override
    protected int getRequestType() {
        return TYPE_ATTENTION;
    }

    @Override
    protected int getContentViewId() {
        return R.layout.fragment_my_attention;
    }
}
