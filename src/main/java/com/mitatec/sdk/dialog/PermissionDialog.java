/*
 * Shows a dialog that cannot be cancelled and explains the storage and install permissions about
 * to be requested. Tapping its confirm view moves setup on in a fixed order: the dialog closes, a
 * LoginDialog opens if a LoginListener was given, and init success is reported if an InitListener
 * was given. Then, on API 23 and above, the permissions are requested through the Activity
 * returned by MitaTecSDK.getContext().
 */
package com.mitatec.sdk.dialog;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.mitatec.sdk.MitaTecSDK;
import com.mitatec.sdk.listener.InitListener;
import com.mitatec.sdk.listener.LoginListener;
import com.mitatec.sdk.utils.ResourceUtils;
import com.mitatec.sdk.net.ApiReturnCode;

/**
 * @ClassName PermissionDialog
 * @Description 获取安装/存储权限说明框
 */
public class PermissionDialog extends Dialog{

    private Context mContext;
    private TextView permissionTip;
    private ImageView storageIV;
    private ImageView installIV;
    private TextView permissionOk;
    private LoginListener loginListener;
    private InitListener initListener;

    /**
     * Either listener may be null, and each one enables only its own step after the tap.
     */
    public PermissionDialog(Context context, LoginListener login, InitListener init) {
        super(context, android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar);
        mContext = context;
        loginListener = login;
        initListener = init;

        setContentView(ResourceUtils.getLayoutId(mContext, "st_permission_dialog"));

        //用户能否使用“取消”按钮取消对话框
        setCancelable(false);

        // With setCancelable(false) the back key and outside taps do nothing, so the confirm view
        // is the only way to close the dialog.
        Window window = getWindow();
        window.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setBackgroundDrawableResource(android.R.color.transparent);

        initView();
    }

    private void initView() {
        installIV = findViewById(ResourceUtils.getId(mContext, "st_permission_install_IV"));
        storageIV = findViewById(ResourceUtils.getId(mContext, "st_permission_storage_IV"));
        // Both permission icons are made visible whatever the layout sets.
        installIV.setVisibility(View.VISIBLE);
        storageIV.setVisibility(View.VISIBLE);

        permissionTip = findViewById(ResourceUtils.getId(mContext,"st_permission_tip"));
        // Inside HTML the leading newlines count as plain whitespace, so they add no line breaks,
        // and the <b> part renders bold.
        permissionTip.setText(Html.fromHtml("\n\n为了向您提供优质的服务，我们需要调用您的<b>以下重要设备权限</b>，系统将弹窗提示，建议您允许我们获取相关权限。", Html.FROM_HTML_MODE_COMPACT));

        permissionOk = findViewById(ResourceUtils.getId(mContext,"st_permission_ok"));
        permissionOk.setOnClickListener(new View.OnClickListener() {
            // MitaTecSDK.getContext() must return an Activity, or the cast throws. The answer
            // comes back to that Activity's onRequestPermissionsResult with the code
            // ApiReturnCode.PERMISSION_WRITE_SDCARD.
            @Override
            public void onClick(View v) {
                //关闭提示框。
                dismiss();

                //弹出登录框。
                if (loginListener != null) {
                    new LoginDialog(mContext, loginListener).show();
                }

                //初始化成功。
                if (initListener != null) {
                    // Init success is reported only after the user taps confirm, not when the
                    // dialog is created.
                    initListener.onSuccess("初始化成功");
                }

                //设置os版本控制：23=》6.0为获取动态权限。
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    /**
                     * @param {Activity} activity     Activity
                     * @param {String[]} permissions  权限
                     * @param {int} requestCode       请求权限的标识
                     * requestPermissions 请求所需的权限列表
                     */
                    ActivityCompat.requestPermissions(((Activity) MitaTecSDK.getContext()), new String[] {Manifest.permission.READ_EXTERNAL_STORAGE,
                                                                                            Manifest.permission.INSTALL_PACKAGES}, ApiReturnCode.PERMISSION_WRITE_SDCARD);
                }
            }
        });
    }
}
