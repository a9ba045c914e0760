/*
 * Asks the user for the last six digits of their ID card and has the server check them before a
 * password change. The verify button posts the user id and the input to Api.FIND_PWD_BY_CARD. The
 * main-thread handler either shows the server's failure text or, on success, replaces this dialog
 * with ModifyPwdDialog, passing the same user name, session id and login listener. Closing reopens
 * LoginDialog when the SDK reports no login, and the back key opens the exit prompt instead.
 */
package com.mitatec.sdk.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.mitatec.sdk.MitaTecSDK;
import com.mitatec.sdk.listener.LoginListener;
import com.mitatec.sdk.net.Api;
import com.mitatec.sdk.net.ApiReturnCode;
import com.mitatec.sdk.task.HttpUtils;
import com.mitatec.sdk.utils.ResourceUtils;

import java.util.HashMap;
import java.util.Map;

public class VerifyIdDialog extends Dialog {
    private Context mContext;
    private TextView verifyTitle;
    private EditText verify_num;
    private ImageView delId;
    private Button verifyBtn;
    private ImageView closeDialog;
    private LoginListener mListener;
    /**
     * Holds the username passed to the constructor; it is sent to the server under the userId key.
     */
    private String mUserId;
    private String mSessionId;
    /**
     * Contains font tags, so it is rendered as HTML in compact mode rather than set as plain text.
     */
    private String descHtmlStr;

    public VerifyIdDialog(Context context, LoginListener listener, String username, String sessionId) {
        super(context, android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar);
        this.mContext = context;
        this.mListener = listener;
        mUserId = username;
        mSessionId = sessionId;
        descHtmlStr = "<font color=red>实名验证说明：</font><br>" +
                "为了保证您的帐号安全,<font color=red>需要验证是否是玩家本人</font>，请输入身份证后六位";
        setContentView(ResourceUtils.getLayoutId(context, "st_verifyid_dialog"));
        // Back presses and outside taps do not dismiss; the close icon or a successful check ends
        // the dialog.
        setCancelable(false);
        Window window = getWindow();
        window.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setBackgroundDrawableResource(android.R.color.transparent);
        initView();
    }

    private void initView() {
        verifyTitle = findViewById(ResourceUtils.getId(mContext,"st_verify_tv" ));
        closeDialog = findViewById(ResourceUtils.getId(mContext,"st_verify_close_IV" ));
        delId = findViewById(ResourceUtils.getId(mContext,"st_verifyDel" ));
        verifyBtn = findViewById(ResourceUtils.getId(mContext,"st_verifyId" ));
        verify_num =  findViewById(ResourceUtils.getId(mContext,"st_verify_num" ));

        verifyTitle.setText(Html.fromHtml(descHtmlStr, Html.FROM_HTML_MODE_COMPACT));
        verify_num.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void afterTextChanged(Editable editable) {
                // Shows the delete icon only while the field holds at least one character.
                if (verify_num.getText().length() > 0 && !verify_num.getText().equals("")
                        && verify_num.getText()!=null){
                    delId.setVisibility(View.VISIBLE);
                }
                else{
                    delId.setVisibility(View.GONE);
                }
            }
        });
        delId.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the field fires afterTextChanged again, which hides the delete icon.
                verify_num.setText("");
            }
        });
        closeDialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The keyboard is hidden before dismissing, because hideKeyboard looks up the
                // focused view in this dialog's window.
                hideKeyboard();
                dismiss();
                // Without an active login, the user is sent back to LoginDialog with the same
                // listener.
                if (!MitaTecSDK.getLogged()) {
                    new LoginDialog(mContext, mListener).show();
                }
            }
        });
        verifyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 服务器核对身份证后六位，通过后才修改密码
                hideKeyboard();
                Map<String, String> params = new HashMap<>();
                params.put("userId", mUserId);
                // The input is only trimmed; its length and digits are not checked here, so the
                // server's reply decides the outcome.
                params.put("leftCardId", verify_num.getText().toString().trim());
                HttpUtils.post(params, Api.FIND_PWD_BY_CARD, handler);
            }
        });
    }

    /**
     * A field initializer runs before the constructor body, so this handler exists before any
     * button can post to it; the main looper lets it touch views directly.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case ApiReturnCode.MSG_FAILURE:
                    // On failure, msg.obj carries the text shown to the user.
                    Toast.makeText(mContext, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    break;
                case ApiReturnCode.FIND_PWD_SUCCESS:
                    // The check passed: this dialog closes and the password form opens with the
                    // same user name, session id and listener.
                    dismiss();
                    new ModifyPwdDialog(mContext, mUserId, mSessionId, mListener).show();
                    break;
                default:
                    // Any other reply code is only logged with its numeric value.
                    Log.d("TANG_DEBUG_INFO", "系统码" + msg.what);
                    break;
            }
        }
    };

    private void hideKeyboard() {
        // If nothing in the dialog has focus, no keyboard is hidden.
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) mContext
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode,KeyEvent event){
        // A back key press opens ExitAppDialog and returns false without calling super, so the
        // dialog's own back handling is not reached; all other keys go to the default handling.
        if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() ==KeyEvent.ACTION_DOWN){
            ExitAppDialog exitAppDialog = new ExitAppDialog(mContext);
            exitAppDialog.show();
            return false;
        }
        return super.onKeyDown(keyCode,event);
    }
}
