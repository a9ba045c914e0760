/*
 * Shows a non-cancelable exit confirmation dialog, which other dialogs open when the back key is
 * pressed. initView wires its three controls: one ends the process, one just closes this dialog,
 * and one opens UserFacilities with "game" for a logged-in user.
 */
package com.mitatec.sdk.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;

import com.mitatec.sdk.MitaTecSDK;
import com.mitatec.sdk.utils.ResourceUtils;

public class ExitAppDialog extends Dialog {
    private Button exitBtn;
    private Button continueBtn;
    private ImageView moreGameBtn;
    private Context mContext;

    public ExitAppDialog(Context context) {
        super(context, android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar);
        mContext = context;

        setContentView(ResourceUtils.getLayoutId(context, "st_exit_app_dialog"));
        setCancelable(false);
        Window window = this.getWindow();
        window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        window.setBackgroundDrawableResource(android.R.color.transparent);
        initView();
    }

    private void initView(){
        exitBtn = findViewById(ResourceUtils.getId(mContext, "st_exit_bt"));
        // System.exit(0) ends the whole process at once, without dismissing or finishing anything
        // first.
        exitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 退出
                System.exit(0);
            }
        });
        continueBtn = findViewById(ResourceUtils.getId(mContext, "st_continue_bt"));
        continueBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ExitAppDialog.this.dismiss();
            }
        });
        moreGameBtn = findViewById(ResourceUtils.getId(mContext, "st_more_game_IV"));
        moreGameBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When nobody is logged in, the tap does nothing and shows no message. When
                // UserFacilities does open, this dialog stays open beneath it.
                if(MitaTecSDK.getLogged()){
                    UserFacilities ufDialog = new UserFacilities(mContext, "game");
                    ufDialog.show();
                }
            }
        });
    }

    /**
     * These two constructors only call super, so they set no layout, window size or listeners. A
     * dialog built with either of them has none of this class's buttons.
     */
    public ExitAppDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    protected ExitAppDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }
}
