/*
 * Runs the first cash-out step: it loads the balance, shows it with the amount the user may
 * withdraw, checks the typed amount and payment method, and hands off to the host's next step. The
 * balance request starts in onActivityCreated; its reply fills mMyBalance and calls updateView,
 * which enables the commit button only for a verified user with a positive limit. commit validates
 * the amount, confirms the hongquan cost in a dialog, and then maps the checked radio to a payment
 * code. Choosing WeChat without a bound account first runs a WeChat authorisation that stores the
 * unionid and continues.
 */
package com.priritra.hongchang.me;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.calvano.lib.ui.DepthRadioGroup;
import com.calvano.lib.util.JsonUtil;
import com.calvano.lib.util.SystemUtil;
import com.calvano.lib.util.ToastUtil;
import com.priritra.hongchang.BaseFragment;
import com.priritra.hongchang.HCApplication;
import com.priritra.hongchang.R;
import com.priritra.hongchang.entity.GoddessDetail;
import com.priritra.hongchang.entity.MyBalance;
import com.priritra.hongchang.net.MeRequester;
import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.Map;

public class WithdrawCashOneFragment extends BaseFragment implements View.OnClickListener {

    private MeRequester mMeRequester;

    private DepthRadioGroup mPayTypeGroup;

    private EditText mWithdrawView;

    @Override
    protected int getContentViewId() {
        return R.layout.fragment_withdraw_one;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getView().findViewById(R.id.commit).setOnClickListener(this);
        mWithdrawView = (EditText)getView().findViewById(R.id.withdraw);
        mPayTypeGroup = (DepthRadioGroup) getView().findViewById(R.id.pay_type);

        mMeRequester = new MeRequester(getContext(), this);

        // The dialog stays until the balance reply or failure arrives.
        showProgressDialog();
        // The reply is matched by REQUEST_MY_BALANCE in onRequestSuccess.
        mMeRequester.requestMyBalance(2, REQUEST_MY_BALANCE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.commit:
                commit();
                break;
        }
    }

    private static final int REQUEST_MY_BALANCE = 1;
    private MyBalance mMyBalance;
    private int mMaxWithdrawRmb = 0; // 如果未认证，最大可兑换金额是0元

    private void updateView() {
        // Verification status comes from the profile held by the application; a null profile
        // counts as not verified.
        GoddessDetail goddessDetail = ((HCApplication)getActivity().getApplication()).getSelfDetail();
        boolean isAuth = (goddessDetail != null && goddessDetail.getIsauth());
        // Until the balance arrives only the button state is refreshed, and with mMaxWithdrawRmb
        // still 0 the button stays disabled.
        if (mMyBalance != null) {
            ((TextView)getView().findViewById(R.id.hongquan)).setText((int)mMyBalance.awardamount + "红券");
            ((TextView)getView().findViewById(R.id.rmb)).setText((int)mMyBalance.amount + "元");
            // Amounts are truncated to whole units; for example, a balance of 350.8 gives a limit
            // of 350 for a verified user and 0 otherwise.
            mMaxWithdrawRmb = isAuth ? (int)mMyBalance.amount : 0;
            ((TextView)getView().findViewById(R.id.max_withdraw)).setText(mMaxWithdrawRmb + "元");
        }

        Button commitButton = (Button) getView().findViewById(R.id.commit);
        commitButton.setEnabled(isAuth && mMaxWithdrawRmb > 0);
        if (!isAuth)
            commitButton.setText("尚未认证，无法兑换");
    }

    private void commit() {
        int money = SystemUtil.string2Int(mWithdrawView.getText().toString());
        // A zero amount is rejected before the other rules are applied.
        if (money == 0) {
            ToastUtil.showShortToast(getContext(), "请输入兑换金额");
            mWithdrawView.requestFocus();
        } else if (money % 100 != 0) {
            ToastUtil.showShortToast(getContext(), "兑换规则：最低兑换额100元，整百兑换");
            mWithdrawView.requestFocus();
        } else if (money > mMaxWithdrawRmb) {
            ToastUtil.showShortToast(getContext(), "输入金额超过最大兑换金额");
            mWithdrawView.requestFocus();
        } else {

            // The cost is money * rmbrate / incomerate, truncated to an int; for example, money
            // 300 with rmbrate 10 and incomerate 1 gives 3000.
            int hongquan = (int) (money * mMyBalance.rmbrate / mMyBalance.incomerate);
            showMessageDialog("兑换须知", "你将使用" + hongquan + "红券兑换" + money + "元（已包含平台扣除的费用）", "继续兑换"
                    , new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            WithdrawCashActivity activity = (WithdrawCashActivity) getActivity();
                                activity.hideKeyboard(mWithdrawView.getWindowToken());
                            int payment;
                            // The payment code follows the checked radio: alipay 1, wechat 2,
                            // bankcard 3. With nothing checked, the dialog action only shows a
                            // toast and returns.
                            switch (mPayTypeGroup.getCheckedViewId()) {
                                case R.id.alipay:
                                    payment = 1;
                                    break;

                                case R.id.wechat:
                                    payment = 2;
                                    break;

                                case R.id.bankcard:
                                    payment = 3;
                                    break;

                                default:
                                    ToastUtil.showShortToast(getContext(), "请选择兑换方式");
                                    return;
                            }

                            // WeChat needs a bound account. Without one, a second dialog offers
                            // binding, and a successful bind moves to the next step by itself.
                            if (payment == 2 && TextUtils.isEmpty(mMyBalance.wechataccout)) {
                                 showMessageDialog("请先绑定微信", "绑定的微信账号将成为你的兑换账户", "去绑定"
                                        , new DialogInterface.OnClickListener() {
                                             @Override
                                             public void onClick(DialogInterface dialog, int which) {
                                                 bindWechat();
                                             }
                                         }, "取消", null);
                            } else {
                                gotoNextStep(payment);
                            }
                        }
                    }, "取消", null);
        }
    }

    /**
     * Reads the amount again from the field. The data is set on the host before nextStep so that
     * step two already holds it.
     */
    private void gotoNextStep(int payment) {
        int money = SystemUtil.string2Int(mWithdrawView.getText().toString());
        WithdrawCashActivity activity = (WithdrawCashActivity) getActivity();
        activity.setWithdrawInfo(mMyBalance, payment, money);
        activity.nextStep(this);
    }

    private void bindWechat() {
        final UMShareAPI shareAPI = UMShareAPI.get(getActivity());

        // Authorisation is attempted only when the WeChat app is installed; otherwise a long toast
        // is shown.
        if (!shareAPI.isInstall(getActivity(), SHARE_MEDIA.WEIXIN))
            ToastUtil.showLongToast(getContext(), "未安装微信");

        else {
            try {
                showProgressDialog();

                // The authorisation and the follow-up account fetch share this listener, and the
                // action value tells the two stages apart.
                shareAPI.doOauthVerify(getActivity(), SHARE_MEDIA.WEIXIN, new UMAuthListener() {
                    @Override
                    public void onComplete(SHARE_MEDIA platform, int action, Map<String, String> data) {
                        showProgressDialog();

                        switch (action) {
                            case 0:
                                // The first stage requests the platform info with this same
                                // listener, so its result returns here under the other action.
                                shareAPI.getPlatformInfo(getActivity(), platform, this); // 获取账号信息
                                break;

                            case 2:
                                if (data != null && platform == SHARE_MEDIA.WEIXIN) {
                                    // An empty unionid is treated as a failure of the second stage
                                    // and reported through onError.
                                    String unionId = data.get("unionid");
                                    if (TextUtils.isEmpty(unionId))
                                        onError(platform, action, null);
                                    else {
                                        dismissProgressDialog();

                                        // Storing the unionid as the account makes later checks
                                        // treat WeChat as bound, then the flow advances with
                                        // payment 2.
                                        mMyBalance.wechataccout = unionId;
                                        gotoNextStep(2);
                                    }
                                }
                                break;
                        }
                    }

                    @Override
                    public void onError(SHARE_MEDIA platform, int action, Throwable t) {
                        dismissProgressDialog();
                        switch (action) {
                            case 0:
                                ToastUtil.showLongToast(getActivity(), "第三方授权失败");
                                break;

                            case 2:
                                ToastUtil.showLongToast(getActivity(), "获取第三方账户资料失败");
                                break;
                        }
                    }

                    @Override
                    public void onCancel(SHARE_MEDIA platform, int action) {
                        dismissProgressDialog();
                    }
                });

            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onRequestSuccess(int requestType, int code, String data) {
        // Any code other than 1 goes to onRequestFailure with a null cause.
        if (1 == code) {
            switch (requestType) {
                case REQUEST_MY_BALANCE:
                    dismissProgressDialog();
                    // The parsed balance replaces mMyBalance before updateView reads it.
                    mMyBalance = JsonUtil.parseObject(data, MyBalance.class);
                    updateView();
                    break;
            }
        } else {
            onRequestFailure(requestType, null);
        }
    }

    @Override
    public void onRequestFailure(int requestType, Throwable t) {
        dismissProgressDialog();
        switch (requestType) {
            case REQUEST_MY_BALANCE:
                ToastUtil.showShortToast(getContext(), "余额获取失败");
                // Disables commit so that no withdrawal can start without a loaded balance.
                getView().findViewById(R.id.commit).setEnabled(false);
                break;

        }
    }
}
