/*
 * Robolectric tests of the SDK calls a game makes: doPay with PayDialog's JavaScript bridge,
 * uploadPlayerInfo, doLogout, doExit, the float view, H5 mode, common web pages, and destroy
 * followed by initialize. Most tests start with player(), which seeds a certified account and logs
 * it in. URL checks split a WebView's last loaded URL into parameters with query(). They compare
 * those with maps signed by CommonUtils.getParamsSign under GameActivity.APP_KEY, plus the tokens
 * storedTokens() reads from SharedPreferences. Pay collects which PayListener callback fired, so a
 * null result means none did.
 */
package com.mitatec.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;

import com.mitatec.sdk.bean.RoleInfo;
import com.mitatec.sdk.dialog.BindAccountDialog;
import com.mitatec.sdk.dialog.CommonWebViewDialog;
import com.mitatec.sdk.dialog.ExitAppDialog;
import com.mitatec.sdk.dialog.H5GameWebViewDialog;
import com.mitatec.sdk.dialog.LoginDialog;
import com.mitatec.sdk.dialog.OpenXH;
import com.mitatec.sdk.dialog.PayDialog;
import com.mitatec.sdk.dialog.UserCenterDialog;
import com.mitatec.sdk.dialog.UserFacilities;
import com.mitatec.sdk.example.GameActivity;
import com.mitatec.sdk.listener.InitListener;
import com.mitatec.sdk.listener.LogoutListener;
import com.mitatec.sdk.listener.PayListener;
import com.mitatec.sdk.listener.UploadRoleListener;
import com.mitatec.sdk.net.Api;
import com.mitatec.sdk.stub.SdkServer;
import com.mitatec.sdk.utils.CommonUtils;
import com.mitatec.sdk.utils.ResourceUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class GameCallsTest extends SdkTestBase {

    /**
     * The pay page carries the signed order (values URL-encoded) and the tokens; a "1" from
     * the SDK server's pages is a success, one from a page of another site is not.
     */
    @Test
    public void payPageIsSignedAndReportsSuccess() throws Exception {
        player();
        Pay pay = new Pay();
        // The role name holds a space, "&" and "=", which break the query unless its value is
        // URL-encoded.
        MitaTecSDK.doPay("gem60", 600, "T1001", 7, "r42", "勇者 A&B=1", "x1", pay);
        PayDialog dialog = waitForDialog(PayDialog.class);
        // The order map mirrors the doPay arguments in order. The SDK adds appId 1001, and the
        // server id appears as the string "7".
        Map<String, String> order = new TreeMap<>();
        String[] kv = {"item", "gem60", "price", "600", "tradeId", "T1001", "appId", "1001", "sId", "7",
                "roleId", "r42", "roleName", "勇者 A&B=1", "ext", "x1"};
        for (int i = 0; i < kv.length; i += 2) order.put(kv[i], kv[i + 1]);
        Map<String, String> expected = new TreeMap<>(order);
        // The sign is computed over the order alone, so the tokens added next are sent but not
        // signed.
        expected.put("sign", CommonUtils.getParamsSign(order, GameActivity.APP_KEY));
        expected.putAll(storedTokens());
        Map<String, String> sent = query(web(dialog, "st_payWebView"), Api.PAY_URL + "?");
        // Values are decoded before comparing. An unencoded "&" in the role name would have split
        // its pair and failed the comparison.
        for (Map.Entry<String, String> e : sent.entrySet()) e.setValue(URLDecoder.decode(e.getValue(), "UTF-8"));
        assertEquals(expected, sent);

        WebView page = view(dialog, "st_payWebView");
        String link = Api.HOST_URL + "sysdk/payResult.asp";
        assertLoadedOnce(page, link);
        // On a page of another site, status "1" is ignored: no callback fires and the dialog stays
        // open.
        page.loadUrl("https://pay.other.example/result");
        payBridge(dialog).setPayStatus("1");
        idle();
        assertNull(pay.result);
        assertTrue(dialog.isShowing());
        // Back on the SDK's own result page, the same "1" reports success and closes the dialog.
        page.loadUrl(link);
        payBridge(dialog).setPayStatus("1");
        idle();
        assertEquals("success", pay.result);
        assertFalse(dialog.isShowing());
    }

    /** The page's other pay states, its full-screen call and the close text. */
    @Test
    public void payStatusesScreenAndClose() {
        player();
        // "0" maps to cancel, and the other tested status, "9", maps to failure. Each of them
        // closes the dialog.
        String[][] cases = {{"0", "cancel"}, {"9", "failure"}};
        for (String[] c : cases) {
            Pay pay = new Pay();
            PayDialog dialog = pay(pay);
            payBridge(dialog).setPayStatus(c[0]);
            idle();
            assertEquals(c[1], pay.result);
            assertFalse(dialog.isShowing());
        }
        Pay pay = new Pay();
        PayDialog dialog = pay(pay);
        DisplayMetrics dm = new DisplayMetrics();
        ((WindowManager) game.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);
        // The pay dialog starts shorter than the screen. setScreen("1") stretches it to the full
        // display width and height.
        assertTrue(dialog.getWindow().getAttributes().height < dm.heightPixels);
        payBridge(dialog).setScreen("1");
        idle();
        assertEquals(dm.heightPixels, dialog.getWindow().getAttributes().height);
        assertEquals(dm.widthPixels, dialog.getWindow().getAttributes().width);
        assertNull(pay.result);
        // The close text reports a cancel.
        click(dialog, "st_payTxt");
        assertEquals("cancel", pay.result);
        assertFalse(dialog.isShowing());

        Pay back = new Pay();
        // Cancelling the dialog directly also reports a cancel.
        pay(back).cancel(); // back key or a tap outside
        idle();
        assertEquals("cancel", back.result);
    }

    /** A trial account ("@st", from the guest icon) is sent to bind its account instead of paying. */
    @Test
    public void trialAccountPayOpensBindDialog() {
        launchGame(null, false);
        click(latestDialog(), "st_guestIv");
        waitFor(() -> game.player != null);
        // Trial accounts created from the guest icon have names ending in "@st".
        assertTrue(game.player.getUserName().endsWith("@st"));
        Pay pay = new Pay();
        MitaTecSDK.doPay("gem60", 600, "T1001", 7, "r42", "Hero", "x1", pay);
        waitForDialog(BindAccountDialog.class);
        // No PayDialog was ever shown, and the listener was not called.
        for (Dialog d : ShadowDialog.getShownDialogs()) assertFalse(d instanceof PayDialog);
        assertNull(pay.result);
    }

    /** The signed role is posted with the tokens and the listener hears of it. */
    @Test
    public void uploadRoleReachesServer() {
        player();
        // The tokens are read before the upload so they can be compared with the ones it sent.
        Map<String, String> tokens = storedTokens();
        String[] result = new String[1];
        MitaTecSDK.uploadPlayerInfo(role(), new UploadRoleListener() {
            @Override
            public void onUploadRoleSuccess(String msg, int cid) {
                result[0] = msg + cid;
            }
        });
        waitFor(() -> result[0] != null);
        assertEquals("success200", result[0]);
        // The tokens and sign are removed, so what remains is exactly the signed parameter set.
        Map<String, String> sent = new TreeMap<>(SdkServer.lastRequest("uploadRole.php"));
        assertEquals(tokens.get("accessToken"), sent.remove("accessToken"));
        assertEquals(tokens.get("refreshToken"), sent.remove("refreshToken"));
        String sign = sent.remove("sign");
        // The values are checked joined by "|". The role name arrives intact, numbers are sent as
        // strings, and the SDK adds appId 1001.
        assertEquals("Hero & Co+1|42|3|S1|500|9000|1001", sent.get("roleName") + "|" + sent.get("roleId") + "|"
                + sent.get("roleLevel") + "|" + sent.get("roleServer") + "|" + sent.get("roleMoney") + "|"
                + sent.get("fightValue") + "|" + sent.get("appId"));
        // The sign must be recomputed from the remaining parameters with the app key.
        assertEquals(CommonUtils.getParamsSign(sent, GameActivity.APP_KEY), sign);
    }

    /** Before login: the role upload only toasts, and "more games" on the exit dialog does nothing. */
    @Test
    public void callsBeforeLogin() {
        launchGame(null, false);
        boolean[] called = new boolean[1];
        MitaTecSDK.uploadPlayerInfo(role(), new UploadRoleListener() {
            @Override
            public void onUploadRoleSuccess(String msg, int cid) {
                called[0] = true;
            }
        });
        // Before login the upload toasts synchronously and never calls the listener.
        assertEquals("用户尚未登录", ShadowToast.getTextOfLatestToast());
        MitaTecSDK.doExit(game);
        ExitAppDialog exit = waitForDialog(ExitAppDialog.class);
        click(exit, "st_more_game_IV");
        // "More games" before login leaves the exit dialog showing and opens nothing else.
        assertTrue(latestDialog() == exit && exit.isShowing());
        idle();
        assertFalse(called[0]);
        assertEquals(0, SdkServer.requestCount("uploadRole.php"));
        assertEquals(0, SdkServer.requestCount("get_game_data.asp"));
    }

    /** Logout clears the tokens and the float button, tells the game, and shows the login dialog. */
    @Test
    public void logoutClearsSessionAndShowsLogin() {
        String openId = player();
        String[] got = new String[2];
        MitaTecSDK.doLogout(new LogoutListener() {
            @Override
            public void onLogout(String msg, long id, String kxh) {
                // The listener receives the openId as msg and the username as kxh.
                got[0] = msg;
                got[1] = kxh;
            }
        });
        assertEquals(openId, got[0]);
        assertEquals("calls01", got[1]);
        // Both tokens are emptied, not removed.
        assertEquals("", storedTokens().get("accessToken"));
        assertEquals("", storedTokens().get("refreshToken"));
        assertNull(floatRoot(game));
        LoginDialog again = waitForDialog(LoginDialog.class);

        // With the tokens empty, doLogin shows a new login dialog and sends no info request.
        MitaTecSDK.doLogin(game.loginListener, true);
        assertNotSame(again, waitForDialog(LoginDialog.class));
        assertEquals(0, SdkServer.requestCount("action=info"));

        // The earlier login dialog still works: logging in through it sets the player again.
        game.player = null;
        setText(again, "st_userId_et", "calls01");
        setText(again, "st_pwd_et", "pass1234");
        click(again, "st_login");
        waitFor(() -> game.player != null);
    }

    /** Continue closes the exit dialog; "more games" opens the game centre on its game tab. */
    @Test
    public void exitDialogContinueAndMoreGames() {
        player();
        MitaTecSDK.doExit(game);
        ExitAppDialog exit = waitForDialog(ExitAppDialog.class);
        click(exit, "st_continue_bt");
        assertFalse(exit.isShowing());
        MitaTecSDK.doExit(game);
        click(waitForDialog(ExitAppDialog.class), "st_more_game_IV");
        waitForDialog(UserFacilities.class);
        // Opening the game centre this way requests the game data exactly once.
        waitFor(() -> SdkServer.requestCount("get_game_data.asp") == 1);
    }

    /** The float button is shown after login, hides and shows again, and its menu opens its screens. */
    @Test
    public void floatButtonShowsHidesAndOpensScreens() {
        player();
        assertNotNull(floatRoot(game));
        MitaTecSDK.hideFloatingView();
        assertNull(floatRoot(game));
        MitaTecSDK.showFloatingView();
        View root = floatRoot(game);
        assertNotNull(root);
        View menu = find(root, "st_float_menu");
        // The menu stays hidden until the button is pressed, and choosing an entry collapses it
        // again.
        assertEquals(View.GONE, menu.getVisibility());
        find(root, "st_float_btn").performClick();
        assertEquals(View.VISIBLE, menu.getVisibility());
        find(root, "st_float_user_center").performClick();
        waitForDialog(UserCenterDialog.class);
        assertEquals(View.GONE, menu.getVisibility());
        find(root, "st_float_btn").performClick();
        find(root, "st_float_xh").performClick();
        waitForDialog(OpenXH.class);
    }

    /** In H5 game mode the token login opens the game page with gid and the tokens. */
    @Test
    public void h5GameOpensGamePageAfterLogin() {
        SdkServer.addAccount("calls01", "pass1234", "13800000011");
        SdkServer.setCard("calls01", "张三", "110101199001011234");
        String[] tokens = SdkServer.tokens("calls01");
        launchGame(tokens, true);
        H5GameWebViewDialog dialog = waitForDialog(H5GameWebViewDialog.class);
        Map<String, String> expected = new HashMap<>();
        // The gid is the app id 1001, and the tokens are sent unencoded, exactly as issued.
        expected.put("gid", "1001");
        expected.put("accessToken", tokens[0]);
        expected.put("refreshToken", tokens[1]);
        assertEquals(expected, query(web(dialog, "st_gameVIew"), Api.H5_GAME_URL + "?"));
        // The game page's EnterGame link is loaded by the dialog itself.
        assertLoadedOnce(view(dialog, "st_gameVIew"), Api.HOST_URL + "sysdk/EnterGame.asp?zone=2");
    }

    /** A page (here the user centre's recharge) goes through jump.asp; its bridge calls do not throw. */
    @Test
    public void webPageGoesThroughJumpWithTokens() throws Exception {
        player();
        View root = floatRoot(game);
        find(root, "st_float_btn").performClick();
        find(root, "st_float_user_center").performClick();
        click(waitForDialog(UserCenterDialog.class), "st_uc_recharge_ll");
        CommonWebViewDialog dialog = waitForDialog(CommonWebViewDialog.class);
        Map<String, String> expected = storedTokens();
        // The page URL carries only the two tokens and the encoded target.
        expected.put("url", URLEncoder.encode(Api.RECHARGE, "UTF-8"));
        assertEquals(expected, query(web(dialog, "st_common_web_view"), Api.HOST_URL + "sysdk/jump.asp?"));

        // The common page exposes its bridge under the name "mitatec", the same name PayDialog
        // uses.
        CommonWebViewDialog.JSInterface bridge = (CommonWebViewDialog.JSInterface)
                shadowOf((WebView) view(dialog, "st_common_web_view")).getJavascriptInterface("mitatec");
        bridge.setScreen("1");
        // On a common page the pay status does not close the dialog.
        bridge.setPayStatus("1");
        idle();
        assertTrue(dialog.isShowing());
        // The pay.asp step-2 link is loaded by the dialog itself.
        assertLoadedOnce(view(dialog, "st_common_web_view"), Api.HOST_URL + "h/pay.asp?step=2");
        click(dialog, "st_close_WV");
        assertFalse(dialog.isShowing());
    }

    /** Initialize again is a no-op until destroy unbinds and drops the instance; then init runs anew. */
    @Test
    public void destroyLetsInitializeStartOver() {
        player();
        String[] init = new String[1];
        InitListener listener = new InitListener() {
            @Override
            public void onSuccess(String msg) {
                init[0] = msg;
            }
        };
        // The first initialize sends one count.asp request.
        waitFor(() -> SdkServer.requestCount("/count.asp") == 1);
        // While an instance exists, a second initialize returns without calling the listener.
        MitaTecSDK.initialize(game, GameActivity.APP_ID, GameActivity.APP_KEY, listener);
        assertNull(init[0]);

        // The single bound service connection is among the unbound ones after destroy.
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
        MitaTecSDK.destroy();
        assertTrue(shadowOf(app).getUnboundServiceConnections().containsAll(shadowOf(app).getBoundServiceConnections()));
        assertNull(MitaTecSDK.getInstance());
        // With no instance, doLogin shows no new dialog.
        Dialog before = latestDialog();
        MitaTecSDK.doLogin(game.loginListener, true);
        assertTrue(before == latestDialog());

        // After destroy, initialize starts over: the listener hears "init success" and count.asp
        // is requested again.
        MitaTecSDK.initialize(game, GameActivity.APP_ID, GameActivity.APP_KEY, listener);
        assertEquals("init success", init[0]);
        assertNotNull(MitaTecSDK.getInstance());
        waitFor(() -> SdkServer.requestCount("/count.asp") == 2);
    }

    // ---------------------------------------------------------------- helpers

    /** A player with a certified adult account logged in through the login dialog; returns the openId. */
    private String player() {
        // The account has a phone and an adult card, and its openId is returned for the logout
        // test.
        String openId = SdkServer.addAccount("calls01", "pass1234", "13800000011");
        SdkServer.setCard("calls01", "张三", "110101199001011234");
        loginAs("calls01", "pass1234");
        return openId;
    }

    private PayDialog pay(PayListener listener) {
        MitaTecSDK.doPay("gem60", 600, "T1001", 7, "r42", "Hero", "x1", listener);
        return waitForDialog(PayDialog.class);
    }

    private static PayDialog.JSInterface payBridge(PayDialog dialog) {
        return (PayDialog.JSInterface) shadowOf((WebView) view(dialog, "st_payWebView")).getJavascriptInterface("mitatec");
    }

    private static RoleInfo role() {
        RoleInfo role = new RoleInfo();
        role.setRoleName("Hero & Co+1");
        role.setRoleId(42);
        role.setRoleLevel(3);
        role.setRoleServer("S1");
        role.setRoleMoney(500);
        role.setFightValue("9000");
        return role;
    }

    private Map<String, String> storedTokens() {
        Map<String, String> tokens = new HashMap<>();
        // The preference files and keys are "stAccessToken" and "stRefreshToken". Their map keys
        // drop "st" and lower the first letter, giving accessToken and refreshToken.
        for (String k : new String[]{"AccessToken", "RefreshToken"}) {
            String v = app.getSharedPreferences("st" + k, Context.MODE_PRIVATE).getString("st" + k, null);
            tokens.put(Character.toLowerCase(k.charAt(0)) + k.substring(1), v);
        }
        return tokens;
    }

    /** A link the page follows is loaded by the dialog itself, which tells the WebView not to load it again. */
    private static void assertLoadedOnce(WebView page, String link) {
        // Returning true means the dialog handled the link and loaded it itself, so it is the
        // WebView's last loaded URL.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, link));
        assertEquals(link, shadowOf(page).getLastLoadedUrl());
    }

    private static String web(Dialog dialog, String id) {
        return shadowOf((WebView) view(dialog, id)).getLastLoadedUrl();
    }

    /** The raw k=v pairs after the given prefix (values as loaded, not decoded). */
    private static Map<String, String> query(String url, String prefix) {
        assertTrue(url, url.startsWith(prefix));
        Map<String, String> params = new HashMap<>();
        // Each pair is split at its first "=", so the value keeps any later "=". A pair without
        // "=" gives indexOf -1, and substring then throws.
        for (String pair : url.substring(prefix.length()).split("&")) {
            int eq = pair.indexOf('=');
            params.put(pair.substring(0, eq), pair.substring(eq + 1));
        }
        return params;
    }

    private View find(View root, String id) {
        return root.findViewById(ResourceUtils.getId(game, id));
    }

    /**
     * The result holds the name of the last callback, and stays null while none has fired.
     */
    private static class Pay extends PayListener {
        String result;

        @Override
        public void onPaySuccess(String msg, int id) {
            result = "success";
        }

        @Override
        public void onPayCancel(String msg, int id) {
            result = "cancel";
        }

        @Override
        public void onPayFailure(String msg, int id) {
            result = "failure";
        }
    }
}
