/*
 * Runs the second step of a cash withdrawal. The host calls setWithdrawInfo with the balance, the
 * payment method and the amount. That call labels the account field for the chosen method and
 * fills in any stored account and real name, locking those fields. Pressing commit checks that
 * both fields are non-empty, shows a progress dialog and posts the request through MeRequester.
 * The fragment is its own callback. A response code of 1 notifies WithdrawCashActivity and shows a
 * dialog that closes the activity; anything else shows a failure toast. setWithdrawInfo relies on
 * views looked up in onActivityCreated, so it must be called after that.
 */
package com.priritra.hongchang.me;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.calvano.lib.util.ToastUtil;
import com.priritra.hongchang.BaseFragment;
import com.priritra.hongchang.R;
import com.priritra.hongchang.entity.MyBalance;
import com.priritra.hongchang.net.MeRequester;

public class WithdrawCashTwoFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Request code sent with the withdrawal and matched in both callbacks to recognise its result.
     */
    private static final int REQUEST_WITHDRAW = 1;
    private TextView mAccountTipView;
    private EditText mAccountView;
    private EditText mNameView;
    private int mPayment;
    private int mMoney;
    private MyBalance mMyBalance;

    private MeRequester mMeRequester;

    @Override
    protected int getContentViewId() {
        return R.layout.fragment_withdraw_two;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mAccountTipView = (TextView) getView().findViewById(R.id.account_tip);
        mAccountView = (EditText) getView().findViewById(R.id.account);
        mNameView = (EditText) getView().findViewById(R.id.name);
        getView().findViewById(R.id.commit).setOnClickListener(this);
        // The fragment is passed as the request callback, so onRequestSuccess and onRequestFailure
        // receive the result of createWithDraw.
        mMeRequester = new MeRequester(getContext(), this);
    }

    /**
     * Must run after onActivityCreated, because it uses getView() and the cached views. Payment 1
     * is Alipay, 2 is WeChat and 3 is a bank card; any other value leaves the account label and
     * hint unchanged but still fills in the name.
     */
    public void setWithdrawInfo(MyBalance myBalance, int payment, int money) {
        ((TextView) getView().findViewById(R.id.rmb)).setText(money + "元");
        mMyBalance = myBalance;
        mPayment = payment;
        mMoney = money;
        switch (mPayment) {
            case 1:
                // 支付宝
                mAccountTipView.setText("支付宝");
                mAccountView.setHint("请输入支付宝账号");
                mAccountView.setText(myBalance.alipayaccout);
                // The account field stays editable only when no Alipay account is stored; a stored
                // account is shown and locked against editing.
                mAccountView.setEnabled(TextUtils.isEmpty(myBalance.alipayaccout));
                break;
            case 2:
                // 微信
                mAccountTipView.setText("微信");
                mAccountView.setHint("请输入微信账号");
                mAccountView.setText(myBalance.wechataccout);
                mAccountView.setEnabled(TextUtils.isEmpty(myBalance.wechataccout));
                break;
            // The bank card case only sets the label and hint: the account is not prefilled and
            // the field's enabled state is left as it was.
            case 3:
                mAccountTipView.setText("银行卡号");
                mAccountView.setHint("请输入银行卡号");
                break;
        }
        mNameView.setText(myBalance.realname);
        // The real name follows the same rule as the account: it is editable only when none is
        // stored.
        mNameView.setEnabled(TextUtils.isEmpty(myBalance.realname));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.commit:
                commit();
                break;
        }
    }

    private void commit() {
        // Only emptiness is checked, so a field holding just spaces passes and is sent as typed.
        if (mAccountView.getText().length() == 0) {
            ToastUtil.showShortToast(getContext(), "请输入兑换账户");
        } else if (mNameView.getText().length() == 0) {
            ToastUtil.showShortToast(getContext(), "请输入真实姓名");
        } else {
            showProgressDialog();
            // The server's type numbers are swapped relative to mPayment: payment 1 sends 2,
            // payment 2 sends 1. The bank card (3) sends 3; any other payment sends -1.
            int payType = -1;
            switch (mPayment) {
                case 1:
                    payType = 2;
                    break;
                case 2:
                    payType = 1;
                    break;
                case 3:
                    payType = 3;
                    break;
            }
            mMeRequester.createWithDraw(mNameView.getText().toString(),
                    mMoney, payType, mAccountView.getText().toString(), REQUEST_WITHDRAW);
        }
    }

    @Override
    public void onRequestFailure(int requestCode, Throwable throwable) {
        dismissProgressDialog();
        switch (requestCode) {
            case REQUEST_WITHDRAW:
                ToastUtil.showShortToast(getContext(), "兑换申请失败");
                break;
        }
    }

    @Override
    public void onRequestSuccess(int requestCode, int responseCode, String responseData) {
        dismissProgressDialog();
        // Any response code other than 1 goes down the failure path with a null throwable.
        if (responseCode == 1) {
            switch (requestCode) {
                case REQUEST_WITHDRAW:
                    ((WithdrawCashActivity) getActivity()).withdrawCommit();
                    showMessageDialog("兑换", "已经兑换，请注意查收", "确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Confirming the success dialog closes the whole withdrawal activity,
                            // not just this fragment.
                            getActivity().finish();
                        }
                    });
                    break;
            }
        } else {
            onRequestFailure(requestCode, null);
        }
    }
}
