/*
 * Reuses AttentionListActivity for the fans list, with its own title, check type 2 instead of 1,
 * and rows that are never removed after an unfollow.
 */
package com.priritra.hongchang.hongchang;

import android.os.Bundle;
import android.support.annotation.Nullable;

public class FansListActivity extends AttentionListActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("粉丝");
    }

    @Override
    protected boolean needRemoveAfterCancelAttention() {
        return false;
    }

    @Override
    protected int getCheckType() {
        return 2;
    }

}
