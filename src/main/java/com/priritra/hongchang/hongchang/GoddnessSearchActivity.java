/*
 * Drives a search screen for user profiles made of four parts: a search field in the title bar, a
 * hot-word section, a recent-search history kept in preferences, and a paged result list. Pressing
 * Enter or Search, tapping a hot word, or tapping a history row all go through searchGoddess,
 * which records the term and then calls requestGoddnessData. HCRequester replies arrive in
 * onRequestSuccess or onRequestFailure, where the TYPE_ request code decides how each reply is
 * handled. Results fill an adapter that is created on first use. Scrolling to the end calls
 * onLoadMore, which pages on from the last item's user id using the saved search term.
 */
package com.priritra.hongchang.hongchang;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calvano.lib.ui.BasicRecyclerView;
import com.calvano.lib.ui.BasicRecyclerViewHolder;
import com.calvano.lib.ui.FlowLinearLayout;
import com.calvano.lib.util.DensityUtil;
import com.calvano.lib.util.JsonUtil;
import com.calvano.lib.util.PreferenceUtil;
import com.calvano.lib.util.ToastUtil;
import com.priritra.hongchang.BaseActivity;
import com.priritra.hongchang.BaseRecyclerViewAdapter;
import com.priritra.hongchang.R;
import com.priritra.hongchang.common.HCDraweeView;
import com.priritra.hongchang.entity.GoddessItem;
import com.priritra.hongchang.entity.LabelHotWord;
import com.priritra.hongchang.net.HCRequester;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 女神搜索界面
 */
public class GoddnessSearchActivity extends BaseActivity implements BasicRecyclerView.LoadDataListener,
        View.OnClickListener {
    /**
     * Request codes are passed to HCRequester and switched on in onRequestSuccess and
     * onRequestFailure. A fresh search and a load-more use separate codes so that the reply can
     * either replace the list or append to it.
     */
    private final static int TYPE_ATTENTION = 2;
    private final static int TYPE_HOT_WORDS = 3;
    private final static int TYPE_SEARCH = 4;
    private final static int TYPE_SEARCH_LOAD_MORE = 5;

    private EditText mSearchTextView;//搜索输入
    private View mClearTextView;//清空输入按钮
    private View mHotWordParentView;//热门搜索容器
    private FlowLinearLayout mHotWordContentView;//热门搜索内容容器
    private LinearLayout mRecentContentView;//搜索历史内容
    private View mRecentParentView;//搜索历史容器
    private BasicRecyclerView mSearchResultView;//搜索结果列表
    private BaseRecyclerViewAdapter mSearchResultAdapter;
    private View mTitleView;//标题View
    private View mEmptyView;//无数据时显示的页面

    private HCRequester mHCRequester;

    /**
     * Loaded lazily from the "GODDNESS_RECENT_SEARCH" preference in fillRecentWordData, which also
     * swaps a null or empty result for a new HashSet. The set is therefore non-null before any
     * search can run, and the shown order follows the set's iteration order.
     */
    private Set<String> mRecentSearchSet;//搜索历史key
    private final int MAX_RECENT_ITEM = 10;//最多显示的搜索历史数量
    /**
     * Holds the position of the row whose follow button was tapped. Only the latest tap is kept,
     * and onRequestSuccess checks it against the current list size before using it.
     */
    private int mAttentionOperateGoddnessIndex;//操作关注那一个列表项
    /**
     * Set only when a fresh search starts, so load-more keeps paging the submitted term even if
     * the field text has changed since.
     */
    private String mSearchedText;//结果所属的搜索词，翻页沿用

    @Override
    protected boolean needLeftNavigateView() {
        return false;
    }

    @Override
    protected int getContentViewId() {
        return R.layout.activity_goddness_search;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title view is inflated first because initViews looks up the search field inside it.
        // fillRecentWordData runs after initViews because it touches the history views.
        mTitleView = View.inflate(this, R.layout.goddness_search_title, null);
        mToolbar.setCustomTitleView(mTitleView);
        mToolbar.setBottomDividerVisible(false);

        mHCRequester = new HCRequester(this, this);

        initViews();

        fillRecentWordData();

        getHotWords();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cancel:
                finish();
                break;
            case R.id.clear_text:
                // Clearing the text fires afterTextChanged, which hides the clear button again.
                mSearchTextView.setText(null);
                break;
            case R.id.search_result_item:
                // The tag is the user id that onViewBindData sets on each result row.
                GoddessDetailActivity.start(this, v.getTag().toString());
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // Cancels every outstanding request of this requester before the activity is torn down.
        if (mHCRequester != null)
            mHCRequester.cancelAll();
        super.onDestroy();
    }

    private void stopLoadMore() {
        // The adapter is read from the view, which has none until the first result arrives, hence
        // the null check.
        BaseRecyclerViewAdapter adapter = (BaseRecyclerViewAdapter) mSearchResultView.getAdapter();
        if (adapter != null) {
            adapter.stopLoadMore();
        }
    }

    @Override
    public void onRequestSuccess(int requestCode, int responseCode, String responseData) {
        dismissProgressDialog();
        // Any response code other than 1 goes to onRequestFailure with a null error, so toasts and
        // stopping load-more are handled in one place.
        if (responseCode == 1) {
            switch (requestCode) {
                case TYPE_ATTENTION:
                    // The list may have been replaced by a new search since the tap, so the stored
                    // index is range-checked. The row's follow flag is flipped locally rather than
                    // fetched again. The broadcast below is sent even when the index no longer
                    // fits.
                    if (mAttentionOperateGoddnessIndex >= 0 && mAttentionOperateGoddnessIndex < mSearchResultAdapter.getDataList().size()) {
                        GoddessItem goddessItem = (GoddessItem) mSearchResultAdapter.getDataList().get(mAttentionOperateGoddnessIndex);
                        goddessItem.setIsFocus(goddessItem.getIsFocus() ? GoddessItem.NOT_ATTENTION : GoddessItem.ATTENTIONED);
                        mSearchResultAdapter.notifyItemChanged(mAttentionOperateGoddnessIndex);
                    }
                    sendLocalBroadcast("com.priritra.hongchang.ACTION_ATTENTION_CHANGED");
                    break;
                case TYPE_HOT_WORDS:
                    //热门搜索
                    List<LabelHotWord> hotWordList = JsonUtil.parseObjectList(responseData, "signdata", LabelHotWord.class);
                    fillHotWordData(hotWordList);
                    break;
                case TYPE_SEARCH:
                case TYPE_SEARCH_LOAD_MORE:
                    //搜索
                    stopLoadMore();
                    List<GoddessItem> dataList = JsonUtil.parseObjectList(responseData, "data", GoddessItem.class);
                    fillSearchResultData(dataList, requestCode == TYPE_SEARCH);
                    break;
            }
        } else onRequestFailure(requestCode, null);
    }

    @Override
    public void onRequestFailure(int requestCode, Throwable error) {
        dismissProgressDialog();
        // A failed hot-word request shows nothing; that section stays hidden as initViews left it.
        switch (requestCode) {
            case TYPE_ATTENTION:
                ToastUtil.showShortToast(this, "操作失败");
                break;
            case TYPE_SEARCH_LOAD_MORE:
            case TYPE_SEARCH:
                stopLoadMore();
                ToastUtil.showShortToast(this, "数据加载失败");
                break;
        }
    }

    private void fillHotWordData(List<LabelHotWord> hotWordsList) {
        // A null or empty list hides the section. Each word becomes its own inflated TextView
        // appended to the flow layout. Nothing is cleared first, which matches the single call
        // from onCreate.
        if (hotWordsList != null && hotWordsList.size() > 0) {
            mHotWordParentView.setVisibility(View.VISIBLE);
            for (int i = 0; i < hotWordsList.size(); i++) {
                final TextView textView = (TextView) View.inflate(this, R.layout.goddness_search_hot_word_item, null);
                textView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //search
                        mSearchTextView.setText((String) textView.getTag());
                        searchGoddess(textView.getTag().toString());
                    }
                });
                String hotWord = hotWordsList.get(i).getName();
                // The tag keeps the full word for searching, and only the label is shortened. A
                // 10-character word shows its first 8 characters followed by "...", while a word
                // of 8 or fewer characters is shown unchanged.
                textView.setTag(hotWord);
                if (!TextUtils.isEmpty(hotWord) && hotWord.length() > 8) {
                    hotWord = hotWord.substring(0, 8) + "...";
                }
                textView.setText(hotWord);
                mHotWordContentView.addView(textView);
            }
        } else {
            mHotWordParentView.setVisibility(View.GONE);
        }
    }

    private void fillRecentWordData() {
        if (mRecentSearchSet == null) {
            mRecentSearchSet = PreferenceUtil.readStringSet(this, "GODDNESS_RECENT_SEARCH");
        }

        if (mRecentSearchSet != null && mRecentSearchSet.size() > 0) {
            mRecentParentView.setVisibility(View.VISIBLE);

            String[] dataArray = mRecentSearchSet.toArray(new String[]{});
            final int lastItemSize = Math.min(dataArray.length, MAX_RECENT_ITEM);
            // Existing rows are reused instead of rebuilt. With 3 saved terms and 5 existing rows,
            // childSize is 5: rows 0 to 2 get the terms and rows 3 and 4 are hidden. With 12 terms
            // and no rows, 10 rows are inflated.
            int childSize = Math.max(lastItemSize, mRecentContentView.getChildCount());
            for (int i = 0; i < childSize; i++) {
                View childView = mRecentContentView.getChildAt(i);
                if (i < lastItemSize) {
                    final String text = dataArray[i];
                    if (childView == null) {
                        childView = View.inflate(this, R.layout.goddness_recent_search_item, null);
                        // This listener is set only when the row is inflated, but it reads the tag
                        // at click time, so a reused row searches whatever term it currently
                        // shows.
                        childView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                mSearchTextView.setText((String) v.getTag());
                                searchGoddess((String) v.getTag());
                            }
                        });

                        mRecentContentView.addView(childView, new LinearLayout.LayoutParams
                                (LinearLayout.LayoutParams.MATCH_PARENT, DensityUtil.dip2px(this, 32)));
                    }
                    childView.setVisibility(View.VISIBLE);
                    childView.setTag(text);
                    ((TextView) childView.findViewById(R.id.name)).setText(text);
                    final View finalChildView = childView;
                    // The delete listener is re-registered on every fill. The term is removed and
                    // the list refilled before saving, so when the last term goes, the empty
                    // replacement set from the else branch is what gets saved.
                    childView.findViewById(R.id.delete).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mRecentSearchSet.remove(finalChildView.getTag());
                            fillRecentWordData();
                            PreferenceUtil.save(GoddnessSearchActivity.this, "GODDNESS_RECENT_SEARCH", mRecentSearchSet);
                        }
                    });
                } else if (childView != null) {
                    childView.setVisibility(View.GONE);
                }
            }

        } else {
            mRecentParentView.setVisibility(View.GONE);
            // Replacing a null or empty set keeps the contains call in searchGoddess from running
            // on null.
            mRecentSearchSet = new HashSet<>();
        }
    }

    private void initViews() {
        mSearchTextView = (EditText) mTitleView.findViewById(R.id.search_text);
        mClearTextView = mTitleView.findViewById(R.id.clear_text);
        mSearchTextView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                mClearTextView.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
            }
        });
        mSearchTextView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key-down event triggers a search, so one Enter press does not search
                // twice. Returning true consumes the key.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (event.getKeyCode()) {
                        case KeyEvent.KEYCODE_ENTER:
                        case KeyEvent.KEYCODE_SEARCH:
                            searchGoddess(mSearchTextView.getText().toString());
                            return true;
                    }
                }
                return false;
            }
        });
        mEmptyView = findViewById(R.id.empty_view);
        mSearchResultView = (BasicRecyclerView) findViewById(R.id.searchresult_content);
        // The hot-word and history sections both sit under other_layout and stay hidden until
        // their data arrive.
        View otherLayoutParent = findViewById(R.id.other_scroll_layout);
        View otherLayout = otherLayoutParent.findViewById(R.id.other_layout);
        mHotWordParentView = otherLayout.findViewById(R.id.hotsearch_layout);
        mHotWordParentView.setVisibility(View.GONE);
        mHotWordContentView = (FlowLinearLayout) mHotWordParentView.findViewById(R.id.hotsearch_content);
        mHotWordContentView.setItemSpacing(DensityUtil.dip2px(this, 10), DensityUtil.dip2px(this, 8));

        mRecentParentView = otherLayout.findViewById(R.id.recentsearch_layout);
        mRecentParentView.setVisibility(View.GONE);
        mRecentContentView = (LinearLayout) mRecentParentView.findViewById(R.id.recentsearch_content);
    }

    private void searchGoddess(String text) {
        // Empty input is ignored. A repeated term skips the history update but still searches. A
        // new term is added; if the set then exceeds MAX_RECENT_ITEM, every entry after the first
        // 10 in iteration order is collected first and removed afterwards, because removing from a
        // HashSet while iterating it throws. For example, 11 entries leave one to remove.
        if (!TextUtils.isEmpty(text)) {
            if (!mRecentSearchSet.contains(text)) {
                mRecentSearchSet.add(text);
                List<String> deleteList = new ArrayList<>();
                if (mRecentSearchSet.size() > MAX_RECENT_ITEM) {
                    int i = 0;
                    for (String item : mRecentSearchSet
                            ) {
                        if (i++ >= MAX_RECENT_ITEM) deleteList.add(item);
                    }
                    for (i = 0; i < deleteList.size(); i++)
                        mRecentSearchSet.remove(deleteList.get(i));
                }
                fillRecentWordData();
                PreferenceUtil.save(this, "GODDNESS_RECENT_SEARCH", mRecentSearchSet);
            }

            requestGoddnessData(text, true);
        }
    }


    private void fillSearchResultData(List<GoddessItem> dataList, boolean refresh) {
        // The adapter is built once, on the first result, and the result layout becomes visible at
        // that point.
        if (mSearchResultAdapter == null) {
            final int width = DensityUtil.dip2px(this, 42);
            findViewById(R.id.searchresult_layout).setVisibility(View.VISIBLE);
            mSearchResultAdapter = new BaseRecyclerViewAdapter<GoddessItem>(this, mSearchResultView, R.layout.goddness_search_result_item) {
                @Override
                public void onViewBindData(BasicRecyclerViewHolder holder, final GoddessItem data, final int position) {
                    holder.itemView.setTag(data.getUserId());

                    HCDraweeView header = (HCDraweeView) holder.getView(R.id.header);
                    header.loadFixedSizeImage(data.getHeader(), width, width);

                    holder.setVisible(R.id.verify_icon, data.getIsauth());

                    TextView goddessNameView = (TextView) holder.getView(R.id.name);
                    goddessNameView.setText(data.getName());
                    // A sex other than male or female leaves the value at 0, which shows no end
                    // drawable.
                    int sexDrawable = 0;
                    switch (data.getSex()) {
                        case GoddessItem.SEX_MALE:
                            sexDrawable = R.mipmap.small_godman;
                            break;
                        case GoddessItem.SEX_FEMALE:
                            sexDrawable = R.mipmap.small_goddness;
                            break;
                    }
                    goddessNameView.setCompoundDrawablesWithIntrinsicBounds(0, 0, sexDrawable, 0);

                    View hasAttentionView = holder.getView(R.id.has_attention);
                    hasAttentionView.setVisibility(data.getIsFocus() ? View.VISIBLE : View.GONE);
                    hasAttentionView.setTag(data);
                    View attentionView = holder.getView(R.id.attention);
                    attentionView.setVisibility(data.getIsFocus() ? View.GONE : View.VISIBLE);
                    attentionView.setTag(data);
                    // Both follow views share one listener. The item comes from the view tag, and
                    // the bound position is passed on as the index the reply will update.
                    View.OnClickListener attentionClickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            attentionGoddness((GoddessItem) v.getTag(), position);
                        }
                    };
                    attentionView.setOnClickListener(attentionClickListener);
                    hasAttentionView.setOnClickListener(attentionClickListener);
                }
            };
            mSearchResultAdapter.setCanLoadMore(true);
            mSearchResultAdapter.addLoadDataListener(this);
            mSearchResultAdapter.setOnItemClickListener(GoddnessSearchActivity.this);
            mSearchResultView.setAdapter(mSearchResultAdapter);
        }
        // A refresh replaces the list; otherwise new items are appended after the current count.
        if (refresh) {
            mSearchResultAdapter.setDataList(dataList);
        } else {
            mSearchResultAdapter.addDataList(mSearchResultAdapter.getDataItemCount(), dataList);
        }
        // The history is hidden once any reply arrives. An empty result shows the empty view,
        // re-shows the hot words if any were loaded, and retitles that section.
        mRecentParentView.setVisibility(View.GONE);
        if (mSearchResultAdapter.getDataItemCount() == 0) {
            //空数据页面
            mHotWordParentView.setVisibility(mHotWordContentView.getChildCount() > 0 ? View.VISIBLE : View.GONE);
            mEmptyView.setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.hotsearch_title)).setText("试试热门搜索");
        } else {
            mHotWordParentView.setVisibility(View.GONE);
            mEmptyView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onRefresh(BasicRecyclerView recyclerView) {
    }

    @Override
    public void onLoadMore(BasicRecyclerView recyclerView) {
        //onScroll to bottom and loadMore
        requestGoddnessData(mSearchedText, false);
    }

    private void requestGoddnessData(String text, boolean refresh) {
        String afterId = null;
        BaseRecyclerViewAdapter adapter = (BaseRecyclerViewAdapter) mSearchResultView.getAdapter();
        // A fresh search happens when refresh is requested or nothing is loaded yet. Otherwise the
        // last loaded item's user id is the paging cursor; for example, with 20 items it is item
        // 19's id.
        if (refresh || adapter == null || adapter.getDataItemCount() == 0) {
            // A new or first search cancels the pending TYPE_SEARCH and load-more requests so an
            // older response cannot overwrite or join the new results.
            mHCRequester.cancel(TYPE_SEARCH);
            mHCRequester.cancel(TYPE_SEARCH_LOAD_MORE);
            mSearchedText = text;
            showProgressDialog();
        } else {
            GoddessItem goddessItem = (GoddessItem) adapter.getDataList().get(adapter.getDataItemCount() - 1);
            afterId = goddessItem.getUserId();
        }
        // The last argument is TYPE_SEARCH only for a refresh. A non-refresh call with an empty
        // list therefore still uses TYPE_SEARCH_LOAD_MORE and appends to the empty list with no
        // cursor.
        mHCRequester.requestGoddnessListData(TYPE_SEARCH, GoddessItem.SEX_ALL, text, afterId, null,
                refresh ? TYPE_SEARCH : TYPE_SEARCH_LOAD_MORE);
    }

    private void getHotWords() {
        mHCRequester.requestHotWords(TYPE_HOT_WORDS);
    }

    private void attentionGoddness(GoddessItem goddess, int attentionIndex) {
        showProgressDialog();
        // The requested state is the opposite of the row's current follow flag.
        mAttentionOperateGoddnessIndex = attentionIndex;
        mHCRequester.attentionGoddness(goddess.getUserId(), !goddess.getIsFocus(), TYPE_ATTENTION);
    }
}
