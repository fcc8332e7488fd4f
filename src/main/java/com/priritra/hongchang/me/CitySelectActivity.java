/*
 * Lets the user pick a city from a list grouped by province and saves the choice to the profile. A
 * background task reads the bundled city JSON and sorts provinces and cities with a Chinese-locale
 * collator. It also precomputes flat list positions, keyed by index letter and by city pinyin,
 * then posts the sorted list to the main-thread handler, which builds the views. The list header
 * holds a pinyin search box, the located current city and eight hot cities. The side letter bar
 * and the search box scroll the list using the stored positions. A tap on any city sends a profile
 * update, and on success the activity returns the name to its caller.
 */
package com.priritra.hongchang.me;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.mapapi.model.LatLng;
import com.calvano.lib.ui.FlowLinearLayout;
import com.calvano.lib.ui.SlideBar;
import com.calvano.lib.util.DensityUtil;
import com.calvano.lib.util.JsonUtil;
import com.calvano.lib.util.ToastUtil;
import com.priritra.hongchang.BaseActivity;
import com.priritra.hongchang.R;
import com.priritra.hongchang.entity.ProvinceItem;
import com.priritra.hongchang.entity.SelectLocation;
import com.priritra.hongchang.net.MeRequester;
import com.priritra.hongchang.util.LocationUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.Collator;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

public class CitySelectActivity extends BaseActivity implements View.OnClickListener, SlideBar.OnSelectLetterChangedListener
        , BDLocationListener, ExpandableListView.OnChildClickListener {

    /**
     * Request code handed to the requester with each update and passed back to onRequestSuccess
     * and onRequestFailure.
     */
    private static final int REQUEST_UPDATE = 1;
    private static final int WHAT_DATA_PREPARED = 1000 + 5;

    private LocationClient mLocClient;
    private SelectLocation mMyLocation;
    private EditText mSearchText;
    private View mHeaderView;
    private TextView mCurrentCityView, mLocationProgressView, mSelectIndexView;
    private FlowLinearLayout mHotCityLayout;
    private ExpandableListView mListView;
    private MeRequester mMeRequester;
    private PopupWindow mIndexWindow;
    private String mSelectCity;

    /**
     * Flat ExpandableListView positions, with the header as row 0 and every group expanded, keyed
     * by index letter and by a city's full pinyin. Both maps are filled on the worker thread
     * before the handler message that triggers initView, so they exist before the letter bar or
     * search box can query them.
     */
    private Map<String, Integer> mProvinceIndexMap, mCityIndexMap;

    /**
     * Handles messages on the main thread, so the views are built there from the list the worker
     * thread produced.
     */
    private Handler mHandler = new Handler() {
        @Override
        @SuppressWarnings("unchecked")
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case WHAT_DATA_PREPARED:
                    // A null payload means the raw JSON could not be read into a list. The screen
                    // has nothing to show, so it closes after a failure toast.
                    if (msg.obj == null)
                    {
                        ToastUtil.showShortToast(CitySelectActivity.this, "城市数据加载失败");
                        CitySelectActivity.this.finish();
                    } else
                        initView((List<ProvinceItem>) msg.obj);
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("城市");
        // Views, the requester and the location client are only created in initView once this task
        // posts its data, so those fields stay null until then.
        new LoadCityDataTask().execute();
    }

    @Override
    protected void onDestroy() {
        // The location client exists only once the city data has arrived.
        if (mLocClient != null) {
            mLocClient.unRegisterLocationListener(this);
            mLocClient.stop();
        }
        super.onDestroy();
    }

    private void initView(List<ProvinceItem> dataList) {
        mMeRequester = new MeRequester(this, this);

        // This activity is the location listener; onDestroy unregisters it and stops the client.
        mLocClient = LocationUtil.createLocationClient(this, this);
        mLocClient.start();
        mLocClient.requestLocation();

        mHeaderView = View.inflate(this, R.layout.city_select_header, null);
        mSearchText = (EditText) mHeaderView.findViewById(R.id.content);
        mSearchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit reruns the pinyin prefix search, so the list follows the text as it
                // is typed.
                selectCityItem(s.toString());
            }
        });
        mCurrentCityView = (TextView) mHeaderView.findViewById(R.id.current_location);
        mLocationProgressView = (TextView) mHeaderView.findViewById(R.id.location_inprogress);
        mHotCityLayout = (FlowLinearLayout) mHeaderView.findViewById(R.id.hot_city_layout);
        int[] ids = {
                R.id.hot1,
                R.id.hot2,
                R.id.hot3,
                R.id.hot4,
                R.id.hot5,
                R.id.hot6,
                R.id.hot7,
                R.id.hot8
        };
        String[] names = {
                "北京市",
                "上海市",
                "广州市",
                "深圳市",
                "重庆市",
                "杭州市",
                "武汉市",
                "成都市"
        };
        // The ids and names arrays are parallel. Each hot-city view stores its name as a tag keyed
        // by its own id, which is exactly where onCityClicked reads it.
        for (int i = 0; i < ids.length; i++)
        {
            TextView textView = (TextView) mHotCityLayout.findViewById(ids[i]);
            textView.setText(names[i]);
            textView.setTag(textView.getId(), names[i]);
            textView.setPadding(20, 10, 20, 10);
            textView.setOnClickListener(this);
        }

        int spacing = DensityUtil.dip2px(this, 30);
        mHotCityLayout.setItemSpacing(spacing, DensityUtil.dip2px(this, 10));

        mListView = (ExpandableListView) findViewById(R.id.list);
        // Adding the header makes it row 0, which is why both index maps in the background task
        // count from 1.
        mListView.addHeaderView(mHeaderView);
        CityAdapter adapter = new CityAdapter(this, dataList);
        mListView.setAdapter(adapter);
        mListView.setOnChildClickListener(this);
        // Every group is expanded up front because the precomputed positions count all city rows
        // as visible.
        for (int i = 0; i < adapter.getGroupCount(); i++)
        {
            mListView.expandGroup(i);
        }
        // Consuming group clicks stops groups from collapsing, which would shift rows away from
        // the stored positions.
        mListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                return true;
            }
        });

        SlideBar slideBar = (SlideBar) findViewById(R.id.slidebar);
        slideBar.setOnSelectLetterChangedListener(this);
        View window = View.inflate(this, R.layout.city_select_index_dialog, null);
        // A non-focusable 100dp square popup that shows the letter under the finger while the
        // slide bar is dragged; onLetterSelectDone hides it again.
        mIndexWindow = new PopupWindow(window,
                DensityUtil.dip2px(this, 100), DensityUtil.dip2px(this, 100), false);
        mSelectIndexView = (TextView) window.findViewById(R.id.name);
    }

    /**
     * 取拼音的首字母
     */
    private String getFirstSpell(String str) {
        // Takes the first character of the pinyin, e.g. a name whose pinyin is "beijingshi" yields
        // "b". Returns null for an empty name or an empty pinyin result.
        if (!TextUtils.isEmpty(str))
        {
            // 「重」为多音字，按 chong 取首字母
            if (str.startsWith("重"))
                return "c";
            String pinyin = getPinyin(str);
            if (!TextUtils.isEmpty(pinyin))
                return pinyin.substring(0, 1);
        }
        return null;
    }

    /**
     * Builds toneless lowercase pinyin for a whole name, used both for city keys and for search
     * text, so typed text and stored keys follow the same rules. Returns null for empty input.
     */
    private String getPinyin(String str) {
        String pinyin = null;
        if (!TextUtils.isEmpty(str))
        {
            // 汉字转为不带声调的小写拼音，其余字符原样保留
            StringBuffer pybf = new StringBuffer();
            char[] arr = str.toCharArray();
            HanyuPinyinOutputFormat defaultFormat = new HanyuPinyinOutputFormat();
            defaultFormat.setCaseType(HanyuPinyinCaseType.LOWERCASE);
            defaultFormat.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
            for (int i = 0; i < arr.length; i++)
            {
                // Characters above 128 go through pinyin4j and only the first reading is kept for
                // a character with several. A character with no reading adds nothing, and ASCII
                // passes through unchanged.
                if (arr[i] > 128)
                {
                    try
                    {
                        String[] temp = PinyinHelper.toHanyuPinyinStringArray(arr[i],
                                defaultFormat);
                        if (temp != null && temp.length > 0)
                        {
                            pybf.append(temp[0]);
                        }
                    } catch (BadHanyuPinyinOutputFormatCombination e) {
                        e.printStackTrace();
                    }
                } else
                {
                    pybf.append(arr[i]);
                }
            }
            // \W strips everything except letters, digits and underscore, so spaces and
            // punctuation copied from the input disappear from the key.
            pinyin = pybf.toString().replaceAll("\\W", "").trim();
        }
        return pinyin;
    }

    @Override
    public void onReceiveLocation(BDLocation bdLocation) {
        // Only the first location fix fills the header; any later fix is ignored.
        if (mMyLocation == null)
        {
            LatLng latLng = new LatLng(bdLocation.getLatitude(), bdLocation.getLongitude());
            mMyLocation = new SelectLocation().fill(bdLocation.getCity(), latLng, null, bdLocation.getAddrStr());

            mCurrentCityView.setText(mMyLocation.city);
            // Uses the same tag convention as the hot cities, so a tap on the located city also
            // goes through onCityClicked.
            mCurrentCityView.setTag(mCurrentCityView.getId(), mMyLocation.city);
            mCurrentCityView.setVisibility(View.VISIBLE);
            mCurrentCityView.setPadding(20, 10, 20, 10);
            mCurrentCityView.setOnClickListener(this);

            mLocationProgressView.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        // Returning true tells the list the click was handled.
        onCityClicked(v);
        return true;
    }

    @Override
    public void onClick(View v) {
        // The current location, the city rows and the eight hot cities all carry their name under
        // their own id tag, so one handler serves them all.
        switch (v.getId())
        {
            case R.id.current_location:
            case R.id.city_item:
            case R.id.hot1:
            case R.id.hot2:
            case R.id.hot3:
            case R.id.hot4:
            case R.id.hot5:
            case R.id.hot6:
            case R.id.hot7:
            case R.id.hot8:
                onCityClicked(v);
                break;
        }
    }

    private void onCityClicked(View v){
        // A view without a name stored under its own id yields null, and then no request is sent.
        mSelectCity = (String) v.getTag(v.getId());
        if (!TextUtils.isEmpty(mSelectCity))
        {
            showProgressDialog();
            // The name stays in mSelectCity so that onRequestSuccess can return it to the caller.
            mMeRequester.updateSelfDetail(8, mSelectCity, REQUEST_UPDATE);
        }
    }

    @Override
    public void onLetterSelectChanged(int index, String s) {
        mSelectIndexView.setText(s);
        if (!mIndexWindow.isShowing())
            mIndexWindow.showAtLocation(mToolbar, Gravity.CENTER, 0, 0);
        // The first two slide bar entries scroll to the header instead of to a province.
        if (index < 2)
            mListView.setSelection(0);
        else
            selectProvinceItem(s);
    }

    /**
     * 按拼音前缀定位城市
     */
    private void selectCityItem(String s)
    {
        // Empty text, or pinyin that starts no city key, resets the list to the top and returns
        // focus to the search box. For example, "hang" would match a key such as "hangzhoushi".
        if (!TextUtils.isEmpty(s))
        {
            String pinyin = getPinyin(s);
            // When several keys share the typed prefix, the one reached first in HashMap iteration
            // order wins.
            Iterator<String> keys = mCityIndexMap.keySet().iterator();
            String key;
            Integer position;
            while (keys.hasNext())
            {
                key = keys.next();
                if (key.startsWith(pinyin))
                {
                    position = mCityIndexMap.get(key);
                    if (position != null)
                    {
                        mListView.setSelection(position);
                        return;
                    }
                }
            }
        }
        mListView.setSelection(0);
        mSearchText.requestFocus();
    }

    private void selectProvinceItem(String s)
    {
        if (!TextUtils.isEmpty(s))
        {
            // The letter is upper-cased before lookup. A letter with no province falls through and
            // scrolls to the top.
            Integer position = mProvinceIndexMap.get(s.toUpperCase());
            if (position != null)
            {
                mListView.setSelection(position);
                return;
            }
        }
        mListView.setSelection(0);
    }

    @Override
    public void onLetterSelectDone() {
        if (mIndexWindow.isShowing())
            mIndexWindow.dismiss();
    }

    @Override
    public void onRequestSuccess(int requestCode, int responseCode, String responseData) {
        dismissProgressDialog();
        // A response code of 1 means success. Any other code reuses the failure path, which closes
        // the dialog and shows the failure toast.
        if (responseCode == 1)
        {
            ToastUtil.showShortToast(this, "修改成功");
            // The local broadcast lets other screens know the profile changed.
            sendLocalBroadcast("com.priritra.hongchang.ACTION_PROFILE_CHANGED");
            // The chosen name goes back under ProfileActivity's extra key.
            setResult(RESULT_OK, new Intent().putExtra(ProfileActivity.EXTRA_RETURN_DATA, mSelectCity));
            finish();
        } else
            onRequestFailure(requestCode, null);
    }

    @Override
    public void onRequestFailure(int requestCode, Throwable throwable) {
        dismissProgressDialog();
        ToastUtil.showShortToast(this, "修改失败");
    }

    @Override
    protected int getContentViewId() {
        return R.layout.activity_city_select;
    }

    /**
     * Groups are provinces and children are their cities. Ids are plain positions, so they are
     * reported as unstable.
     */
    private class CityAdapter extends BaseExpandableListAdapter {
        private Context mContext;
        private List<ProvinceItem> mDataList;

        public CityAdapter(Context context, List<ProvinceItem> dataList) {
            mContext = context;
            mDataList = dataList;
        }

        @Override
        public int getGroupCount() {
            return mDataList == null ? 0 : mDataList.size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // A province without a city list counts as having no children.
            return getGroup(groupPosition).cityList == null ? 0 : getGroup(groupPosition).cityList.size();
        }

        @Override
        public ProvinceItem getGroup(int groupPosition) {
            return mDataList.get(groupPosition);
        }

        @Override
        public ProvinceItem.CityItem getChild(int groupPosition, int childPosition) {
            return getGroup(groupPosition).cityList.get(childPosition);
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null)
            {
                convertView = View.inflate(mContext, R.layout.city_select_group_item, null);
                holder = new ViewHolder();
                holder.nameView = (TextView) convertView.findViewById(R.id.name);
                convertView.setTag(holder);
            } else
                holder = (ViewHolder) convertView.getTag();
            holder.nameView.setText(getGroup(groupPosition).name);
            return convertView;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null)
            {
                convertView = View.inflate(mContext, R.layout.city_select_child_item, null);
                holder = new ViewHolder();
                holder.nameView = (TextView) convertView.findViewById(R.id.name);
                convertView.setTag(holder);
                // Child rows get the activity as their click listener, so a tap on a row is
                // handled by onClick.
                convertView.setOnClickListener(CitySelectActivity.this);
            } else
                holder = (ViewHolder) convertView.getTag();

            String value = getChild(groupPosition, childPosition).name;
            // The tag is rewritten on every bind because a recycled row may now show a different
            // city.
            convertView.setTag(convertView.getId(), value);
            holder.nameView.setText(value);

            return convertView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return false;
        }
    }

    class ViewHolder {
        TextView nameView;
    }

    /**
     * Shows the progress dialog, then reads, sorts and indexes the city data off the main thread.
     * The result reaches the handler by message, and the dialog is dismissed once the task ends.
     */
    private class LoadCityDataTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            showProgressDialog();
        }

        @Override
        protected Void doInBackground(Void... params) {
            List<ProvinceItem> provinceItemList = readProvinceList();
            if (provinceItemList != null)
            {
                // One collator sorts both provinces and the cities inside each one, so list order
                // follows Chinese-locale collation.
                final Collator collator = Collator.getInstance(Locale.CHINA);
                Collections.sort(provinceItemList, new Comparator<ProvinceItem>() {
                    @Override
                    public int compare(ProvinceItem lhs, ProvinceItem rhs) {
                        return collator.compare(lhs.name, rhs.name);
                    }
                });
                for (ProvinceItem provinceItem : provinceItemList) {
                    Collections.sort(provinceItem.cityList, new Comparator<ProvinceItem.CityItem>() {
                        @Override
                        public int compare(ProvinceItem.CityItem lhs, ProvinceItem.CityItem rhs) {
                            return collator.compare(lhs.name, rhs.name);
                        }
                    });
                }
                int position;

                // For each letter, this walks provinces in sorted order and adds one row per group
                // plus its city count until the first province whose pinyin starts with that
                // letter. Example: province A has 3 cities and province B is next. Letter B gets
                // 1+3, then +1, which is 5, matching header 0, A at 1, A's cities at 2–4 and B at
                // 5.
                mProvinceIndexMap = new HashMap<>();
                for (int i = 0; i < SlideBar.LETTERS.length; i++) {
                    String letter = SlideBar.LETTERS[i];
                    position = 0;
                    for (int j = 0; j < provinceItemList.size(); j++) {
                        if (mProvinceIndexMap.get(letter) == null
                                && letter.equalsIgnoreCase(getFirstSpell(provinceItemList.get(j).name)))
                        {
                            position++;
                            mProvinceIndexMap.put(letter, position);
                            break;
                        } else
                        {
                            position++;
                            if (provinceItemList.get(j).cityList != null)
                                position += provinceItemList.get(j).cityList.size();
                        }
                    }
                }
                // Starts at 1 and adds one for each group row before its cities. With the same
                // example, A's cities map to 2, 3, 4, the counter skips 5 for B's group row, and
                // B's first city maps to 6.
                mCityIndexMap = new HashMap<>();
                position = 1;
                for (int i = 0; i < provinceItemList.size(); i++) {
                    position++;
                    List<ProvinceItem.CityItem> cityList = provinceItemList.get(i).cityList;
                    for (int j = 0; cityList != null && j < cityList.size(); j++) {
                        // Two cities with the same pinyin share one key, and the later city
                        // overwrites the earlier one's position.
                        mCityIndexMap.put(getPinyin(cityList.get(j).name), position);
                        position++;
                    }
                }
                // The message hands the sorted list to the handler, which runs initView on the
                // main thread.
                mHandler.sendMessage(mHandler.obtainMessage(WHAT_DATA_PREPARED, provinceItemList));
            } else
                mHandler.sendMessage(mHandler.obtainMessage(WHAT_DATA_PREPARED, null));
            return null;
        }

        private List<ProvinceItem> readProvinceList() {
            InputStream is = null;
            InputStreamReader input = null;
            StringBuilder builder = new StringBuilder();
            try {
                is = getResources().openRawResource(R.raw.city);
                input = new InputStreamReader(is);
                char[] bytes = new char[1024];
                int len;
                // Reads 1024 chars at a time into the builder until end of stream.
                while ((len = input.read(bytes)) != -1) {
                    builder.append(new String(bytes, 0, len));
                }
            } catch (Exception e) {
                // A read failure is only logged, so parsing below runs on whatever text was read
                // before the failure.
                e.printStackTrace();
            } finally {
                if (is != null)
                    try {
                        is.close();
                    } catch (IOException ignored) {
                    }
                if (input != null)
                    try {
                        input.close();
                    } catch (IOException ignored) {
                    }
            }
            // The province list is taken from the "provinceList" array of the JSON text.
            return JsonUtil.parseObjectList(builder.toString(), "provinceList", ProvinceItem.class);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // The progress dialog shown in onPreExecute is dismissed here, whether or not data was
            // produced.
            dismissProgressDialog();
        }
    }
}
