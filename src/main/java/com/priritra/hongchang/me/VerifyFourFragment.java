package com.priritra.hongchang.me;

import com.priritra.hongchang.BaseFragment;
import com.priritra.hongchang.R;

/**
 * A step page that shows only its layout, used while verification is in review.
 */
public class VerifyFourFragment extends BaseFragment {
    @Override
    protected int getContentViewId() {
        return R.layout.fragment_verify_four;
    }
}
