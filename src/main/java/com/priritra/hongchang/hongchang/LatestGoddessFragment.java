/*
 * Latest-list version of BaseHongchangItemFragment that reports TYPE_LATEST as its request type
 * and reuses the shared list layout.
 */
package com.priritra.hongchang.hongchang;

import com.priritra.hongchang.R;

public class LatestGoddessFragment extends BaseHongchangItemFragment{

    @Override
    protected int getRequestType() {
        return TYPE_LATEST;
    }

    @Override
    protected int getContentViewId() {
        return R.layout.fragment_hongchange_item;
    }
}
