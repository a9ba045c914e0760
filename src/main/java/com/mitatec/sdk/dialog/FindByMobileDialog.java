/*
 * Lets a user verify their identity by phone number and then moves on to setting a new password.
 * Tapping send checks the number, disables the button, starts a once-per-second countdown and
 * posts the number to Api.FIND_PWD_BY_PHONE. Both the countdown and the HTTP reply report back
 * through the same main-looper handler. countTime and isExit are shared between the tick runnable
 * and that handler: the handler shows and resets countTime, and isExit, set on close or success,
 * stops further ticks. Success opens ModifyPwdDialog with ids from the reply, and closing sends a
 * logged-out user back to LoginDialog.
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
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.mitatec.sdk.MitaTecSDK;
import com.mitatec.sdk.listener.LoginListener;
import com.mitatec.sdk.task.HttpUtils;
import com.mitatec.sdk.utils.FormVerifyUtils;
import com.mitatec.sdk.utils.ResourceUtils;

import java.util.HashMap;
import java.util.Map;

public class FindByMobileDialog extends Dialog{
    private Context mContext;
    private LoginListener mListener;
    private ImageView closeBtn;
    private ImageView delBtn;
    private EditText phoneNum;
    private Button sendCodeBtn;
    /**
     * Seconds left in the resend countdown. The tick runnable decrements it, and the handler shows
     * it and resets it to 60 once it reaches 0.
     */
    private int countTime = 60;
    /**
     * Set to true when this dialog closes or succeeds. The tick runnable checks it before each
     * decrement, so a pending postDelayed tick then does nothing and the chain stops.
     */
    private boolean isExit = false;

    public FindByMobileDialog(Context context, LoginListener listener) {
        super(context, android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar);
        mContext = context;
        // mListener is handed on to LoginDialog and ModifyPwdDialog, so the caller's login
        // callback carries over from one dialog to the next.
        mListener = listener;

        setContentView(ResourceUtils.getLayoutId(context, "st_find_by_mobile_dialog"));
        setCancelable(false);
        Window window = this.getWindow();
        window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        window.setBackgroundDrawableResource(android.R.color.transparent);
        initView();
    }

    private void initView(){
        closeBtn = findViewById(ResourceUtils.getId(mContext, "st_find_mobile_close_IV"));
        delBtn = findViewById(ResourceUtils.getId(mContext, "st_find_phoneNumberDel"));
        phoneNum = findViewById(ResourceUtils.getId(mContext, "st_find_phoneNumber"));
        sendCodeBtn = findViewById(ResourceUtils.getId(mContext, "st_find_sendCode"));
        phoneNum.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                // Any non-empty text shows the clear button. Emptying the field, including through
                // delBtn's setText(""), fires this again and hides it.
                if((phoneNum.getText().length()>0)&&
                        (!(phoneNum.getText().equals("")))&&
                        (phoneNum.getText()!=null)){
                    delBtn.setVisibility(View.VISIBLE);
                }else{
                    delBtn.setVisibility(View.GONE);
                }
            }
        });
        delBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                phoneNum.setText("");
            }
        });
        sendCodeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 收起键盘
                hideKeyboard();
                // The trimmed text is both what gets validated and what gets sent. If the check
                // fails, the button stays enabled, no countdown starts and nothing is posted.
                if (!FormVerifyUtils.checkMobile(phoneNum.getText().toString().trim())){
                    Toast.makeText(mContext, "请输入正确手机号", Toast.LENGTH_SHORT).show();
                    return;
                }else{
                    // The first tick runs on this new thread. After that, postDelayed reschedules
                    // it on the main looper. Example: 60 becomes 59 and shows "已发送(59)", then one
                    // tick per second until it reaches 0. The button is disabled at once, so a
                    // second tap cannot start a second countdown.
                    sendCodeBtn.setEnabled(false);
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            if(!isExit){
                                countTime--;
                                if (countTime <= 0){
                                    handler.sendEmptyMessage(ApiReturnCode.MSG_COUNTER_END);
                                }else{
                                    handler.sendEmptyMessage(ApiReturnCode.MSG_COUNTER_START);
                                    handler.postDelayed(this, 1000);
                                }
                            }
                        }
                    }).start();
                    // The request goes out right after the countdown starts, so the countdown runs
                    // whether or not the server accepts the number. A failure arrives as
                    // MSG_FAILURE, and the button stays disabled until the count ends.
                    final Map<String, String> map = new HashMap<>();
                    map.put("phone", phoneNum.getText().toString().trim());
                    HttpUtils.post(map, Api.FIND_PWD_BY_PHONE, handler);
                }
            }
        });
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isExit is set before dismissing, so any tick already queued on the handler finds
                // it true and stops.
                isExit = true;
                FindByMobileDialog.this.dismiss();
                if(!MitaTecSDK.getLogged()){
                    new LoginDialog(mContext, mListener).show();
                }
            }
        });
    }

    /**
     * Hides the soft keyboard using the window token of whichever view has focus. With no focused
     * view, it does nothing.
     */
    private void hideKeyboard() {
        View view = getCurrentFocus();
        if (view != null) {
            ((InputMethodManager) mContext.getSystemService(
                    Context.INPUT_METHOD_SERVICE
            )).hideSoftInputFromWindow(view.getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Field initializers run before the constructor body, so handler already exists when initView
     * wires the buttons that use it.
     */
    private Handler handler = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case ApiReturnCode.MSG_FAILURE:
                    Toast.makeText(mContext, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    break;
                case ApiReturnCode.MSG_COUNTER_START:
                    sendCodeBtn.setEnabled(false);
                    sendCodeBtn.setText("已发送(" + String.valueOf(countTime) + ")");
                    break;
                case ApiReturnCode.MSG_COUNTER_END:
                    sendCodeBtn.setEnabled(true);
                    sendCodeBtn.setText("重新发送");
                    // The reset to 60 makes the next send start a full countdown. The runnable
                    // sends this message when countTime reaches 0 and posts no further tick.
                    countTime = 60;
                    break;
                case ApiReturnCode.MSG_COUNTER_ERROR:
                    // This case only shows a toast. Unlike MSG_COUNTER_END, it neither re-enables
                    // the button nor resets countTime.
                    Toast.makeText(mContext, "发送短信接口出错", Toast.LENGTH_LONG).show();
                    break;
                case ApiReturnCode.FIND_PWD_SUCCESS:
                    Toast.makeText(mContext, "验证身份成功", Toast.LENGTH_SHORT).show();
                    // isExit halts the countdown before the dialog goes away. The reply's Bundle
                    // must carry st_userId and st_sessionId, which ModifyPwdDialog receives
                    // together with mListener.
                    isExit = true;
                    FindByMobileDialog.this.dismiss();
                    Bundle data = msg.getData();
                    new ModifyPwdDialog(mContext, data.getString("st_userId"),
                            data.getString("st_sessionId"), mListener).show();
                    break;
                default:
                    Log.d("TANG_DEBUG_INFO", "系统码" + msg.what);
                    break;
            }
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // As in CustomerDialog, back opens ExitAppDialog over this dialog instead of closing it.
        if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN){
            new ExitAppDialog(mContext).show();
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }
}
