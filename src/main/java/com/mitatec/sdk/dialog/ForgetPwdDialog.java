/*
 * Shows the password-recovery menu with three routes: phone, customer service and card check. Each
 * route first dismisses this dialog and then shows its own dialog. FindByMobileDialog and
 * FindPwdByCard also receive the LoginListener, while CustomerDialog gets only the context.
 * Closing the menu reopens LoginDialog when MitaTecSDK.getLogged() is false. The layout and view
 * ids are looked up by name through ResourceUtils.
 */
package com.mitatec.sdk.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.mitatec.sdk.MitaTecSDK;
import com.mitatec.sdk.listener.LoginListener;
import com.mitatec.sdk.utils.ResourceUtils;

/**
 * 找回密码界面
 */
public class ForgetPwdDialog extends Dialog {

    private Context mContext;
    private ImageView closeBtn;
    private LinearLayout findPwdByPhone, findPwdByCustomer, findPwdByCard;
    /**
     * Kept only to pass on to the follow-up dialogs, so the caller's login callback is still
     * reached at the end of the recovery flow.
     */
    private LoginListener mListener;

    public ForgetPwdDialog(Context context, LoginListener loginListener) {
        super(context, android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar);

        mContext  = context;
        mListener = loginListener;

        // 设置布局
        setContentView(ResourceUtils.getLayoutId(context,"st_forget_pwd_dialog"));
        // 弹出框外部点击无反应
        setCancelable(false);
        Window dialogWindow = getWindow();
        dialogWindow.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        dialogWindow.setBackgroundDrawableResource(android.R.color.transparent);
        // Must come after setContentView so findViewById can find the menu rows.
        initView();
    }

    private void initView(){
        closeBtn = findViewById(ResourceUtils.getId(mContext,"st_forget_close_IV"));
        findPwdByPhone = findViewById(ResourceUtils.getId(mContext,"st_findByPhone"));
        findPwdByCustomer = findViewById(ResourceUtils.getId(mContext,"st_findByCustomer"));
        findPwdByCard = findViewById(ResourceUtils.getId(mContext,"st_findByCardId"));

        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing before the login check means that LoginDialog, when shown, replaces
                // this menu rather than stacking on it.
                ForgetPwdDialog.this.dismiss();
                // 点击关闭按钮，若未登录则返回登录界面，若已登录则直接关闭
                if (!MitaTecSDK.getLogged()){
                    LoginDialog loginDialog = new LoginDialog (mContext, mListener);
                    loginDialog.show();
                }
            }
        });

        findPwdByPhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each route repeats the same order, dismissing the menu before showing its target
                // dialog.
                ForgetPwdDialog.this.dismiss();
                FindByMobileDialog findByMobileDialog = new FindByMobileDialog(mContext,mListener);
                findByMobileDialog.show();
            }
        });

        findPwdByCustomer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ForgetPwdDialog.this.dismiss();
                // 显示客服界面
                new CustomerDialog(mContext).show();
            }
        });

        findPwdByCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ForgetPwdDialog.this.dismiss();
                // 显示找回密码界面
                FindPwdByCard findPwdByCard = new FindPwdByCard(mContext,mListener);
                findPwdByCard.show();
            }
        });
    }

}
