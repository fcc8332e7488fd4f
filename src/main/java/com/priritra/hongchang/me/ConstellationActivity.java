/*
 * Shows twelve zodiac sign cells in a grid and highlights the sign currently saved in the profile.
 * The user can move the highlight, and the toolbar save action sends the choice. The caller must
 * pass a SelfDetail under EXTRA_VALUE; without it the screen closes at once. Each cell's tag holds
 * its 1-based position, which is both the value sent in the update and the value returned to the
 * caller on success.
 */
package com.priritra.hongchang.me;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvano.lib.util.DensityUtil;
import com.calvano.lib.util.ToastUtil;
import com.priritra.hongchang.BaseActivity;
import com.priritra.hongchang.R;
import com.priritra.hongchang.entity.SelfDetail;
import com.priritra.hongchang.net.MeRequester;
import com.priritra.hongchang.util.Constant;

public class ConstellationActivity extends BaseActivity implements View.OnClickListener {
    public static final String EXTRA_VALUE = "EXTRA_VALUE";
    private static final int REQUEST_UPDATE = 1;

    private View mLastSelectView;
    private String mSelectConstellation;
    private MeRequester mMeRequester;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("星座");
        mToolbar.setRightActionView("保存", this);
        // Without the profile extra there is nothing to preselect, so the activity finishes before
        // building views.
        SelfDetail selfDetail = (SelfDetail) getIntent().getSerializableExtra(EXTRA_VALUE);
        if (selfDetail == null)
            finish();
        else {
            mMeRequester = new MeRequester(this, this);
            // The current sign arrives as a name and is matched against
            // Constant.CONSTELLATION_ARRAY to find its cell.
            mSelectConstellation = selfDetail.getStarsignStr();
            initViews();
        }
    }

    private void initViews() {
        // The viewIds and drawableIds arrays are parallel and follow the same order as the
        // Constant name and date arrays.
        int[] viewIds = {
                R.id.baiyang,
                R.id.jinniu,
                R.id.shuangzi,
                R.id.juxie,
                R.id.shizi,
                R.id.chunv,
                R.id.tianping,
                R.id.tianxie,
                R.id.sheshou,
                R.id.mojie,
                R.id.shuiping,
                R.id.shuangyu
        };
        int[] drawableIds = {
                R.drawable.baiyang_selector,
                R.drawable.jinniu_selector,
                R.drawable.shuangzi_selector,
                R.drawable.juxie_selector,
                R.drawable.shizi_selector,
                R.drawable.chunv_selector,
                R.drawable.tianping_selector,
                R.drawable.tianxie_selector,
                R.drawable.sheshou_selector,
                R.drawable.mojie_selector,
                R.drawable.shuiping_selector,
                R.drawable.shuangyu_selector
        };
        View view;
        for (int i = 0; i < viewIds.length; i++) {
            view = findViewById(viewIds[i]);
            // Tags run from 1 to 12, so the fifth cell (i = 4) carries 5.
            view.setTag(i + 1);
            ((ImageView) view.findViewById(R.id.icon)).setImageResource(drawableIds[i]);
            ((TextView) view.findViewById(R.id.name)).setText(Constant.CONSTELLATION_ARRAY[i]);
            ((TextView) view.findViewById(R.id.date)).setText(Constant.CONSTELLATION_DATE_ARRAY[i]);
            if (Constant.CONSTELLATION_ARRAY[i].equals(mSelectConstellation))
                mLastSelectView = view;
            view.setOnClickListener(this);
            // i % 3 == 1 picks cells 1, 4, 7 and 10, the second of each group of three. Those
            // cells get 12dp side and bottom margins.
            if ((i % 3) == 1) {
                GridLayout.LayoutParams params = (GridLayout.LayoutParams) view.getLayoutParams();
                if (params != null) {
                    params.leftMargin = DensityUtil.dip2px(this, 12);
                    params.rightMargin = params.leftMargin;
                    params.bottomMargin = DensityUtil.dip2px(this, 12);
                }
            }
        }

        if (mLastSelectView != null)
            selectConstellation(true, mLastSelectView);
    }

    @Override
    protected int getContentViewId() {
        return R.layout.activity_constellation;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.right_action:
                // With no sign selected, the save action does nothing.
                if (mLastSelectView == null)
                    break;
                showProgressDialog();
                mMeRequester.updateSelfDetail(13, mLastSelectView.getTag(), REQUEST_UPDATE);
                break;
            default:
                // A tap on the already selected cell changes nothing. Otherwise the old cell is
                // cleared before the new one is marked, so only one cell is shown as selected.
                if (v != mLastSelectView) {
                    if (mLastSelectView != null)
                        selectConstellation(false, mLastSelectView);
                    mLastSelectView = v;
                    selectConstellation(true, mLastSelectView);
                }
                break;
        }
    }

    /**
     * Setting the selected state on the icon, name and date lets their selector drawables switch
     * appearance; the marker view is shown or hidden to match.
     */
    private void selectConstellation(boolean select, View parent) {
        ((ImageView) parent.findViewById(R.id.icon)).setSelected(select);
        ((TextView) parent.findViewById(R.id.name)).setSelected(select);
        ((TextView) parent.findViewById(R.id.date)).setSelected(select);
        View selectedView = parent.findViewById(R.id.selected);
        selectedView.setVisibility(select ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onRequestSuccess(int requestCode, int responseCode, String responseData) {
        dismissProgressDialog();
        // Any response code other than 1 only closes the progress dialog.
        if (responseCode == 1) {
            ToastUtil.showShortToast(this, "修改成功");
            // The tag goes back as a string, e.g. "5" for the fifth sign.
            setResult(RESULT_OK, new Intent().putExtra(ProfileActivity.EXTRA_RETURN_DATA, String.valueOf(mLastSelectView.getTag())));
            finish();
        }
    }

    @Override
    public void onRequestFailure(int requestCode, Throwable throwable) {
        dismissProgressDialog();
        ToastUtil.showShortToast(this, "修改失败");
    }
}
