/*
 * Activity that only shows the st_splash_dialog layout, found by name through ResourceUtils, with
 * no logic of its own.
 */
package com.mitatec.sdk.dialog;

import android.app.Activity;
import android.os.Bundle;

import com.mitatec.sdk.utils.ResourceUtils;

public class SplashDialog extends Activity
{

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(ResourceUtils.getLayoutId(SplashDialog.this, "st_splash_dialog"));
    }
}
