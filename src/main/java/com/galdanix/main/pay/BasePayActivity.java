package com.galdanix.main.pay;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.galdanix.main.base.BaseActivity;
import com.galdanix.main.utils.ToastUtils;
import com.galdanix.runtime.api.API;
import com.galdanix.runtime.api.ResponseCallback;
import com.galdanix.runtime.utils.PLogger;

import de.dlyt.yanndroid.oneui.dialog.AlertDialog;

/**
 * A screen that sells products. showPayDialog lets the user pick Alipay or WeChat Pay; the
 * backend then places an order and answers the payment link, which is opened in the payment app.
 * When the user comes back to this screen the order is looked up: a paid order ends in
 * onPaySuccess, any other answer in onPayFailed.
 */
public abstract class BasePayActivity extends BaseActivity {
    private static final String TAG = "BasePayActivity";

    public static final int PAY_WAY_ALIPAY = 1;
    public static final int PAY_WAY_WECHAT = 2;

    /**
     * Payment inside the payment app (as opposed to a QR code shown elsewhere).
     */
    private static final int PAY_TYPE_APP = 1;

    /**
     * The order waiting for its result, 0 when none.
     */
    private long pendingOrderNo = 0;
    private boolean waitingForPayApp = false;

    /**
     * Answer of placeAlipayOrder/placeWechatOrder.
     */
    public static class PayOrderInfo {
        /**
         * The order number, used to look the order up.
         */
        private long UTNO;
        /**
         * The link that opens the payment for this order in the payment app.
         */
        private String PayInfo;

        public long getUTNO() {
            return UTNO;
        }

        public String getPayInfo() {
            return PayInfo;
        }
    }

    /**
     * Answer of getOrderInfo.
     */
    public static class OrderInfo {
        private long UTNO;
        /**
         * True once the payment arrived.
         */
        private boolean Paid;

        public long getUTNO() {
            return UTNO;
        }

        public boolean isPaid() {
            return Paid;
        }
    }

    /**
     * Asks how to pay for the product and starts the payment.
     *
     * @param productId the product's id as the backend gives it (a number)
     */
    public void showPayDialog(String productId) {
        long id;
        try {
            id = Long.parseLong(productId);
        } catch (Exception e) {
            ToastUtils.showShortToast(mContext, "商品信息有误");
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle("选择支付方式")
                .setItems(new CharSequence[]{"支付宝", "微信支付"}, (dialog, which) ->
                        placeOrder(id, which == 0 ? PAY_WAY_ALIPAY : PAY_WAY_WECHAT))
                .setNegativeButton("取消", null)
                .create()
                .show();
    }

    private void placeOrder(long productId, int payWay) {
        showLoading("正在创建订单...");
        ResponseCallback<PayOrderInfo> callback = new ResponseCallback<PayOrderInfo>() {
            @Override
            public void onSuccess(PayOrderInfo order) {
                hideLoading();
                if (order == null || order.getUTNO() == 0) {
                    onPayFailed("订单创建失败");
                    return;
                }
                pendingOrderNo = order.getUTNO();
                openPayApp(order.getPayInfo());
            }

            @Override
            public void onError(String message) {
                hideLoading();
                onPayFailed(TextUtils.isEmpty(message) ? "订单创建失败" : message);
            }
        };
        if (payWay == PAY_WAY_ALIPAY) {
            API.getInstance().placeAlipayOrder(productId, PAY_TYPE_APP, callback);
        } else {
            API.getInstance().placeWechatOrder(productId, PAY_TYPE_APP, callback);
        }
    }

    /**
     * Opens the payment link. When no app takes it the order is looked up at once.
     */
    private void openPayApp(String payInfo) {
        if (!TextUtils.isEmpty(payInfo)) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(payInfo));
                startActivity(intent);
                waitingForPayApp = true;
                return;
            } catch (ActivityNotFoundException e) {
                PLogger.warn(TAG, "no app for the payment link: " + e.getMessage());
            }
        }
        checkOrder();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Back from the payment app: the order tells whether it was paid.
        if (waitingForPayApp) {
            waitingForPayApp = false;
            checkOrder();
        }
    }

    private void checkOrder() {
        if (pendingOrderNo == 0) {
            return;
        }
        long orderNo = pendingOrderNo;
        showLoading("正在查询支付结果...");
        API.getInstance().getOrderInfo(orderNo, new ResponseCallback<OrderInfo>() {
            @Override
            public void onSuccess(OrderInfo info) {
                hideLoading();
                pendingOrderNo = 0;
                if (info != null && info.isPaid()) {
                    onPaySuccess();
                } else {
                    onPayFailed("支付未完成");
                }
            }

            @Override
            public void onError(String message) {
                hideLoading();
                pendingOrderNo = 0;
                onPayFailed(TextUtils.isEmpty(message) ? "查询支付结果失败" : message);
            }
        });
    }

    /**
     * The order was paid.
     */
    protected void onPaySuccess() {
        PLogger.info(TAG, "pay success");
    }

    /**
     * The order could not be placed, or was not paid.
     */
    protected void onPayFailed(String message) {
        ToastUtils.showShortToast(mContext, message);
    }
}
