/*
 * Tests login from stored tokens. launchGame writes SdkServer's tokens for a registered account,
 * and the SDK must then fill game.player with that account, show the float view and send one
 * userbehavior.asp request carrying the openid. Tokens that the server does not know must leave
 * player null and bring up LoginDialog.
 */
package com.mitatec.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.mitatec.sdk.dialog.LoginDialog;
import com.mitatec.sdk.stub.SdkServer;

import org.junit.Test;

public class TokenLoginTest extends SdkTestBase {

    /** Stored tokens log the player in through account.asp?action=info. */
    @Test
    public void storedTokensLogIn() {
        String openId = SdkServer.addAccount("player01", "pass1234", "13800000001");
        SdkServer.setCard("player01", "张三", "110101199001011234");
        launchGame(SdkServer.tokens("player01"), false);
        waitFor(() -> game.player != null);

        assertEquals(openId, game.player.getOpenId());
        assertEquals("player01", game.player.getUserName());
        assertEquals(SdkServer.account("player01", "pi"), MitaTecSDK.getPi());
        assertNotNull(floatRoot(game));
        // The behaviour report can arrive after the player is set, so it is waited for on its own.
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
}
