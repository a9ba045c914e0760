/*
 * Fetches one coupon by id as soon as the dialog is built and shows it in a non-cancelable dialog.
 * getData posts the id and the SDK's access and refresh tokens to Api.GET_COUPON_CODE with a
 * handler that is created for that one request. On GET_COUPON_CODE_SUCCESS the handler fills the
 * title, code, minimum payment and VIP line, plus a benefit line and usage hint that depend on the
 * coupon type. The use button closes the dialog and opens the recharge page in
 * CommonWebViewDialog, and the back key opens ExitAppDialog instead of closing.
 */
package com.mitatec.sdk.dialog;

import com.mitatec.sdk.net.Api;
import com.mitatec.sdk.net.ApiReturnCode;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.mitatec.sdk.MitaTecSDK;
import com.mitatec.sdk.task.HttpUtils;
import com.mitatec.sdk.utils.ResourceUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * 获取优惠码弹出界面
 */
public class GetCouponDialog extends Dialog {
    private Context mContext;
    private TextView couponTitle, couponCode, rebatePercent, minPay, howTo;
    private Button useBtn, cancelBtn;
    private ImageView closeBtn;

    /**
     * couponId is passed to the request unchanged.
     */
    public GetCouponDialog(Context context, String couponId) {
        super(context, android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar);
        this.mContext = context;
        // 设置布局
        setContentView(ResourceUtils.getLayoutId(context, "st_get_coupon_dialog"));
        // 弹出框外部点击无反应
        setCancelable(false);
        Window dialogWindow = getWindow();
        dialogWindow.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        dialogWindow.setBackgroundDrawableResource(android.R.color.transparent);
        // The views are bound before getData sends the request, so the handler has text views to
        // write to when the reply arrives.
        initView();
        // 弹出后直接获取优惠码内容
        getData(couponId);
    }

    /**
     * 请求优惠券数据并显示返回结果
     */
    private void getData(String couponId) {
        // Main-looper handler; GET_COUPON_CODE_SUCCESS carries the coupon fields in the message
        // bundle, other codes are ignored.
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case ApiReturnCode.GET_COUPON_CODE_SUCCESS:
                        Bundle bundle = msg.getData();
                        // 优惠码
                        couponCode.setText(bundle.getString("st_coupon_code"));
                        // 优惠码名称
                        couponTitle.setText(bundle.getString("st_coupon_title"));
                        // The minimum payment and VIP level are joined into one line; a key
                        // missing from the bundle prints as "null".
                        minPay.setText("起充金额：" + bundle.getString("st_coupon_min_pay") + " VIP等级限制:" + bundle.getString("st_coupon_vip"));
                        // 优惠券优惠内容
                        switch (bundle.getString("st_coupon_type")) {
                            case "0":
                                // Type "0" shows the value as a percentage, so "5" becomes
                                // "优惠券充值返利:5%".
                                rebatePercent.setText("优惠券充值返利:" + bundle.getString("st_coupon_rebate_percent") + "%");
                                howTo.setText("充值中心优惠券那一栏选择对应优惠券");
                                break;
                            case "1":
                                // Type "1" shows the value as an amount in yuan, so "10" becomes
                                // "代金券可抵金额：10元".
                                rebatePercent.setText("代金券可抵金额：" + bundle.getString("st_coupon_rebate_percent") + "元");
                                howTo.setText("选择代金券之后自动抵扣相应金额");
                                break;
                            case "2":
                                // Type "2" parses the value as a float and multiplies it by 10, so
                                // "0.8" becomes 8.0 and is shown as "8.0折". A non-numeric value
                                // throws NumberFormatException.
                                rebatePercent.setText("折扣券可抵金额：" + Float.parseFloat(bundle.getString("st_coupon_rebate_percent")) * 10 + "折");
                                howTo.setText("充值中心选择折扣券之后自动打折");
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
            }
        };
        Map<String, String> params = new HashMap<>();
        params.put("couponId", couponId);
        // Both tokens are read from MitaTecSDK at request time, so they reflect the session when
        // the dialog opens.
        params.put("accessToken", MitaTecSDK.getAccessToken());
        params.put("refreshToken", MitaTecSDK.getRefreshToken());
        // The call returns at once; the result arrives later only through the handler's messages.
        HttpUtils.post(params, Api.GET_COUPON_CODE, handler);
    }

    private void initView() {
        couponTitle = findViewById(ResourceUtils.getId(mContext, "st_get_coupon_title_TV"));
        couponCode = findViewById(ResourceUtils.getId(mContext, "st_get_coupon_code"));
        rebatePercent = findViewById(ResourceUtils.getId(mContext, "st_get_coupon_rebate"));
        minPay = findViewById(ResourceUtils.getId(mContext, "st_get_coupon_min_cash"));
        howTo = findViewById(ResourceUtils.getId(mContext, "st_get_coupon_howTo"));

        useBtn = findViewById(ResourceUtils.getId(mContext, "st_get_coupon_use_btn"));
        useBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The coupon dialog closes first, then the recharge page opens, where the coupon
                // can be chosen.
                GetCouponDialog.this.dismiss();
                // 使用优惠码
                CommonWebViewDialog dialog = new CommonWebViewDialog(mContext, Api.RECHARGE);
                dialog.show();
            }
        });
        cancelBtn = findViewById(ResourceUtils.getId(mContext, "st_get_coupon_cancel_btn"));
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GetCouponDialog.this.dismiss();
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back on ACTION_DOWN opens ExitAppDialog and returns false without calling super. Because
        // of this, and because the dialog is not cancelable, it stays open under the exit prompt.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            new ExitAppDialog(mContext).show();
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }
}
