/*
 * Inflates a float button with a two-entry menu and adds it as a separate application window
 * through the WindowManager of the context it was built with. The button toggles the menu, and
 * each entry collapses the menu before opening its dialog. mShown guards show and hide, so
 * repeated calls neither add the view twice nor remove a view that is not attached.
 */
package com.mitatec.sdk.widget;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.mitatec.sdk.MitaTecSDK;
import com.mitatec.sdk.dialog.OpenXH;
import com.mitatec.sdk.dialog.UserCenterDialog;
import com.mitatec.sdk.utils.ResourceUtils;

/**
 * 悬浮按钮：点击展开或收起“用户中心”和“小号”两个入口。加在游戏Activity的窗口上。
 */
public class FloatView {
    private Context mContext;
    private WindowManager mWindowManager;
    private View mView;
    private LinearLayout mMenu;
    /**
     * mShown is true only between a successful addView and the matching removeView.
     */
    private boolean mShown;

    public FloatView(Context context) {
        mContext = context;
        mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        mView = LayoutInflater.from(context).inflate(ResourceUtils.getLayoutId(context, "st_float_view"), null);
        mMenu = mView.findViewById(ResourceUtils.getId(context, "st_float_menu"));
        mView.findViewById(ResourceUtils.getId(context, "st_float_btn")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button toggles the menu: VISIBLE becomes GONE, and GONE or INVISIBLE becomes
                // VISIBLE.
                mMenu.setVisibility(mMenu.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            }
        });
        mView.findViewById(ResourceUtils.getId(context, "st_float_user_center")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The menu is collapsed first, so it is closed when the dialog is dismissed.
                mMenu.setVisibility(View.GONE);
                new UserCenterDialog(mContext).show();
            }
        });
        mView.findViewById(ResourceUtils.getId(context, "st_float_xh")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mMenu.setVisibility(View.GONE);
                // The switch listener is read from MitaTecSDK at click time, so the latest
                // listener registered is used.
                new OpenXH(mContext, MitaTecSDK.getSwitchListener()).show();
            }
        });
    }

    public void show() {
        if (mShown) {
            return;
        }
        // The window wraps its content and is not focusable, so key input and focus stay with the
        // game's window. With START|TOP gravity and no x or y set, it sits in the top-left corner.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.START | Gravity.TOP;
        mWindowManager.addView(mView, params);
        mShown = true;
    }

    public void hide() {
        if (!mShown) {
            return;
        }
        // The menu is reset before removal, so the next show starts collapsed.
        mMenu.setVisibility(View.GONE);
        mWindowManager.removeView(mView);
        mShown = false;
    }
}
