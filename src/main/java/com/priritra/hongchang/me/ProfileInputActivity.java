/*
 * Edits one profile field chosen by EXTRA_TYPE and prefills it from the SelfDetail passed in
 * EXTRA_VALUE. initData sets the title, the length limit and the line count for each field. The
 * sex field takes no keyboard input and is set through a bottom popup menu. Saving checks the
 * text, picks a numeric update type for the field and sends it through MeRequester. When the reply
 * code is 1, the value is returned under ProfileActivity's EXTRA_RETURN_DATA key and the screen
 * closes.
 */
package com.priritra.hongchang.me;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.calvano.lib.util.ToastUtil;
import com.priritra.hongchang.BaseActivity;
import com.priritra.hongchang.R;
import com.priritra.hongchang.entity.SelfDetail;
import com.priritra.hongchang.net.MeRequester;

/**
 * 个人资料输入界面，用于输入或编辑个人资料的姓名，签名，身高，体重等
 */
public class ProfileInputActivity extends BaseActivity implements View.OnClickListener {

    /**
     * This screen sends only one kind of request, so every reply is handled the same way.
     */
    private static final int REQUEST_UPDATE = 1;                        // 修改请求类型

    /**
     * Carries one of ProfileActivity's REQUEST_* codes; -1 means it was missing.
     */
    public static final String EXTRA_TYPE = "EXTRA_CHAT_ITEM";          // 类型标志
    public static final String EXTRA_VALUE = "EXTRA_VALUE";             // 详细信息

    private EditText mEditText;                                         // 输入框
    private int mType;                                                  // 类型
    private MeRequester mMeRequester;                                   // 我相关模块的网络请求

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mToolbar.setRightActionView("保存", this);

        mType = getIntent().getIntExtra(EXTRA_TYPE, -1);
        SelfDetail selfDetail = (SelfDetail) getIntent().getSerializableExtra(EXTRA_VALUE);
        // Without a type or a detail there is nothing to edit, so the screen closes and none of
        // the setup below runs.
        if (mType == -1 || selfDetail == null) {
            finish();
        } else {
            mMeRequester = new MeRequester(this, this);
            mEditText = (EditText) findViewById(R.id.content);

            // The sex menu is built for every field type, but only the sex field's input box opens
            // it.
            View sexSelectView = View.inflate(this, R.layout.menu_sex_select, null);
            sexSelectView.findViewById(R.id.male).setOnClickListener(this);
            sexSelectView.findViewById(R.id.female).setOnClickListener(this);
            sexSelectView.findViewById(R.id.cancel).setOnClickListener(this);
            createBottomPopupMenu(sexSelectView, mEditText);

            initData(selfDetail);
        }
    }

    /**
     * 根据请求类型初始化数据
     * @param selfDetail
     */
    private void initData(SelfDetail selfDetail) {
        // Defaults used by name, career and any type not listed: one line, at most 10 characters.
        int lineCount = 1;
        int max = 10;
        switch (mType) {
            case ProfileActivity.REQUEST_NAME:
                setTitle("昵称");
                mEditText.setText(selfDetail.getUsername());
                break;
            case ProfileActivity.REQUEST_QIANMING:
                setTitle("个性签名");
                lineCount = 5;
                mEditText.setText(selfDetail.getSignature());
                max = 50;
                break;
            case ProfileActivity.REQUEST_SEX:
                setTitle("性别");
                mEditText.setText(selfDetail.getSexString());
                // TYPE_NULL keeps the soft keyboard away, so the value changes only through the
                // popup handled in onClick.
                mEditText.setInputType(InputType.TYPE_NULL);
                mEditText.setOnClickListener(this);
                break;
            case ProfileActivity.REQUEST_HEIGHT:
                setTitle("身高");
                // Opens a number keyboard with a decimal flag, while the filter below caps the
                // text at 3 characters: 175 fits, but 175.5 does not.
                mEditText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                mEditText.setText(String.valueOf(selfDetail.getHeight()));
                max = 3;
                break;
            case ProfileActivity.REQUEST_WEIGHT:
                setTitle("体重");
                mEditText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                mEditText.setText(String.valueOf(selfDetail.getWeight()));
                max = 3;
                break;
            case ProfileActivity.REQUEST_CAREER:
                setTitle("职业");
                mEditText.setText(selfDetail.getProfession());
                break;
            case ProfileActivity.REQUEST_SCHOOL:
                setTitle("学校");
                mEditText.setText(selfDetail.getSchool());
                max = 20;
                break;
        }
        // Replaces any existing filters with a single length cap; for example, the signature
        // allows 50 characters over 5 fixed lines, and school allows 20 on one line.
        mEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(max)});
        if (lineCount == 1) {
            mEditText.setSingleLine();
        } else {
            mEditText.setLines(lineCount);
            mEditText.setMaxLines(lineCount);
        }
    }

    @Override
    protected int getContentViewId() {
        return R.layout.activity_profile_input;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.content:
                // Only the sex field registers this click listener on the input box.
                showBottomPopupMenu();
                break;
            case R.id.male:
                // getModifiedValue turns these exact strings into numeric sex codes.
                mEditText.setText("男");
                hideBottomPopupMenu();
                break;
            case R.id.female:
                mEditText.setText("女");
                hideBottomPopupMenu();
                break;
            case R.id.cancel:
                hideBottomPopupMenu();
                break;
            case R.id.right_action:
                // Save action from the toolbar.
                save();
                break;
        }
    }

    /**
     * 保存到服务器
     */
    private void save() {
        // The keyboard is hidden first, even if the check that follows fails.
        hideKeyboard(mEditText.getWindowToken());

        // These numbers are the first argument to updateSelfDetail, one per field; the value stays
        // -1 only if mType matches none of the cases.
        int requestType = -1;

        if (checkInputValue()) {
            switch (mType) {
                case ProfileActivity.REQUEST_NAME:
                    requestType = 5;
                    break;
                case ProfileActivity.REQUEST_QIANMING:
                    requestType = 6;
                    break;
                case ProfileActivity.REQUEST_HEIGHT:
                    requestType = 9;
                    break;
                case ProfileActivity.REQUEST_WEIGHT:
                    requestType = 10;
                    break;
                case ProfileActivity.REQUEST_SEX:
                    requestType = 7;
                    break;
                case ProfileActivity.REQUEST_CAREER:
                    requestType = 11;
                    break;
                case ProfileActivity.REQUEST_SCHOOL:
                    requestType = 12;
                    break;
            }
        } else {
            // The failed check has already shown a toast, so nothing is sent.
            return;
        }

        showProgressDialog();
        // The reply comes back in onRequestSuccess under REQUEST_UPDATE.
        mMeRequester.updateSelfDetail(requestType, getModifiedValue(), REQUEST_UPDATE);
    }

    /**
     * 检查输入是否合法
     * @return 是否合法
     */
    private boolean checkInputValue() {
        boolean result = true;
        String text = mEditText.getText().toString();
        // Only name and sex reject empty text; signature, height, weight, career and school can be
        // saved empty.
        if (TextUtils.isEmpty(text)) {
            switch (mType) {
                case ProfileActivity.REQUEST_NAME:
                    ToastUtil.showShortToast(this, "请输入昵称");
                    result = false;
                    break;
                case ProfileActivity.REQUEST_SEX:
                    ToastUtil.showShortToast(this, "请选择性别");
                    result = false;
                    break;
            }
        }
        return result;
    }

    @Override
    public void onRequestSuccess(int requestType, int code, String data) {
        dismissProgressDialog();
        // Reply code 1 means success. The value is read from the box again, so sex returns its
        // numeric code, for example "3" for 女, which ProfileActivity parses with string2Int.
        if (code == 1) {
            ToastUtil.showShortToast(this, "修改成功");
            sendLocalBroadcast("com.priritra.hongchang.ACTION_PROFILE_CHANGED");
            setResult(RESULT_OK, new Intent().putExtra(ProfileActivity.EXTRA_RETURN_DATA, getModifiedValue()));
            finish();
        } else {
            onRequestFailure(requestType, null);
        }
    }

    /**
     * 获取修改后的值
     * @return 修改后的值
     */
    private String getModifiedValue() {
        // Returns the raw text for every field except sex, which becomes 2 for 男, 3 for 女 and 1
        // for anything else, such as an empty box; this same string is sent to the server and
        // returned to ProfileActivity.
        String txt = mEditText.getText().toString();
        switch (mType) {
            case ProfileActivity.REQUEST_SEX:
                int sex = 1;
                if ("男".equals(txt)) {
                    sex = 2;
                } else if ("女".equals(txt)){
                    sex = 3;
                }
                txt = String.valueOf(sex);
                break;
        }
        return txt;
    }

    @Override
    public void onRequestFailure(int requestType, Throwable e) {
        dismissProgressDialog();
        ToastUtil.showShortToast(this, "修改失败");
    }
}
