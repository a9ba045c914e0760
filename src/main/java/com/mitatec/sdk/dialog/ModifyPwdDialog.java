/*
 * A non-cancelable dialog where a user enters a new password twice; both entries are trimmed and
 * sent, without being compared here, together with the user id and session id to the
 * password-change endpoint. The constructor inflates the layout by resource name and calls
 * initView, which wires every view. Text watchers show each field's clear icon only while that
 * field has text. The eye icons toggle masking. The submit button posts the form with the
 * main-looper handler, which reacts to the result code, while Back opens an exit prompt instead of
 * closing.
 */
package com.mitatec.sdk.dialog;

import com.mitatec.sdk.net.Api;
import com.mitatec.sdk.net.ApiReturnCode;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.mitatec.sdk.listener.LoginListener;
import com.mitatec.sdk.task.HttpUtils;
import com.mitatec.sdk.utils.ResourceUtils;

import java.util.HashMap;
import java.util.Map;

public class ModifyPwdDialog extends Dialog {
    private String mSessionId;
    private String mUserId;
    private Context mContext;
    private EditText newPwd;
    private EditText reNewPwd;
    private ImageView newPwdDel;
    private ImageView reNewPwdDel;
    private ImageView newPwdFlag;
    private ImageView reNewPwdFlag;
    /**
     * True while the new-password field shows plain text; starts false, so the first tap on its
     * eye icon reveals the text.
     */
    private Boolean newPwdIsSelect = false;
    /**
     * Same meaning as newPwdIsSelect, for the confirmation field.
     */
    private Boolean reNewPwdIsSelect = false;
    private ImageView closeBtn;
    private Button modifyBtn;
    private LoginListener mListener;
    private ProgressBar progressBar;
    /**
     * Bound to the main looper so the HTTP callback can touch views and show toasts. MSG_SUCCESS
     * closes this dialog and reopens login. MSG_FAILURE shows msg.obj as text, so that message must
     * carry a non-null object. Any other code only hides the progress bar and logs the code.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case ApiReturnCode.MSG_SUCCESS:
                    Toast.makeText(mContext, "修改密码成功,请登录!", Toast.LENGTH_SHORT).show();
                    // Dismissed before the login dialog is shown, so the two dialogs are never on
                    // screen together; the login dialog gets the same listener this dialog
                    // received.
                    dismiss();
                    new LoginDialog(mContext, mListener).show();
                    break;
                case ApiReturnCode.MSG_FAILURE:
                    Toast.makeText(mContext, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    progressBar.setVisibility(View.GONE);
                    break;
                default:
                    progressBar.setVisibility(View.GONE);
                    Log.d("TANG_DEBUG_INFO","系统码" + msg.what);
                    return;
            }
        }
    };

    /**
     * The user id and session id are stored unchanged and sent with the request as they are, even
     * if null.
     */
    public ModifyPwdDialog(Context context,String userId,String sessionId, LoginListener listener) {
        super(context, android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar);
        mContext = context;
        mUserId = userId;
        mSessionId = sessionId;
        mListener = listener;
        setContentView(ResourceUtils.getLayoutId(context,"st_modify_pwd_dialog"));
        // Not cancelable, so outside taps do not close it; this dialog dismisses itself only on a
        // success message or through the close icon.
        setCancelable(false);
        Window window = getWindow();
        // Wrap-content sizing lets the inflated layout set the window size, and the transparent
        // background removes the theme's frame so only the layout's own drawables show.
        window.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setBackgroundDrawableResource(android.R.color.transparent);
        initView();
    }

    /**
     * Every view is looked up by resource name through ResourceUtils, so the layout must define
     * each of these ids; a missing one leaves a null view and the listener setup below throws.
     */
    private void initView() {
        newPwd = findViewById(ResourceUtils.getId(mContext, "st_newPwd_et"));
        reNewPwd = findViewById(ResourceUtils.getId(mContext, "st_rePwd_et"));
        newPwdDel = findViewById(ResourceUtils.getId(mContext, "st_delNewPwdIv"));
        reNewPwdDel = findViewById(ResourceUtils.getId(mContext, "st_delRePwdIv"));
        newPwdFlag = findViewById(ResourceUtils.getId(mContext, "st_displayNewPwdFlag"));
        reNewPwdFlag = findViewById(ResourceUtils.getId(mContext, "st_displayReNewPwdFlag"));
        closeBtn = findViewById(ResourceUtils.getId(mContext, "st_modifyPwd_close_IV"));
        modifyBtn = findViewById(ResourceUtils.getId(mContext, "st_modifyPwd"));
        progressBar = findViewById(ResourceUtils.getId(mContext, "st_modify_progressBar"));
        newPwd.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // An empty field hides the clear icon and any text shows it; for example, typing
                // one character makes it visible and deleting it returns it to GONE.
                if (newPwd.getText().length() <= 0 || newPwd.getText().equals("") ||
                        newPwd.getText() == null) {
                    newPwdDel.setVisibility(View.GONE);
                } else {
                    newPwdDel.setVisibility(View.VISIBLE);
                }
            }
        });
        newPwdDel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text fires afterTextChanged above, which then hides this icon, so
                // no visibility change is needed here.
                newPwd.setText("");
            }
        });
        reNewPwd.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Same rule as the new-password watcher: the clear icon is visible only while this
                // field holds at least one character.
                if (reNewPwd.getText().length() <= 0 || reNewPwd.getText().equals("") ||
                        reNewPwd.getText() == null) {
                    reNewPwdDel.setVisibility(View.GONE);
                } else {
                    reNewPwdDel.setVisibility(View.VISIBLE);
                }
            }
        });
        reNewPwdDel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reNewPwd.setText("");
            }
        });
        newPwdFlag.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is flipped before it is read, so each tap alternates between the
                // display and hide branches.
                newPwdIsSelect = !newPwdIsSelect;
                if (newPwdIsSelect) {
                    newPwdFlag.setImageResource(ResourceUtils.getDrawableId(mContext, "st_pwd_display"));
                    // HideReturnsTransformationMethod shows the characters as typed, undoing the
                    // password dots.
                    newPwd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else {
                    newPwdFlag.setImageResource(ResourceUtils.getDrawableId(mContext, "st_pwd_hide"));
                    newPwd.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
                // Places the cursor back at the end of the text after the transformation change,
                // so typing continues after the last character.
                newPwd.setSelection(newPwd.getText().length());
            }
        });
        reNewPwdFlag.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same toggle as the new-password eye icon, kept in its own flag so the two fields
                // reveal independently.
                reNewPwdIsSelect = !reNewPwdIsSelect;
                if (reNewPwdIsSelect) {
                    reNewPwdFlag.setImageResource(ResourceUtils.getDrawableId(mContext, "st_pwd_display"));
                    reNewPwd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else {
                    reNewPwdFlag.setImageResource(ResourceUtils.getDrawableId(mContext, "st_pwd_hide"));
                    reNewPwd.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
                reNewPwd.setSelection(reNewPwd.getText().length());
            }
        });
        modifyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                // Keys are reNewPwd, newPwd, userId and sessionId; the password values are
                // trimmed, so surrounding spaces are never sent.
                Map<String,String> params = new HashMap<>();
                params.put("reNewPwd",reNewPwd.getText().toString().trim());
                params.put("newPwd",newPwd.getText().toString().trim());
                params.put("userId",mUserId);
                params.put("sessionId",mSessionId);
                // The result comes back through handler as a Message code, and that handler
                // decides whether the dialog closes or stays open.
                HttpUtils.post(params,Api.MODIFY_PWD,handler);
            }
        });
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ModifyPwdDialog.this.dismiss();
            }
        });

    }
    /**
     * Does nothing when no view has focus; HIDE_NOT_ALWAYS leaves a keyboard open if the user
     * explicitly forced it open.
     */
    private void hideKeyboard() {
        View v = getCurrentFocus();
        if (null != v) {
            InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }
    /**
     * A Back press on ACTION_DOWN never reaches the superclass, so the default back handling does
     * not run; each press opens a new ExitAppDialog on top of this dialog, which stays open.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
            ExitAppDialog dialog = new ExitAppDialog(mContext);
            dialog.show();
            return false;
        }

        return super.onKeyDown(keyCode, event);
    }

}
