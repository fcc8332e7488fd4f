/*
 * Sends the text typed in the content field as feedback through MeRequester when the commit button
 * is tapped. The screen closes once the server answers with response code 1.
 */
package com.priritra.hongchang.me;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.calvano.lib.util.ToastUtil;
import com.priritra.hongchang.BaseActivity;
import com.priritra.hongchang.R;
import com.priritra.hongchang.net.MeRequester;

/**
 * 反馈界面
 */
public class FeedbackActivity extends BaseActivity implements View.OnClickListener {

    private static final int REQUEST_FEEDBACK = 1;

    private EditText mEditText;
    private MeRequester mMeRequester;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("反馈");
        mMeRequester = new MeRequester(this, this);
        mEditText = findViewById(R.id.content);
    }

    @Override
    protected int getContentViewId() {
        return R.layout.activity_feedback;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.commit:
                // Only a zero-length field is rejected; text made only of spaces is still sent.
                if (mEditText.getText().length() == 0) {
                    ToastUtil.showShortToast(this, "请输入反馈的内容");
                } else {
                    showProgressDialog();
                    mMeRequester.feedback(mEditText.getText().toString(), REQUEST_FEEDBACK);
                }
                break;
        }
    }

    @Override
    public void onRequestFailure(int requestCode, Throwable throwable) {
        // Every failure shows the same toast, including a non-1 response code routed here from
        // onRequestSuccess. The typed text stays in place, so the user can submit again.
        dismissProgressDialog();
        ToastUtil.showShortToast(this, "反馈失败");
    }

    @Override
    public void onRequestSuccess(int requestCode, int responseCode, String responseData) {
        if (responseCode == 1) {
            switch (requestCode) {
                case REQUEST_FEEDBACK:
                    ToastUtil.showShortToast(this, "感谢您的反馈");
                    finish();
                    break;
            }
        } else {
            onRequestFailure(requestCode, null);
        }
    }
}
