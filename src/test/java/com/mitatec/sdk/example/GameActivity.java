package com.mitatec.sdk.example;

import android.app.Activity;
import android.os.Bundle;

import com.mitatec.sdk.MitaTecSDK;
import com.mitatec.sdk.bean.OpenUserBean;
import com.mitatec.sdk.listener.InitListener;
import com.mitatec.sdk.listener.LoginListener;

/**
 * The game's side: a game Activity initializes the SDK and, once init succeeds, asks it to log
 * the player in. The intent extra "h5Game" starts the SDK in H5 game mode.
 */
public class GameActivity extends Activity {
    public static final int APP_ID = 1001;
    public static final String APP_KEY = "test-app-key";

    public String initMessage;
    public OpenUserBean player;

    public final LoginListener loginListener = new LoginListener() {
        @Override
        public void onSuccess(OpenUserBean loginBean) {
            player = loginBean;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean h5Game = getIntent().getBooleanExtra("h5Game", false);
        MitaTecSDK.initialize(this, APP_ID, APP_KEY, h5Game, new InitListener() {
            @Override
            public void onSuccess(String msg) {
                initMessage = msg;
                MitaTecSDK.doLogin(loginListener, true);
            }
        });
    }
}
