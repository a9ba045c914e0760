/*
 * Runs the identity check for a password reset: the user enters an account name and a card value,
 * and the two are posted to Api.FIND_PWD_BY_CARD through HttpUtils.post. The reply comes back as a
 * Message to a main-looper handler. On FIND_PWD_SUCCESS the handler closes this dialog and opens
 * ModifyPwdDialog with the user and session ids from the reply, and on MSG_FAILURE it shows the
 * error text. The same LoginListener is handed on to ModifyPwdDialog or LoginDialog, so the login
 * callback follows the user from screen to screen. The progress bar is shown when the request is
 * sent and hidden on every result code.
 */
package com.mitatec.sdk.dialog;

import com.mitatec.sdk.net.Api;
import com.mitatec.sdk.net.ApiReturnCode;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.mitatec.sdk.MitaTecSDK;
import com.mitatec.sdk.listener.LoginListener;
import com.mitatec.sdk.task.HttpUtils;
import com.mitatec.sdk.utils.ResourceUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * 通过身份证验证修改密码弹出界面
 */
public class FindPwdByCard extends Dialog {
    /**
     * Only the LoginListener constructor sets mContext and mListener and binds the views; the
     * other two constructors just call the Dialog super constructor.
     */
    private Context mContext;
    private ImageView closeBtn, delUserIdBtn, delCardIdBtn;
    private EditText userId, cardLeftSixNum;
    private Button nextBtn;
    /**
     * Not called here; it is passed to the next dialog so the caller's login callback still fires
     * at the end of the flow.
     */
    private LoginListener mListener;
    private ProgressBar progressBar;

    // 子线程消息处理
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case ApiReturnCode.MSG_FAILURE:
                    // For MSG_FAILURE, msg.obj must carry the error text, which is shown through
                    // toString.
                    Toast.makeText(mContext, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    progressBar.setVisibility(View.GONE);
                    break;
                case ApiReturnCode.FIND_PWD_SUCCESS:
                    Toast.makeText(mContext, "验证身份成功", Toast.LENGTH_SHORT).show();
                    progressBar.setVisibility(View.GONE);
                    // This dialog is dismissed before ModifyPwdDialog is shown, so only one dialog
                    // of the flow is on screen at a time.
                    FindPwdByCard.this.dismiss();
                    // The reply bundle must carry st_userId and st_sessionId; ModifyPwdDialog
                    // receives them for the password change.
                    Bundle bundle = msg.getData();
                    // 显示修改密码界面
                    ModifyPwdDialog dialog = new ModifyPwdDialog(mContext,
                            bundle.getString("st_userId"),
                            bundle.getString("st_sessionId"),
                            mListener);
                    dialog.show();
                    break;
                default:
                    // Any other result code is only logged and the spinner hidden, and the dialog
                    // stays open so the user can edit the fields and press next again.
                    Log.d("TANG_DEBUG_INFO", "系统码" + msg.what);
                    progressBar.setVisibility(View.GONE);
                    break;
            }
        }
    };

    public FindPwdByCard(Context context, int themeResId) {
        super(context, themeResId);
    }

    public FindPwdByCard(Context context, LoginListener loginListener) {
        super(context, android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar);
        this.mContext = context;
        this.mListener = loginListener;
        // 设置布局
        setContentView(ResourceUtils.getLayoutId(context,"st_findpwd_by_idcard_dialog"));
        // 弹出框外部点击无反应
        setCancelable(false);
        Window dialogWindow = getWindow();
        // WRAP_CONTENT sizing and a transparent window background let the layout's own shape show
        // instead of the theme's dialog frame.
        dialogWindow.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        dialogWindow.setBackgroundDrawableResource(android.R.color.transparent);
        // Must come after setContentView, because findViewById only searches the content that has
        // been set.
        initView();
    }

    protected FindPwdByCard(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    private void initView() {
        closeBtn = findViewById(ResourceUtils.getId(mContext,"st_findByCardId_close_IV"));
        delUserIdBtn = findViewById(ResourceUtils.getId(mContext,"st_findByCardId_userIdDel_IV"));
        delCardIdBtn = findViewById(ResourceUtils.getId(mContext,"st_findByCardId_ID_Del"));

        userId = findViewById(ResourceUtils.getId(mContext,"st_findByCardId_userId_ET"));
        cardLeftSixNum = findViewById(ResourceUtils.getId(mContext,"st_findByCardId_ID"));

        nextBtn = findViewById(ResourceUtils.getId(mContext,"st_findByCardId_next"));

        progressBar = findViewById(ResourceUtils.getId(mContext,"st_findBy_progressBar"));

        // 帐户名修改监听器
        userId.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Keeps the clear icon visible only while the account field holds text, so an
                // empty field shows no clear icon.
                if (userId.getText().length() > 0 && !userId.getText().equals("") && userId.getText() != null) {
                    delUserIdBtn.setVisibility(View.VISIBLE);
                } else {
                    delUserIdBtn.setVisibility(View.GONE);
                }
            }
        });
        // 清除帐号按钮
        delUserIdBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                userId.setText("");
            }
        });

        // 信息修改监听器
        cardLeftSixNum.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Same rule for the card field and its clear icon.
                if (cardLeftSixNum.getText().length() > 0 && !cardLeftSixNum.getText().equals("") && cardLeftSixNum.getText() != null) {
                    delCardIdBtn.setVisibility(View.VISIBLE);
                } else {
                    delCardIdBtn.setVisibility(View.GONE);
                }
            }
        });
        // 清除内容按钮
        delCardIdBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cardLeftSixNum.setText("");
            }
        });
        nextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The spinner is shown before the request, and every branch of the handler hides
                // it again.
                progressBar.setVisibility(View.VISIBLE);
                // 提交验证到服务器
                Map<String, String> params = new HashMap<>();
                // Both values are trimmed and sent with no check first, so empty fields go out as
                // empty strings.
                params.put("userId", userId.getText().toString().trim());
                params.put("leftCardId", cardLeftSixNum.getText().toString().trim());
                HttpUtils.post(params,Api.FIND_PWD_BY_CARD,handler);
            }
        });

        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If the SDK reports no login, the login dialog is shown again. If the user is
                // logged in, the button only closes this dialog.
                if (!MitaTecSDK.getLogged()){
                    // 返回登录界面
                    LoginDialog loginDialog = new LoginDialog (mContext, mListener);
                    loginDialog.show();
                }
                FindPwdByCard.this.dismiss();
            }
        });
    }
}
