/*
 * Lets the user pick a place on a Baidu map and hands it back to the calling activity as the
 * EXTRA_SELECT_LOCATION result. Location fixes from the LocationClient enable the search box and
 * center the map, either on the caller's EXTRA_INIT_LOCATION or on the fix. Whenever a map move
 * finishes, the screen center is reverse geocoded and the result overwrites mSelectLocation.
 * Pressing Enter runs a POI search in mCurrentCity, and its results fill a list at most five rows
 * tall. Tapping a row or the commit button validates and returns the selection, and the map,
 * searchers and location client are tied to the activity lifecycle.
 */
package com.priritra.hongchang.common;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.UiSettings;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.baidu.mapapi.search.poi.OnGetPoiSearchResultListener;
import com.baidu.mapapi.search.poi.PoiCitySearchOption;
import com.baidu.mapapi.search.poi.PoiDetailResult;
import com.baidu.mapapi.search.poi.PoiIndoorResult;
import com.baidu.mapapi.search.poi.PoiResult;
import com.baidu.mapapi.search.poi.PoiSearch;
import com.calvano.lib.ui.BasicRecyclerView;
import com.calvano.lib.ui.BasicRecyclerViewAdapter;
import com.calvano.lib.ui.BasicRecyclerViewHolder;
import com.calvano.lib.util.SystemUtil;
import com.calvano.lib.util.ToastUtil;
import com.priritra.hongchang.BaseActivity;
import com.priritra.hongchang.R;
import com.priritra.hongchang.entity.SelectLocation;
import com.priritra.hongchang.util.LocationUtil;

import java.util.ArrayList;
import java.util.List;

public class LocationSelectActivity extends BaseActivity implements View.OnClickListener, BDLocationListener, OnGetGeoCoderResultListener, OnGetPoiSearchResultListener {

    /**
     * Result-intent key under which returnSelectLocation puts the chosen SelectLocation.
     */
    public static final String EXTRA_SELECT_LOCATION = "EXTRA_SELECT_LOCATION";
    /**
     * Key for an optional SelectLocation read in onCreate; when present, the first located fix
     * centers the map on it instead of on the user's position.
     */
    public static final String EXTRA_INIT_LOCATION = "EXTRA_INIT_LOCATION";

    private MapView mMapView;
    private BaiduMap mBaiduMap;
    private LocationClient mLocClient;
    private GeoCoder mGeoSearchCoder;
    private PoiSearch mPoiSearch;
    /**
     * Current candidate for the result, replaced or refilled by location fixes, reverse geocoding
     * and result-row taps, and read only by returnSelectLocation.
     */
    private SelectLocation mSelectLocation = new SelectLocation();
    private SelectLocation mInitLocation;
    /**
     * City used to scope POI searches, set by fixes and by reverse geocoding; while it is empty,
     * pressing Enter runs no search.
     */
    private String mCurrentCity;
    /**
     * Natural height of one result row, multiplied by the row count to size the result list.
     */
    private int mSearchItemHeight;
    /**
     * Layout params of the result list, whose height updateResultList rewrites to show or hide the
     * list.
     */
    private RelativeLayout.LayoutParams mSearchListParams;
    private EditText mSearchText;
    private View mClearTextView;
    private BasicRecyclerViewAdapter mResultListAdapter;
    /**
     * Position of the latest fix, used by the my-location button; it stays null until the first
     * fix, and moveToLocation ignores null.
     */
    private LatLng mMyLatLng;
    /**
     * Set by the first fix that names a city; reverse geocoding a panned map also sets
     * mCurrentCity, so that alone does not tell whether the user has been located.
     */
    private boolean mLocated;

    @Override
    protected int getContentViewId() {
        return R.layout.activity_location_select;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle("选择地点");

        mInitLocation = (SelectLocation) getIntent().getSerializableExtra(EXTRA_INIT_LOCATION);

        initBaiduMap();

        // A throwaway row is inflated and measured with zero measure specs, which means
        // unspecified size, so its height is the row's natural height.
        View searchItemView = View.inflate(this, R.layout.location_search_result_item, null);
        searchItemView.measure(0,0);
        mSearchItemHeight = searchItemView.getMeasuredHeight();
        BasicRecyclerView recyclerView = (BasicRecyclerView) findViewById(R.id.search_result_list);
        mSearchListParams = (RelativeLayout.LayoutParams) recyclerView.getLayoutParams();
        mResultListAdapter = new BasicRecyclerViewAdapter<SelectLocation>(this, recyclerView, R.layout.location_search_result_item) {
            @Override
            public void onViewBindData(BasicRecyclerViewHolder holder, SelectLocation data, int position) {
                holder.setText(R.id.name, data.name);
                holder.setText(R.id.address, data.address);
                // The tag lets the shared click listener recover this row's SelectLocation from
                // the clicked view alone.
                holder.itemView.setTag(data);
            }
        };
        mResultListAdapter.setOnItemClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tapped result replaces the selection and is returned at once if its
                // coordinates pass the check.
                mSelectLocation = (SelectLocation) v.getTag();
                returnSelectLocation();
            }
        });
        recyclerView.setAdapter(mResultListAdapter);

        mClearTextView = findViewById(R.id.clear_text);
        mSearchText = (EditText) findViewById(R.id.search_content);
        mSearchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The clear button follows the text only while the field is enabled, so text set
                // on a disabled field never shows it.
                if (mSearchText.isEnabled()){
                    mClearTextView.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
                }
            }
        });
        mSearchText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only key-down events are handled; Enter and Search are consumed even when no
                // city is known yet, so the key does nothing else in that case.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (event.getKeyCode()) {
                        case KeyEvent.KEYCODE_ENTER:
                        case KeyEvent.KEYCODE_SEARCH:
                            if (!TextUtils.isEmpty(mCurrentCity)){
                                PoiCitySearchOption option = new PoiCitySearchOption()
                                        .city(mCurrentCity)
                                        .keyword(mSearchText.getText().toString());
                                mPoiSearch.searchInCity(option);
                            }
                            return true;
                    }
                }
                return false;
            }
        });

        // The prompt only offers the GPS settings screen; location requests run whether or not the
        // user accepts.
        if (!SystemUtil.isGpsEnable(this)){
            showMessageDialog("定位", "开启GPS定位更加准确，是否开启GPS？", "去开启", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    SystemUtil.startGpsSettingActivity(LocationSelectActivity.this);
                }
            }, "先忽略", null);
        }
    }

    private void returnSelectLocation(){
        // Both coordinates must be strictly positive, so a selection left unfilled after a failed
        // lookup is refused, and so is any point with a negative latitude or longitude.
        if (mSelectLocation != null && mSelectLocation.latitude > 0 && mSelectLocation.longitude > 0){
            Intent intent = new Intent();
            intent.putExtra(EXTRA_SELECT_LOCATION, mSelectLocation);
            setResult(RESULT_OK, intent);
            finish();
        } else {
            ToastUtil.showShortToast(this, "地址无效，请重新选择");
        }
    }

    /**
     * Turns off rotation and tilt gestures, starts location updates that arrive in
     * onReceiveLocation, and wires the geocoder, POI search and map listeners back to this
     * activity.
     */
    private void initBaiduMap() {
        mMapView = (MapView) findViewById(R.id.bmapView);
        mBaiduMap = mMapView.getMap();

        UiSettings uiSettings = mBaiduMap.getUiSettings();
        uiSettings.setRotateGesturesEnabled(false);
        uiSettings.setOverlookingGesturesEnabled(false);
        mBaiduMap.setMyLocationEnabled(true);

        mLocClient = LocationUtil.createLocationClient(this,this);
        mLocClient.start();
        mLocClient.requestLocation();

        mGeoSearchCoder = GeoCoder.newInstance();
        mGeoSearchCoder.setOnGetGeoCodeResultListener(this);

        mPoiSearch = PoiSearch.newInstance();
        mPoiSearch.setOnGetPoiSearchResultListener(this);

        mBaiduMap.setOnMapClickListener(new BaiduMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                // A tap on the map hides search results by clearing the list and its height.
                updateResultList(null);
            }

            @Override
            public boolean onMapPoiClick(MapPoi mapPoi) {
                return false;
            }
        });

        mBaiduMap.setOnMapStatusChangeListener(new BaiduMap.OnMapStatusChangeListener() {

            @Override
            public void onMapStatusChangeStart(MapStatus status) {

            }

            @Override
            public void onMapStatusChange(MapStatus status) {

            }

            @Override
            public void onMapStatusChangeFinish(MapStatus status) {
                // The center is computed from the view's bounds plus its left and top offsets; for
                // a 1080x1500 view at left 0, top 120 that is (540, 870), which the projection
                // turns into the coordinate reverse geocoded into onGetReverseGeoCodeResult.
                Point pCenter = new Point();
                int left = mMapView.getLeft();
                int top = mMapView.getTop();
                int width = mMapView.getWidth();
                int height = mMapView.getHeight();
                pCenter.x = width/2+left;
                pCenter.y = height/2+top;
                // Skips the lookup when the map or its projection is not available.
                if(mBaiduMap!=null&&mBaiduMap.getProjection()!=null){
                    LatLng  latLng = mBaiduMap.getProjection().fromScreenLocation(pCenter);
                    mGeoSearchCoder.reverseGeoCode(new ReverseGeoCodeOption().location(latLng));
                }
            }
        });
    }

    @Override
    public void onReceiveLocation(BDLocation location) {
        if (location != null && mMapView != null){
            MyLocationData locData = new MyLocationData.Builder()
                    .accuracy(location.getRadius())
                    .direction(100)
                    .latitude(location.getLatitude())
                    .longitude(location.getLongitude())
                    .build();
            mBaiduMap.setMyLocationData(locData);

            LatLng myLatLng = new LatLng(location.getLatitude(), location.getLongitude());

            // Runs for each fix while no city is known, and for the first fix with a city even if
            // a panned map has named one. It enables search and centers the map on either the
            // caller's initial location or the fix. Later fixes only move the my-location dot and
            // mMyLatLng.
            if (!mLocated && (TextUtils.isEmpty(mCurrentCity) || !TextUtils.isEmpty(location.getCity()))) {
                // A fix without a city leaves mLocated false, so the block runs again on the next
                // fix; for example, a first fix with no city centers the map, and a second fix
                // naming a city sets mCurrentCity and stops further recentering.
                mLocated = !TextUtils.isEmpty(location.getCity());
                mCurrentCity = location.getCity();
                updateSearchTextView();
                if (mInitLocation == null){
                    mSelectLocation.fill(location.getCity(), myLatLng, null, location.getAddrStr());
                    moveToLocation(myLatLng);
                } else {
                    // The caller's location becomes the selection, and the fix is used only for
                    // the my-location dot.
                    mSelectLocation = mInitLocation;
                    LatLng latLng = new LatLng(mSelectLocation.latitude, mSelectLocation.longitude);
                    moveToLocation(latLng);
                }
            }
            // Updated for every fix, inside the block or not, so the my-location button targets
            // the latest position.
            mMyLatLng = myLatLng;
        }
    }

    /**
     * Enables the search box the first time it is found disabled and clears its text; later calls
     * change nothing.
     */
    private void updateSearchTextView() {
        if (!mSearchText.isEnabled()){
            mSearchText.setEnabled(true);
            mSearchText.setText(null);
        }
    }

    @Override
    public void onGetGeoCodeResult(GeoCodeResult geoCodeResult) {

    }

    @Override
    public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
        if(result == null|| result.error != SearchResult.ERRORNO.NO_ERROR){
            // A failed lookup resets the selection instead of keeping the previous center's data.
            mSelectLocation = new SelectLocation();
        } else {
            // Without address detail neither the city nor the selection changes, so the previous
            // center's data stays.
            if(result.getAddressDetail()!=null){
                updateSearchTextView();
                mCurrentCity = result.getAddressDetail().city;
                // The first POI's name and address are preferred; with no POIs the formatted
                // address is used and the name is left null.
                if (result.getPoiList() != null && result.getPoiList().size() > 0){
                    mSelectLocation.fill(mCurrentCity, result.getLocation(), result.getPoiList().get(0).name, result.getPoiList().get(0).address);
                } else {
                    mSelectLocation.fill(mCurrentCity, result.getLocation(), null, result.getAddress());
                }
            }
        }
    }

    @Override
    public void onGetPoiResult(PoiResult poiResult) {
        // The keyboard is hidden whether or not the search succeeded.
        hideKeyboard(mSearchText.getWindowToken());
        // Any error status, or a null result, empties and collapses the list.
        if(poiResult == null || poiResult.error != SearchResult.ERRORNO.NO_ERROR){
            updateResultList(null);
        } else {
            List<SelectLocation> locationList = null;
            if (poiResult.getAllPoi() != null){
                locationList = new ArrayList<>();
                List<PoiInfo> list = poiResult.getAllPoi();
                for (int i = 0; list != null && i < list.size(); i++) {
                    PoiInfo poiInfo = list.get(i);
                    // Every result is tagged with the city that was searched, not a city taken
                    // from the POI.
                    locationList.add(new SelectLocation().fill(mCurrentCity, poiInfo.location, poiInfo.name, poiInfo.address));
                }
            }
            updateResultList(locationList);
        }
    }

    @Override
    public void onGetPoiDetailResult(PoiDetailResult poiDetailResult) {

    }

    @Override
    public void onGetPoiIndoorResult(PoiIndoorResult poiIndoorResult) {

    }

    /**
     * Sets the rows and resizes the list to row height times the number of rows, capped at five:
     * eight results give five rows of height, three give three, and null gives zero, hiding the
     * list.
     */
    private void updateResultList(List<SelectLocation> dataList) {
        mResultListAdapter.setDataList(dataList);
        if (mSearchListParams != null){
            int count = 0;
            if (dataList != null){
                if (dataList.size() > 5){
                    count = 5;
                } else {
                    count = dataList.size();
                }
            }
            int extra = count > 5 ? 10 : 0;
            mSearchListParams.height = count * mSearchItemHeight + extra;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.commit:
                returnSelectLocation();
                break;
            case R.id.my_location:
                // Before the first fix mMyLatLng is null and the tap does nothing.
                moveToLocation(mMyLatLng);
                break;
            case R.id.clear_text:
                mSearchText.setText(null);
                break;
            case R.id.explan:
                ToastUtil.showShortToast(this, "紧张开发中...");
                break;
        }
    }

    private void moveToLocation(LatLng latLng){
        if (latLng != null){
            mBaiduMap.animateMapStatus(MapStatusUpdateFactory.newLatLng(latLng));
        }
    }

    /**
     * Releases both searchers, unregisters this listener before stopping the client, and nulls
     * mMapView so that onReceiveLocation's null check drops any fix that arrives later.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        mPoiSearch.destroy();
        mGeoSearchCoder.destroy();

        mLocClient.unRegisterLocationListener(this);
        mLocClient.stop();
        mBaiduMap.setMyLocationEnabled(false);

        mMapView.onDestroy();
        mMapView = null;
    }

    /**
     * The MapView receives the activity's resume and pause so that it follows the activity state.
     */
    @Override
    protected void onResume() {
        super.onResume();
        mMapView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mMapView.onPause();
    }
}
