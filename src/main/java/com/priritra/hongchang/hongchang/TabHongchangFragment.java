/*
 * Hosts three pages of people lists behind a row of top tabs (attention, hot, latest) and feeds
 * them the device location. onActivityCreated builds or reuses the page fragments, binds them to
 * the pager, starts a location client and joins MainActivity's network listeners; onDestroyView
 * undoes each of these. A tab tap moves the pager, and onPageSelected then updates the tab states,
 * moves the indicator and asks the new page to load if needed. The tab id arrays and
 * mFragmentArray share the same order, so index 0 is attention, 1 is hot and 2 is latest.
 */
package com.priritra.hongchang.hongchang;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.RelativeLayout;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.mapapi.model.LatLng;
import com.priritra.hongchang.BaseFragment;
import com.priritra.hongchang.MainActivity;
import com.priritra.hongchang.R;
import com.priritra.hongchang.entity.SelectLocation;
import com.priritra.hongchang.util.LocationUtil;

import java.util.ArrayList;
import java.util.List;

public class TabHongchangFragment extends BaseFragment implements View.OnClickListener,
        ViewPager.OnPageChangeListener, BDLocationListener, MainActivity.OnNetworkAvailableListener {

    private List<OnMyLocationReceivedListener> mMyLocationReceivedListenerList;
    private ViewPager mViewPager;
    private View mTopTabView;
    private BaseHongchangItemFragment[] mFragmentArray;
    private LocationClient mLocClient;

    /**
     * Serves a fixed array of pages; the count is 0 if the array is null.
     */
    private class FragmentAdapter extends FragmentPagerAdapter {

        private Fragment[] mFragmentArray;

        public FragmentAdapter(FragmentManager fm, Fragment[] fragments) {
            super(fm);

            mFragmentArray = fragments;
        }

        @Override
        public Fragment getItem(int position) {
            return mFragmentArray[position];
        }

        @Override
        public int getCount() {
            return mFragmentArray == null ? 0 : mFragmentArray.length;
        }
    }


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mMyLocationReceivedListenerList = new ArrayList<>();
        mTopTabView = getView().findViewById(R.id.header);
        // The order here matches mFragmentArray, so a tab's index is its page index.
        int[] idArray = {R.id.attention, R.id.hot, R.id.last_new};
        for (int i = 0; i < idArray.length; i++) {
            View v = mTopTabView.findViewById(idArray[i]);
            v.setOnClickListener(this);
        }
        mTopTabView.findViewById(R.id.search).setOnClickListener(this);
        mTopTabView.findViewById(R.id.search_layout).setOnClickListener(this);

        mViewPager = (ViewPager) getView().findViewById(R.id.viewpager);
        mFragmentArray = new BaseHongchangItemFragment[]{
                new MyAttentionFragment(),
                new HotGoddessFragment(),
                new LatestGoddessFragment()
        };
        // Pages the child manager restored (after a rebuilt view or a recreated activity) are the
        // ones the pager shows, so they take the place of the new instances.
        for (int i = 0; i < mFragmentArray.length; i++) {
            Fragment restored = getChildFragmentManager().findFragmentByTag("android:switcher:" + mViewPager.getId() + ":" + i);
            if (restored != null) mFragmentArray[i] = (BaseHongchangItemFragment) restored;
        }

        // Each page is also a location listener, so every received position reaches all three
        // pages.
        for (int i = 0; i < mFragmentArray.length; i++) {
            mMyLocationReceivedListenerList.add(mFragmentArray[i]);
        }

        // A limit equal to the page count keeps all three pages alive, so none is destroyed when
        // it is off screen.
        mViewPager.setOffscreenPageLimit(mFragmentArray.length);
        mViewPager.setAdapter(new FragmentAdapter(getChildFragmentManager(), mFragmentArray));
        mViewPager.addOnPageChangeListener(this);

        // Started here and stopped in onDestroyView; requestLocation asks for a fix right away,
        // which is delivered to onReceiveLocation.
        mLocClient = LocationUtil.createLocationClient(getContext(), this);
        mLocClient.start();
        mLocClient.requestLocation();
        ((MainActivity) getActivity()).addOnNetworkAvailableListener(this);
        mViewPager.setCurrentItem(1); //默认为热门
    }

    @Override
    public void onDestroyView() {
        ((MainActivity) getActivity()).removeOnNetworkAvailableListener(this);
        // Teardown mirrors setup: the listener is removed before the client stops, and the
        // listener list is cleared so a late callback reaches no page.
        mLocClient.unRegisterLocationListener(this);
        mLocClient.stop();
        mViewPager.removeOnPageChangeListener(this);
        mMyLocationReceivedListenerList.clear();
        super.onDestroyView();
    }

    @Override
    public void onNetworkAvailable() {
        // Only the visible page is asked to check for data when the network returns; the other
        // pages check when they are selected.
        int currentItem = mViewPager.getCurrentItem();
        mFragmentArray[currentItem].checkNeedRequestData();
    }

    @Override
    protected boolean needLeftNavigateView() {
        return false;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Each time the tab becomes visible again, the user's own detail is fetched if
        // MainActivity does not hold it yet.
        if (!hidden) {
            if (((MainActivity) getActivity()).getSelfDetail() == null) {
                ((MainActivity) getActivity()).requestSelfDetail();
            }
        }
    }

    @Override
    public void onReceiveLocation(BDLocation bdLocation) {
        // One SelectLocation, built from the city, coordinates and address string, is handed to
        // every page; the third fill argument is null.
        LatLng latLng = new LatLng(bdLocation.getLatitude(), bdLocation.getLongitude());
        SelectLocation selectLocation = new SelectLocation()
                .fill(bdLocation.getCity(), latLng, null, bdLocation.getAddrStr());
        for (OnMyLocationReceivedListener listener : mMyLocationReceivedListenerList) {
            listener.onMyLocationReceived(selectLocation);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.search_layout:
            case R.id.search:
                startActivity(GoddnessSearchActivity.class);
                break;

            case R.id.attention:
            case R.id.hot:
            case R.id.last_new:
                onTopTabSelected(v);
                break;
        }
    }

    /**
     * The tapped tab is marked selected at once; selectIndex stays 0 if the id matches no entry.
     * The other tabs and the indicator follow in onPageSelected when the page changes.
     */
    private void onTopTabSelected(View v) {
        v.setSelected(true);
        int[] idArray = {R.id.attention, R.id.hot, R.id.last_new};
        int selectIndex = 0;
        for (int i = 0; i < idArray.length; i++) {
            if (v.getId() == idArray[i]) {
                selectIndex = i;
            }
        }
        mViewPager.setCurrentItem(selectIndex, true);
    }

    @Override
    protected int getContentViewId() {
        return R.layout.fragment_hongchang;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // position is always 0 to 2 here, so titleView is always set.
        View titleView = null;
        int[] idArray = {R.id.attention, R.id.hot, R.id.last_new};
        for (int j = 0; j < idArray.length; j++) {
            View view = mTopTabView.findViewById(idArray[j]);
            view.setSelected(j == position);
            if (j == position) {
                titleView = view;
            }
        }
        View indicator = mTopTabView.findViewById(R.id.indicator);
        // The indicator is anchored with ALIGN_LEFT and ALIGN_RIGHT to the selected tab, so it
        // spans that tab's width; e.g. position 2 aligns it to last_new. Each addRule for the same
        // verb replaces the previous anchor.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) indicator.getLayoutParams();
        params.addRule(RelativeLayout.ALIGN_LEFT, titleView.getId());
        params.addRule(RelativeLayout.ALIGN_RIGHT, titleView.getId());
        indicator.setLayoutParams(params);
        // Lets the newly shown page decide whether it still needs to load.
        mFragmentArray[position].checkNeedRequestData();
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    public interface OnMyLocationReceivedListener {
        void onMyLocationReceived(SelectLocation selectLocation);
    }
}
