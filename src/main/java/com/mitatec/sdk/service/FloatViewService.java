/*
 * Lets a client bind in the same process and call this instance through a local Binder whose
 * getService returns the service itself. showFloat and hideFloat forward to the FloatView held by
 * MitaTecSDK, and they do nothing while that is null.
 */
package com.mitatec.sdk.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.mitatec.sdk.MitaTecSDK;
import com.mitatec.sdk.widget.FloatView;

/**
 * Bound by MitaTecSDK.initialize; shows and hides the SDK's float button.
 */
public class FloatViewService extends Service {
    private final FloatViewServiceBinder mBinder = new FloatViewServiceBinder();

    /**
     * The binder hands back the service object directly, which works only when the client is in
     * the same process.
     */
    public class FloatViewServiceBinder extends Binder {
        public FloatViewService getService() {
            return FloatViewService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public void showFloat() {
        FloatView floatView = MitaTecSDK.getFloatView();
        if (floatView != null) {
            floatView.show();
        }
    }

    public void hideFloat() {
        FloatView floatView = MitaTecSDK.getFloatView();
        if (floatView != null) {
            floatView.hide();
        }
    }
}
