package com.mitatec.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.view.View;
import android.view.WindowManager;

import com.mitatec.sdk.dialog.LoginDialog;
import com.mitatec.sdk.stub.SdkServer;
import com.mitatec.sdk.utils.ResourceUtils;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

public class TokenLoginTest extends SdkTestBase {

    /** Job 3: stored tokens log the player in through account.asp?action=info. */
    @Test
    public void storedTokensLogIn() {
        String openId = SdkServer.addAccount("player01", "pass1234", "13800000001");
        SdkServer.setCard("player01", "张三", "110101199001011234");
        launchGame(SdkServer.tokens("player01"), false);
        waitFor(() -> game.player != null);

        assertEquals(openId, game.player.getOpenId());
        assertEquals("player01", game.player.getUserName());
        assertEquals(SdkServer.account("player01", "pi"), MitaTecSDK.getPi());
        assertNotNull(floatButton());
        waitFor(() -> SdkServer.requestCount("userbehavior.asp") == 1);
        assertEquals(openId, SdkServer.lastRequest("userbehavior.asp").get("openid"));
    }

    /** Tokens that the server does not know lead to the login dialog. */
    @Test
    public void refusedTokensShowLoginDialog() {
        launchGame(new String[]{"unknown-access", "unknown-refresh"}, false);
        waitForDialog(LoginDialog.class);
        assertEquals(null, game.player);
    }

    private View floatButton() {
        WindowManager wm = (WindowManager) game.getSystemService(Context.WINDOW_SERVICE);
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            View button = v.findViewById(ResourceUtils.getId(game, "st_float_btn"));
            if (button != null) {
                return button;
            }
        }
        return null;
    }
}
