/*
 * Lets the user edit a list of at most five short labels. On creation it shows a progress dialog
 * and asks MeRequester for the user's own labels and for hot words; each reply arrives in
 * onRequestSuccess and is told apart by its request code. mMyLabelsList is the shared state:
 * fillSelectedViews renders it, tapping a rendered label hides it and drops it from the list, and
 * addLabel validates and appends labels coming from the text field or from a tapped hot word. The
 * toolbar save action sends the list with updateLabel; a successful save closes the screen, and so
 * does a failed load of the own labels.
 */
package com.priritra.hongchang.me;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.calvano.lib.ui.FlowLinearLayout;
import com.calvano.lib.util.DensityUtil;
import com.calvano.lib.util.JsonUtil;
import com.calvano.lib.util.ToastUtil;
import com.priritra.hongchang.BaseActivity;
import com.priritra.hongchang.R;
import com.priritra.hongchang.entity.LabelHotWord;
import com.priritra.hongchang.net.MeRequester;

import java.util.ArrayList;
import java.util.List;

/**
 * 标签
 */

public class LabelActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Request codes handed to MeRequester and matched again in onRequestSuccess and
     * onRequestFailure to route each reply.
     */
    private static final int TYPE_SELF_WORDS = 2;

    private static final int TYPE_HOT_WORDS = 3;

    private static final int TYPE_UPDATE_WORDS = 4;

    /**
     * Null until the own-label reply parses or addLabel creates it; fillSelectedViews does nothing
     * while it is null, and commitLabel sends it as it is.
     */
    private List<String> mMyLabelsList;

    private MeRequester mMeRequester;

    private EditText mLabelText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("标签");
        mToolbar.setRightActionView("保存", this);

        mLabelText = (EditText) findViewById(R.id.label);
        mMeRequester = new MeRequester(this, this);
        // Only the own-label reply, success or failure, dismisses this dialog; the hot-word reply
        // never touches it.
        showProgressDialog();
        mMeRequester.requestSelfDetail(TYPE_SELF_WORDS, TYPE_SELF_WORDS);
        mMeRequester.requestHotLabels(TYPE_HOT_WORDS);
    }

    /**
     * Reuses existing children instead of rebuilding the layout. The loop runs to the larger of
     * list size and child count: with 3 labels and 5 children, children 0 to 2 are rebound and
     * shown and 3 to 4 are hidden; with 4 labels and 2 children, two new items are inflated.
     */
    private void fillSelectedViews() {
        if (null != mMyLabelsList) {
            final FlowLinearLayout layout = (FlowLinearLayout) findViewById(R.id.select_layout);
            layout.setItemSpacing(DensityUtil.dip2px(this, 8), DensityUtil.dip2px(this, 10));
            int max = Math.max(mMyLabelsList.size(), layout.getChildCount());
            for (int i = 0; i < max; i++) {
                View itemView = layout.getChildAt(i);
                if (i < mMyLabelsList.size()) {
                    if (null == itemView) {
                        itemView = View.inflate(this, R.layout.select_label_item, null);
                        layout.addView(itemView);
                    } else {
                        itemView.setVisibility(View.VISIBLE);
                    }
                    // The listener removes by the tag string rather than by index, because indexes
                    // shift once earlier labels are removed; List.remove(Object) drops the first
                    // equal element.
                    final View finalView = itemView;
                    itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            finalView.setVisibility(View.GONE);
                            mMyLabelsList.remove(finalView.getTag());
                        }
                    });
                    itemView.setTag(mMyLabelsList.get(i));

                    TextView labelView = (TextView) itemView.findViewById(R.id.name);
                    String value = mMyLabelsList.get(i);

                    // Only the shown text is cut to five characters plus "..."; the tag and the
                    // list keep the full label.
                    if (!TextUtils.isEmpty(value) && value.length() > 5) {
                        value = value.substring(0, 5) + "...";
                    }
                    labelView.setText(value);
                } else {
                    // Here i is at least the list size, so it must be below the child count and
                    // the child exists.
                    itemView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Each call appends newly inflated views without clearing the layout. A tap passes clearEdit
     * as false, so the text field is left as typed.
     */
    private void fillHotWordData(List<LabelHotWord> wordList) {
        if (null != wordList) {
            FlowLinearLayout layout = (FlowLinearLayout) findViewById(R.id.recommend_layout);
            layout.setItemSpacing(DensityUtil.dip2px(this, 10), DensityUtil.dip2px(this, 10));
            for (int i = 0; i < wordList.size(); i++) {
                TextView text = (TextView) View.inflate(this, R.layout.hot_label_item, null);
                text.setBackgroundResource(R.drawable.hot_label_bg_selector);
                final String finalWord = wordList.get(i).getName();
                text.setText(finalWord);
                layout.addView(text);
                text.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        addLabel(finalWord, false);
                    }
                });
            }
        }
    }

    @Override
    public void onRequestSuccess(int requestCode, int responseCode, String responseData) {
        // Any response code other than 1 goes to onRequestFailure with a null throwable.
        if (1 == responseCode) {
            switch (requestCode) {
                case TYPE_SELF_WORDS:
                    mMyLabelsList = JsonUtil.parseObjectList(responseData, "label", String.class);
                    if (null != mMyLabelsList) {
                        // Walks backwards so that remove(i) never shifts an element that has not
                        // been checked yet.
                        for (int i = mMyLabelsList.size() - 1; i >= 0; i--) {
                            if (TextUtils.isEmpty(mMyLabelsList.get(i))) {
                                mMyLabelsList.remove(i);
                            }
                        }

                        fillSelectedViews();
                    }
                    // The dialog is dismissed even when parsing gives null, in which case no label
                    // views are built.
                    dismissProgressDialog();
                    break;
                case TYPE_HOT_WORDS:
                    List<LabelHotWord> wordList = JsonUtil.parseObjectList(responseData, "signdata", LabelHotWord.class);
                    fillHotWordData(wordList);
                    break;
                case TYPE_UPDATE_WORDS:
                    dismissProgressDialog();
                    ToastUtil.showShortToast(this, "我的标签更新成功");
                    finish();
                    break;
            }
        } else {
            onRequestFailure(requestCode, null);
        }
    }

    @Override
    public void onRequestFailure(int requestCode, Throwable throwable) {
        // TYPE_HOT_WORDS has no case, so a failed hot-word request shows nothing and the screen
        // stays usable.
        switch (requestCode) {
            case TYPE_SELF_WORDS:
                dismissProgressDialog();
                ToastUtil.showShortToast(this, "我的标签获取失败");
                finish();
                break;
            case TYPE_UPDATE_WORDS:
                dismissProgressDialog();
                ToastUtil.showShortToast(this, "我的标签更新失败");
                break;
        }
    }

    @Override
    protected int getContentViewId() {
        return R.layout.activity_label;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.right_action:
                commitLabel();
                break;
            case R.id.commit:
                // The field is cleared only after addLabel accepts the text; rejected input stays
                // for editing.
                if (!TextUtils.isEmpty(mLabelText.getText())) {
                    String label = mLabelText.getText().toString();
                    addLabel(label, true);
                }
                break;
        }
    }

    private void commitLabel() {
        showProgressDialog();
        // mMyLabelsList can still be null here if nothing was loaded or added.
        mMeRequester.updateLabel(mMyLabelsList, TYPE_UPDATE_WORDS);
    }

    /**
     * Checks run in this order: empty, weighted length over 5, five labels already present,
     * duplicate. Only after all pass is the field cleared, the label appended and the views
     * redrawn. For example, "abcdefghij" weighs 5 and is accepted, while "abcdefghijk" weighs 5.5,
     * rounds to 6 and is rejected.
     */
    private void addLabel(String label, boolean clearEdit) {
        if (TextUtils.isEmpty(label)) {
            return;
        }

        //判断汉字和英文字数
        double length = checkStringLength(label);
        if (length > 5) {
            ToastUtil.showShortToast(this, "标签最多允许5个字符哦");
            return;
        }

        if (null != mMyLabelsList) {
            if (mMyLabelsList.size() >= 5) {
                ToastUtil.showShortToast(this, "最多可以添加五个标签哦");
                return;
            }
            for (String exists : mMyLabelsList) {
                if (label.equals(exists)) {
                    //存在，过滤
                    return;
                }
            }
        } else {
            // Reached when the own-label reply has not arrived or did not parse, so the first
            // added label starts a new list.
            mMyLabelsList = new ArrayList<>();
        }

        if(clearEdit){
            mLabelText.setText(null);
        }
        mMyLabelsList.add(label);
        fillSelectedViews();
    }

    private double checkStringLength(String text) {
        double length = 0;
        String zhongwen = "[\u4e00-\u9fa5]";
        for (int i = 0; i < text.length(); i++) {
            //获取一个字符
            String character = text.substring(i, i + 1);
            //判断是否为中文字符
            if (character.matches(zhongwen)) {
                length = length + 1;
            } else {
                length = length + 0.5;
            }
        }
        return Math.ceil(length);
    }


}
