/*
 * Hot-list version of BaseHongchangItemFragment that adds a list header with a sex filter and an
 * auto-playing ad pager. The chosen sex is kept in mSelectSex and replaces whatever sex the base
 * passes to requestGoddnessData. Ads are requested when the view is created, when the fragment is
 * shown, and from checkNeedRequestData, but only while the pager has no pages; onRequestSuccess
 * takes code-1 REQUEST_AD responses and hands all others to the base class.
 */
package com.priritra.hongchang.hongchang;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calvano.lib.ui.BasicPagerAdapter;
import com.calvano.lib.ui.BasicPopupWindow;
import com.calvano.lib.ui.BasicViewPager;
import com.calvano.lib.ui.CircleIndicator;
import com.calvano.lib.util.JsonUtil;
import com.facebook.drawee.view.SimpleDraweeView;
import com.priritra.hongchang.R;
import com.priritra.hongchang.common.WebViewActivity;
import com.priritra.hongchang.entity.Advertise;
import com.priritra.hongchang.entity.GoddessItem;

import java.util.ArrayList;
import java.util.List;

public class HotGoddessFragment extends BaseHongchangItemFragment{

    /**
     * Request code that lets onRequestSuccess tell ad responses from list responses.
     */
    private static final int REQUEST_AD = 10;
    private BasicPopupWindow mSexFilterPopupWindow;

    private TextView mFilterView;
    private View mHeaderView;
    private BasicViewPager mADViewPager;

    /**
     * Starts as SEX_ALL; no branch here sets it back to SEX_ALL once male or female is picked.
     */
    private int mSelectSex = GoddessItem.SEX_ALL;


    @Override
    protected int getRequestType() {
        return TYPE_HOT;
    }

    @Override
    protected void requestGoddnessData(int requestSex, boolean reload, boolean refresh) {
        // Ignores the requestSex argument, so every reload, including ones the base starts, uses
        // the filter chosen here.
        super.requestGoddnessData(mSelectSex, reload, refresh);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        // Same check as requestADData: refetch ads when shown again only if none have loaded.
        if(!hidden && mADViewPager != null &&
                (mADViewPager.getAdapter() == null || mADViewPager.getAdapter().getCount() == 0)) {
            mHCRequester.requestADData(REQUEST_AD);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((RelativeLayout.LayoutParams) mListView.getLayoutParams()).topMargin = 0;

        //header
        mHeaderView = LayoutInflater.from(getActivity()).inflate(R.layout.hot_goddess_fragment_header, null);
        // The header goes into the list adapter, so the filter and ads scroll with the list.
        mListAdapter.addHeaderView(mHeaderView);

        //filter
        mFilterView = (TextView) mHeaderView.findViewById(R.id.filter);
        // Handled by this fragment's onClick under R.id.filter.
        mFilterView.setOnClickListener(this);

        //ad
        mADViewPager = (BasicViewPager) mHeaderView.findViewById(R.id.hot_header).findViewById(R.id.viewpager);
        mADViewPager.setAutoPlay(true);
        requestADData();
    }

    private void requestADData(){
        // No adapter, or an adapter with zero pages, means ads are missing; once ads load, later
        // calls do nothing.
        if(mADViewPager != null && (mADViewPager.getAdapter() == null || mADViewPager.getAdapter().getCount() == 0)) {
            mHCRequester.requestADData(REQUEST_AD);
        }
    }

    @Override
    public void checkNeedRequestData() {
        super.checkNeedRequestData();
        requestADData();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.male:
            case R.id.female: {
                // The male and female buttons exist only in the popup's layout, so the popup has
                // already been created when these ids arrive.
                mSexFilterPopupWindow.dismiss();
                // Male maps to SEX_MALE with the godman icon, female to SEX_FEMALE with the
                // goddess icon, shown left of the filter text.
                mSelectSex = v.getId() == R.id.male ? GoddessItem.SEX_MALE : GoddessItem.SEX_FEMALE;
                int res = mSelectSex == GoddessItem.SEX_MALE ? R.mipmap.small_godman : R.mipmap.small_goddness;
                mFilterView.setCompoundDrawablesWithIntrinsicBounds(res, 0, R.mipmap.filter_arrow_down, 0);

                // A filter change always reloads the list from the start.
                requestGoddnessData(mSelectSex, true, false);
            }
            break;
            case R.id.filter:
                createAndShowFilterWindow();
                break;
        }
    }

    private void createAndShowFilterWindow() {
        // The popup is built once and reused; later calls only show it again at the filter's
        // current position.
        if(mSexFilterPopupWindow == null){
            View layout = LayoutInflater.from(getActivity()).inflate(R.layout.hongchang_sex_filter_dialog, null);
            layout.findViewById(R.id.male).setOnClickListener(this);
            layout.findViewById(R.id.female).setOnClickListener(this);

            mSexFilterPopupWindow = new BasicPopupWindow(getActivity(), layout, mFilterView, 1, 0, 0);
            mSexFilterPopupWindow.setAnimationStyle(android.R.style.Animation_Dialog);
            mSexFilterPopupWindow.setHorizontalMargin(24);
        }

        int[] pos = new int[2];
        mFilterView.getLocationOnScreen(pos);
        // Uses the filter view's current on-screen x and y, so the popup follows the header as it
        // scrolls.
        mSexFilterPopupWindow.show(0, pos[0], pos[1]);
    }

    @Override
    protected int getContentViewId() {
        return R.layout.fragment_hongchange_item;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if(mADViewPager != null){
            mADViewPager.destroy();
        }
    }

    private void updateADData(List<Advertise> dataList){
        // An empty or null ad list returns early, leaving the pager empty so a later check will
        // request ads again.
        if(dataList == null || dataList.size() <= 0){
            return;
        }

        mHeaderView.findViewById(R.id.ad_layout).setVisibility(View.VISIBLE);
        List<SimpleDraweeView> viewList = new ArrayList<>();
        for(int i = 0; i < dataList.size(); i++){
            final Advertise advertise = dataList.get(i);
            SimpleDraweeView adView = (SimpleDraweeView) LayoutInflater.from(getActivity()).inflate(R.layout.goddess_ad_item, null);
            adView.setImageURI(advertise.getImage());
            adView.setTag(advertise);
            viewList.add(adView);
            adView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Type 1 ads open a web page with their title and URL; any other type opens
                    // the linked user's detail page.
                    if(advertise.getType() == 1){
                        if(getActivity() != null){
                            WebViewActivity.start(getActivity(), advertise.getTitle(), advertise.getUrl());
                        }
                    }else{
                        GoddessDetailActivity.start(getContext(), advertise.getUserId());
                    }
                }
            });
        }

        // A new adapter replaces any earlier one, so the pager count becomes the number of ads.
        mADViewPager.setAdapter(new BasicPagerAdapter(viewList, true));
        mADViewPager.startPlay();

        CircleIndicator indicator = (CircleIndicator) mHeaderView.findViewById(R.id.viewpager_indicator);
        indicator.setViewPager(mADViewPager);
    }

    @Override
    public void onRequestSuccess(int requestCode, int responseCode, String responseData) {
        // Only a code-1 ad response is handled here; failed ad responses and all list responses go
        // to the base class.
        switch(responseCode){
            case 1:
                if(requestCode == REQUEST_AD){
                    List<Advertise> dataList = JsonUtil.parseObjectList(responseData, "addata", Advertise.class);
                    updateADData(dataList);
                }else {
                    super.onRequestSuccess(requestCode, responseCode, responseData);
                }
                break;
            default:
                super.onRequestSuccess(requestCode, responseCode, responseData);
                break;
        }
    }
}
