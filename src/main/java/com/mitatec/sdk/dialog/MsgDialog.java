/*
 * A non-cancelable message dialog shows a title and HTML content, and its button label and action
 * depend on type. Type 0 only closes the dialog. Type 1 exits the process. Type 2 closes it and
 * opens the bind-account dialog with the SDK's login listener. For types 1 and 2 the constructor
 * also immediately posts a signed behaviour report built from one timestamp. Any other type leaves
 * the button text from the layout, and a click then does nothing.
 */
package com.mitatec.sdk.dialog;

import com.mitatec.sdk.net.Api;
import com.mitatec.sdk.net.ApiReturnCode;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.mitatec.sdk.MitaTecSDK;
import com.mitatec.sdk.task.HttpUtils;
import com.mitatec.sdk.utils.CommonUtils;
import com.mitatec.sdk.utils.ResourceUtils;

import java.util.HashMap;
import java.util.Map;

public class MsgDialog extends Dialog {
    Context mContext;
    TextView msgTitle;
    TextView msgContent;
    Button msgBtn;
    /**
     * Static and shared by every instance; it holds no dialog reference and only logs the
     * upload-success code, ignoring every other code.
     */
    private static Handler handler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case ApiReturnCode.FCM_UPLOAD_SUCCESS:
                    Log.d("TANG_DEBUG_INFO","防沉迷玩家下线数据上报成功");
                    return;
                default:
                    return;
            }
        }
    };

    public MsgDialog(Context context, String title, String content, final int type) {
        super(context, android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar);
        mContext = context;
        setContentView(ResourceUtils.getLayoutId(mContext, "st_msg_dialog"));
        setCancelable(false);

        Window window = getWindow();
        window.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setBackgroundDrawableResource(android.R.color.transparent);

        msgTitle = findViewById(ResourceUtils.getId(mContext, "st_msg_title_tv"));
        msgContent = findViewById(ResourceUtils.getId(mContext, "st_msg_content_tv"));
        msgBtn = findViewById(ResourceUtils.getId(mContext, "st_msg_btn"));
        msgTitle.setText(title);
        // The content is parsed as HTML, so tags render as formatting and entities are decoded
        // before display.
        msgContent.setText(Html.fromHtml(content,Html.FROM_HTML_MODE_COMPACT));
        if (type == 0) {
            msgBtn.setText("确定");
        } else if (type == 1) {
            // One clock reading feeds sessionid, ot and sign, so the three values always agree
            // with each other.
            long currentTimeMillis = System.currentTimeMillis();
            //防沉迷玩家下线数据上报
            Map<String, String> params = new HashMap<>();
            params.put("appid", MitaTecSDK.getAppId());
            params.put("bt", "0");
            params.put("sid", "1");
            params.put("openid", MitaTecSDK.getStOpenid());
            // sessionid is the md5 of the millisecond count written as decimal text.
            params.put("sessionid", CommonUtils.md5(String.valueOf(currentTimeMillis)));
            // Keeps the first ten digits of the 13-digit millisecond count, which are whole
            // seconds; for example, 1234567890123 becomes "1234567890".
            params.put("ot", String.valueOf(currentTimeMillis).substring(0, 10));
            // Signed over appid, then "01" (bt followed by sid), sessionid, openid, ot and finally
            // the app key, which is not sent as its own parameter; changing any of those values or
            // their order here breaks the match with the sent fields.
            String sign = CommonUtils.md5(MitaTecSDK.getAppId() + "01" + CommonUtils.md5(String.valueOf(currentTimeMillis)) + MitaTecSDK.getStOpenid() + String.valueOf(currentTimeMillis).substring(0, 10) + MitaTecSDK.getAppKey());
            params.put("sign", sign);
            HttpUtils.post(params, Api.BEHAVIOR_REPORT, handler);
            msgBtn.setText("退出游戏");
        } else if (type == 2) {
            long currentTimeMillis = System.currentTimeMillis();
            //防沉迷玩家下线数据上报
            Map<String, String> params = new HashMap<>();
            params.put("appid", MitaTecSDK.getAppId());
            params.put("bt", "0");
            params.put("sid", "1");
            params.put("openid", MitaTecSDK.getStOpenid());
            params.put("sessionid", CommonUtils.md5(String.valueOf(currentTimeMillis)));
            params.put("ot", String.valueOf(currentTimeMillis).substring(0, 10));
            String sign = CommonUtils.md5(MitaTecSDK.getAppId() + "01" + CommonUtils.md5(String.valueOf(currentTimeMillis)) + MitaTecSDK.getStOpenid() + String.valueOf(currentTimeMillis).substring(0, 10) + MitaTecSDK.getAppKey());
            params.put("sign", sign);
            HttpUtils.post(params, Api.BEHAVIOR_REPORT, handler);
            msgBtn.setText("实名注册");
        }
        msgBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (type == 0) {
                    dismiss();
                } else if (type == 1) {
                    // Ends the whole process directly, without dismissing the dialog first.
                    System.exit(0);
                } else if (type == 2) {
                    // Dismissed before the bind dialog opens, so only the new dialog remains on
                    // screen.
                    dismiss();
                    new BindAccountDialog(mContext, MitaTecSDK.getLoginListener()).show();
                }
            }
        });
    }
}
