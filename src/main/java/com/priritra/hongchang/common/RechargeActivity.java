/*
 * Shows the user's balance and buys credit through WeChat Pay or Alipay. onCreate loads the
 * balance; the user then selects an amount button and a payment button, which asks the server to
 * create an order. The response's "send" parameters and "orderno" go through payOrder to
 * PayHelper. Each non-cancel payment outcome is sent to the server for confirmation, and a
 * confirmed order reloads the balance. All server replies come back through onRequestSuccess or
 * onRequestFailure and are told apart by request code, while a progress dialog covers each step.
 */
package com.priritra.hongchang.common;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.calvano.lib.pay.PayHelper;
import com.calvano.lib.pay.PayParameter;
import com.calvano.lib.pay.PayResult;
import com.calvano.lib.pay.PayResultCallback;
import com.calvano.lib.pay.alipay.AlipayParameter;
import com.calvano.lib.pay.wx.WXParameter;
import com.calvano.lib.util.JsonUtil;
import com.calvano.lib.util.ToastUtil;
import com.priritra.hongchang.BaseActivity;
import com.priritra.hongchang.HCApplication;
import com.priritra.hongchang.R;
import com.priritra.hongchang.entity.GoddessDetail;
import com.priritra.hongchang.entity.MyBalance;
import com.priritra.hongchang.me.ConsumeLogActivity;
import com.priritra.hongchang.me.WithdrawCashActivity;
import com.priritra.hongchang.net.MeRequester;

public class RechargeActivity extends BaseActivity implements View.OnClickListener, PayResultCallback {

    /**
     * Request codes that tell the balance, order-creation and confirmation replies apart in the
     * shared callbacks.
     */
    private static final int REQUEST_MY_BALANCE = 1;
    private static final int REQUEST_CREATE_RECHARE_ORDER = 2;
    private static final int REQUEST_CONFIRM_RECHARE_ORDER = 3;

    private MeRequester mMeRequester;
    private MyBalance mMyBalance;
    /**
     * The amount button selected last, kept so that the next selection can clear it.
     */
    private View mOldSelectMoneyView;
    /**
     * PayHelper's code for the chosen method, set on a pay click and read in payOrder.
     */
    private int mPayment;
    /**
     * Order number from the creation reply, sent back with the confirmation.
     */
    private String mOrderNumber;

    @Override
    protected int getContentViewId() {
        return R.layout.activity_recharge;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle("红券中心");

        // The activity is passed as both constructor arguments, so replies arrive in this class's
        // onRequestSuccess and onRequestFailure.
        mMeRequester = new MeRequester(this, this);
        showProgressDialog();
        mMeRequester.requestMyBalance(1, REQUEST_MY_BALANCE);
    }

    private void updateView() {
        if (mMyBalance != null){
            TextView balanceTextView = (TextView) findViewById(R.id.balance);
            // The amount is cast to int, so a balance of 12.9 shows as "12".
            balanceTextView.setText(String.valueOf((int)mMyBalance.awardamount));
            TextView rateTextView = (TextView) findViewById(R.id.rate);
            rateTextView.setText(String.valueOf(mMyBalance.rate));
        }
        GoddessDetail selfDetail = ((HCApplication) getApplication()).getSelfDetail();
        // A missing self detail counts as not authenticated, which shows the tip and disables
        // withdrawal.
        boolean isAuth = selfDetail != null && selfDetail.getIsauth();
        findViewById(R.id.withdraw_tip).setVisibility(isAuth ? View.GONE : View.VISIBLE);
        findViewById(R.id.withdraw).setEnabled(isAuth);
    }

    @Override
    protected void onEventCodeReceived(int code) {
        if (code == 1001){
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.consume_log:
                startActivity(ConsumeLogActivity.class);
                break;
            case R.id.wechat_pay:
            case R.id.alipay_pay:
                // getSelectMoney returns 0 when no amount button is selected.
                if (getSelectMoney() == 0){
                    ToastUtil.showShortToast(this, "请选择购买金额");
                } else {
                    showProgressDialog();
                    // servicePayment is the server's code (1 = WeChat, 2 = Alipay),
                    // mPayment is PayHelper's (1 = Alipay, 2 = WeChat)
                    int servicePayment = 0;
                    switch (v.getId()){
                        case R.id.wechat_pay:
                            servicePayment = 1;
                            mPayment = 2;
                            break;
                        case R.id.alipay_pay:
                            servicePayment = 2;
                            mPayment = 1;
                            break;
                    }
                    mMeRequester.createRechargeOrder(servicePayment, getSelectMoney(), REQUEST_CREATE_RECHARE_ORDER);
                }
                break;
            case R.id.withdraw:
                GoddessDetail selfDetail = ((HCApplication) getApplication()).getSelfDetail();
                boolean isAuth = selfDetail != null && selfDetail.getIsauth();
                if (isAuth){
                    startActivity(WithdrawCashActivity.class);
                } else {
                    ToastUtil.showShortToast(this, "认证后才可使用");
                }
                break;
            // Any other clicked view is treated as an amount button; clicking the selected one
            // again first selects it, then clears it as the old view, so it ends up unselected.
            default:
                v.setSelected(true);
                if (mOldSelectMoneyView != null){
                    mOldSelectMoneyView.setSelected(false);
                }
                mOldSelectMoneyView = v;
                break;

        }
    }

    private void payOrder(String payParamterStr){
        // A reply without pay parameters or an order number ends the flow here with an error
        // dialog, and no payment starts.
        if (TextUtils.isEmpty(payParamterStr) || TextUtils.isEmpty(mOrderNumber)) {
            dismissProgressDialog();
            showMessageDialog("购买", "创建订单失败");
        } else {
            PayParameter parameter = null;
            // The parameter type follows mPayment; any other value leaves the parameter null.
            switch (mPayment){
                case 1:
                    parameter = new AlipayParameter(payParamterStr);
                    break;
                case 2:
                    parameter = new WXParameter(payParamterStr);
                    break;
            }
            PayHelper.pay(this, mPayment, parameter, this);
        }
    }

    private int getSelectMoney(){
        // The arrays are parallel, so index i pairs a button with its amount, and the first
        // selected button in this order wins.
        int moneyIds[] = {R.id.money_1, R.id.money_5, R.id.money_10, R.id.money_30, R.id.money_50, R.id.money_100, R.id.money_500, R.id.money_1000, R.id.money_5000};
        int money[] = {1, 5, 10, 30, 50, 100, 500, 1000, 5000};
        for (int i = 0; i < moneyIds.length; i++) {
            View moneyView = findViewById(moneyIds[i]);
            if (moneyView.isSelected()) {
                return money[i];
            }
        }
        return 0;
    }

    @Override
    public void onPayReturn(int payment, PayResult payResult) {
        // Codes -1, 1 and 2 all send the order for confirmation with the SDK's raw result string,
        // so the message shown depends on the server's reply; code 0 is treated as a cancel.
        switch (payResult.code) {
            case -1:
            case 1:
            case 2:
                // map PayHelper's payment type back to the server's code
                int servicePayment = 0;
                switch (payment){
                    case 1:
                        servicePayment = 2;
                        break;
                    case 2:
                        servicePayment = 1;
                        break;
                }
                // The amount is read again at this point, so it is whichever button is still
                // selected.
                mMeRequester.confirmRechargeOrder(mOrderNumber, servicePayment, getSelectMoney(), payResult.resultString, REQUEST_CONFIRM_RECHARE_ORDER);
                break;
            case 0:
                dismissProgressDialog();
                showMessageDialog("购买","支付已取消");
                break;
        }
    }

    @Override
    public void onRequestSuccess(int requestCode, int responseCode, String responseData) {
        // Any response code other than 1 goes to onRequestFailure with a null reason and shows the
        // same message as a network failure.
        if (1 == responseCode){
            switch (requestCode){
                case REQUEST_MY_BALANCE:
                    dismissProgressDialog();
                    mMyBalance = JsonUtil.parseObject(responseData, MyBalance.class);
                    updateView();
                    break;
                case REQUEST_CREATE_RECHARE_ORDER:
                    String payParamterStr = JsonUtil.parseString(responseData, "send");
                    mOrderNumber = JsonUtil.parseString(responseData, "orderno");

                    payOrder(payParamterStr);
                    break;
                case REQUEST_CONFIRM_RECHARE_ORDER:
                    // The balance is reloaded so that the display reflects the purchase, and its
                    // reply closes the progress dialog.
                    mMeRequester.requestMyBalance(1, REQUEST_MY_BALANCE);
                    showMessageDialog("购买", "购买成功");
                    break;
            }
        } else {
            onRequestFailure(requestCode, null);
        }
    }

    @Override
    public void onRequestFailure(int requestCode, Throwable reason) {
        // The dialog is closed for every failing request before the request-specific message
        // appears.
        dismissProgressDialog();
        switch (requestCode){
            case REQUEST_MY_BALANCE:
                ToastUtil.showShortToast(this, "余额获取失败");
                break;
            case REQUEST_CREATE_RECHARE_ORDER:
                showMessageDialog("购买", "订单创建失败");
                break;
            case REQUEST_CONFIRM_RECHARE_ORDER:
                showMessageDialog("购买", "购买失败");
                break;
        }
    }
}
