/*
 * Shows a game gift code in a non-cancelable dialog. The constructor stores the gift id and calls
 * initView. initView binds the views and, as its last step, posts the id and the SDK tokens to
 * Api.GET_GIFT_CODE. giftHandler runs on the main looper and, on GET_GIFT_CODE_SUCCESS, fills the
 * code and the HTML instructions from the reply bundle. The get button copies the displayed code
 * to the clipboard, closes the dialog and shows a toast, while the back key opens ExitAppDialog.
 */
package com.mitatec.sdk.dialog;

import com.mitatec.sdk.net.Api;
import com.mitatec.sdk.net.ApiReturnCode;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.mitatec.sdk.MitaTecSDK;
import com.mitatec.sdk.task.HttpUtils;
import com.mitatec.sdk.utils.ResourceUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * 获取游戏礼包弹出界面
 */
public class GetGiftDialog extends Dialog {
    private Context mContext;
    /**
     * Must be set before initView runs, because initView ends by calling getData with this id.
     */
    private String giftId;
    private Button getBtn;
    private TextView code, title, howTo;
    private ImageView closeBtn;

    public GetGiftDialog(Context context, String giftId) {
        super(context, android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar);
        this.mContext = context;
        this.giftId   = giftId;

        // 设置布局
        setContentView(ResourceUtils.getLayoutId(context,"st_get_gift_dialog"));
        // 弹出框外部点击无反应
        setCancelable(false);
        Window dialogWindow = getWindow();
        dialogWindow.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        dialogWindow.setBackgroundDrawableResource(android.R.color.transparent);
        initView();
    }

    /**
     * 处理礼包数据返回结果
     */
    private Handler giftHandler = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                // Only GET_GIFT_CODE_SUCCESS fills the code and instructions; Html.fromHtml
                // receives gift_how_to as is.
                case ApiReturnCode.GET_GIFT_CODE_SUCCESS:
                    Bundle bundle = msg.getData();
                    code.setText(bundle.getString("gift_code"));
                    howTo.setText(Html.fromHtml(bundle.getString("gift_how_to")));
                    break;
                default:
                    break;
            }
        }
    };

    private void initView(){
        code = findViewById(ResourceUtils.getId(mContext,"st_get_gift_code"));
        title = findViewById(ResourceUtils.getId(mContext,"st_get_gift_title_TV"));
        // The title is fixed text here; the server reply does not change it.
        title.setText("游戏礼包码");
        howTo = findViewById(ResourceUtils.getId(mContext,"st_get_gift_howTo"));
        getBtn = findViewById(ResourceUtils.getId(mContext,"st_get_gift_btn"));
        getBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("TANG_DEBUG_INFO", "onClick:复制成功 ");
                // Copies whatever the code view shows at that moment, which is the layout's
                // initial text if the reply has not arrived yet.
                copy(code.getText().toString(),mContext);

                // The dialog is dismissed before the toast; the toast takes mContext, not the
                // dialog.
                GetGiftDialog.this.dismiss();
                Toast.makeText(mContext,"复制成功,直接游戏里粘贴!",Toast.LENGTH_SHORT).show();
            }
        });
        closeBtn = findViewById(ResourceUtils.getId(mContext,"st_get_gift_close_IV"));
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing only dismisses; no other dialog is opened.
                GetGiftDialog.this.dismiss();
            }
        });
        // 弹出后获取礼包数据
        getData(giftId);
    }

    /**
     * 获取礼包数据
     */
    private void getData(String id){
        Map<String,String> params = new HashMap<>();
        params.put("id",id);
        params.put("accessToken",MitaTecSDK.getAccessToken());
        params.put("refreshToken",MitaTecSDK.getRefreshToken());

        // Results come back only as messages to giftHandler; a code other than
        // GET_GIFT_CODE_SUCCESS changes nothing on screen.
        HttpUtils.post(params,Api.GET_GIFT_CODE,giftHandler);
    }

    // 复制到剪贴板
    private void copy(String content, Context context)
    {
        ClipboardManager cmb = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // Replaces the primary clip with a plain-text clip that has no label, so the code can be
        // pasted into the game.
        cmb.setPrimaryClip(ClipData.newPlainText(null, content));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // As in the coupon dialog, back on ACTION_DOWN shows ExitAppDialog and returns false
        // without calling super, so this dialog stays open.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN){
            new ExitAppDialog(mContext).show();
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }
}
