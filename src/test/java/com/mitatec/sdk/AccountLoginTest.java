/*
 * Robolectric tests that drive the login, phone login, register and guest-trial flows through the
 * real dialogs against the SdkServer stub, using helpers from SdkTestBase to click, type and wait.
 * A passing login is checked by assertLoggedIn, which reads the shared fields host and player.
 * Each test must set both fields before calling it: launchApp426840 sets host and its listener
 * sets player, while the GameActivity tests copy game and game.player. The register and phone
 * tests also advance the main looper's clock to check the 60-second send-code countdown.
 */
package com.mitatec.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import com.mitatec.sdk.bean.OpenUserBean;
import com.mitatec.sdk.dialog.CertificationDialog;
import com.mitatec.sdk.dialog.CommonWebViewDialog;
import com.mitatec.sdk.dialog.LoginDialog;
import com.mitatec.sdk.dialog.MobileLoginDialog;
import com.mitatec.sdk.dialog.MsgDialog;
import com.mitatec.sdk.dialog.RegisterDialog;
import com.mitatec.sdk.example.GameActivity;
import com.mitatec.sdk.listener.InitListener;
import com.mitatec.sdk.listener.LoginListener;
import com.mitatec.sdk.listener.LogoutListener;
import com.mitatec.sdk.stub.SdkServer;
import com.mitatec.sdk.utils.Constants;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.Map;

public class AccountLoginTest extends SdkTestBase {
    /**
     * This fixed ANDROID_ID is written by setDeviceId, and the trial tests compare it with the
     * UdID sent in the try request.
     */
    private static final String DEVICE = "5f2c9a81d04e7b36";
    private Activity host;
    /**
     * The player is filled in by a LoginListener (launchApp426840) or copied from game.player;
     * assertLoggedIn reads it.
     */
    private OpenUserBean player;

    /** Account + password login stores the tokens, tells the game, shows the float button and asks for certification. */
    @Test
    public void passwordLogin() {
        // addAccount returns the new openId; a null third argument gives the account no phone.
        String openId = SdkServer.addAccount("player01", "pass1234", null);
        loginAs("player01", "pass1234");
        host = game;
        player = game.player;
        assertLoggedIn(openId, "player01", GameActivity.APP_KEY);
    }

    /** Register by phone from the login dialog's link: code with countdown, agreement, register, logged in. */
    @Test
    public void registerByPhone() {
        // This logs in through the second app, so the expected sign and the extra web dialog
        // follow that app's key.
        launchApp426840();
        click(latestDialog(), "st_register");
        RegisterDialog reg = waitForDialog(RegisterDialog.class);
        setText(reg, "st_phoneNumber", "13800000005");
        click(reg, "st_sendCode");
        // The wait covers both the countdown label and the stub receiving a code. The label
        // already reads 59 right after the send.
        waitFor(() -> "已发送(59)".equals(text(reg, "st_sendCode")) && SdkServer.smsCode("13800000005") != null);
        assertFalse(view(reg, "st_sendCode").isEnabled());
        // idleFor moves the main looper's clock. One second takes the label from 59 to 58, and 58
        // more reach the end, where the label offers resending and the button is enabled again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("已发送(58)", text(reg, "st_sendCode"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(58));
        assertEquals("重新发送", text(reg, "st_sendCode"));
        assertTrue(view(reg, "st_sendCode").isEnabled());

        setText(reg, "st_smsCode", SdkServer.smsCode("13800000005"));
        setText(reg, "st_registerPwd", "pass1234");
        click(reg, "st_regCheckBox");
        click(reg, "st_phoneRegister");
        waitFor(() -> player != null);
        assertTrue(SdkServer.checkPassword("13800000005", "pass1234"));
        // For a phone-registered account, the user name is the phone number, so the stub is looked
        // up by phone.
        assertLoggedIn(SdkServer.account("13800000005", "openId"), "13800000005", "mt426840-app-key");
        assertFalse(reg.isShowing());
    }

    /** Phone login: send the code; a wrong code leaves the resend countdown running; the code logs the phone's account in. */
    @Test
    public void phoneLogin() {
        String openId = SdkServer.addAccount("player02", "pass1234", "13800000002");
        launchApp426840();
        click(latestDialog(), "st_mobileIv");
        MobileLoginDialog dialog = waitForDialog(MobileLoginDialog.class);
        setText(dialog, "st_login_phone_et", "13800000002");
        click(dialog, "st_phone_login_SendCode");
        waitFor(() -> SdkServer.smsCode("13800000002") != null);
        // wrongCode always differs from the real code, so this login must fail.
        setText(dialog, "st_phoneLogin_code_et", wrongCode("13800000002"));
        click(dialog, "st_phoneLogin");
        // The wait needs two phoneLogin requests recorded and the wrong-code toast.
        waitFor(() -> SdkServer.requestCount("action=phoneLogin") == 2 && "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
        // The failed login leaves the button disabled until the full countdown has run.
        assertResendAfterCountdown(dialog, "st_phone_login_SendCode");
        // No click follows. The test expects that typing the right code logs the phone's account
        // in.
        setText(dialog, "st_phoneLogin_code_et", SdkServer.smsCode("13800000002"));
        waitFor(() -> player != null);
        assertEquals("13800000002", SdkServer.lastRequest("action=phoneLogin").get("phone"));
        assertLoggedIn(openId, "player02", "mt426840-app-key");
        assertFalse(dialog.isShowing());
    }

    /** The guest icon shows the trial notice and logs a trial account in for this device and app. */
    @Test
    public void guestTrial() {
        // The device id is set before launch, so the SDK reads DEVICE for the trial request.
        setDeviceId();
        launchGame(null, false);
        click(latestDialog(), "st_guestIv");
        waitFor(() -> game.player != null);
        // The trial notice is found among the shown dialogs, even if another dialog opened after
        // it.
        assertTrue(text(shown(MsgDialog.class), "st_msg_content_tv").contains("游客体验模式"));
        Map<String, String> trial = SdkServer.lastRequest("action=try");
        assertEquals(DEVICE, trial.get("UdID"));
        assertEquals("1001", trial.get("gId"));
        // Trial accounts are recognised by the "@st" suffix of their user name.
        assertTrue(game.player.getUserName().endsWith("@st"));
        host = game;
        player = game.player;
        assertLoggedIn(player.getOpenId(), player.getUserName(), GameActivity.APP_KEY);
    }

    /** The form checks stop a too-short user id or password before any request. */
    @Test
    public void formChecksShowToasts() {
        launchGame(null, false);
        Dialog login = latestDialog();
        setText(login, "st_userId_et", "abc");
        setText(login, "st_pwd_et", "pass1234");
        click(login, "st_login");
        // "abc" has 3 characters, below the 6-16 user-name range, so a toast appears and no
        // request is sent.
        assertEquals("请输入6-16位用户名", ShadowToast.getTextOfLatestToast());
        setText(login, "st_userId_et", "player01");
        setText(login, "st_pwd_et", "12345");
        click(login, "st_login");
        // "12345" has 5 characters, below the 6-15 password range.
        assertEquals("请输入6-15位密码", ShadowToast.getTextOfLatestToast());
        // Zero login requests proves both checks ran on the client before any network call.
        assertEquals(0, SdkServer.requestCount("action=login"));
    }

    /** A wrong password shows the server's message and leaves the player logged out on the login dialog. */
    @Test
    public void wrongPasswordShowsServerMessage() {
        SdkServer.addAccount("player01", "pass1234", null);
        launchGame(null, false);
        Dialog login = latestDialog();
        setText(login, "st_userId_et", "player01");
        setText(login, "st_pwd_et", "wrong999");
        click(login, "st_login");
        waitFor(() -> "账号或密码错误".equals(ShadowToast.getTextOfLatestToast()));
        // The spinner must be hidden again after the failure reply.
        assertEquals(View.GONE, view(login, "st_progressBar").getVisibility());
        assertTrue(login.isShowing());
        assertNull(game.player);
        // An empty default means no access token was saved.
        assertEquals("", app.getSharedPreferences("stAccessToken", Context.MODE_PRIVATE).getString("stAccessToken", ""));
    }

    /** One trial per device: the phone dialog's guest icon uses it, the server then refuses, a recorded trial shows the ended notice. */
    @Test
    public void trialUsedUpOnThisDevice() {
        setDeviceId();
        launchGame(null, false);
        click(latestDialog(), "st_mobileIv");
        click(waitForDialog(MobileLoginDialog.class), "st_guestIv");
        waitFor(() -> game.player != null);
        assertEquals(DEVICE, SdkServer.lastRequest("action=try").get("UdID"));
        assertEquals("1001", SdkServer.lastRequest("action=try").get("gId"));

        // doLogout followed by idle lets the SDK reopen the LoginDialog for the next guest click.
        LogoutListener quiet = new LogoutListener();
        MitaTecSDK.doLogout(quiet);
        idle();
        click(waitForDialog(LoginDialog.class), "st_guestIv");
        // The server refuses a second trial for the same device, and the count of 2 shows the
        // request was still sent.
        waitFor(() -> "该设备已试玩".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(2, SdkServer.requestCount("action=try"));

        // commit writes synchronously, so the SDK sees the trial record at the next click. With a
        // record present it shows the ended notice without a request, which is why the count stays
        // at 2.
        app.getSharedPreferences(Constants.TRY_RECORD, Context.MODE_PRIVATE).edit()
                .putLong(Constants.TRY_RECORD, System.currentTimeMillis()).commit();
        MitaTecSDK.doLogout(quiet);
        idle();
        click(waitForDialog(LoginDialog.class), "st_guestIv");
        MsgDialog ended = waitForDialog(MsgDialog.class);
        assertTrue(text(ended, "st_msg_content_tv").startsWith("您的试玩时间已经结束"));
        assertEquals(2, SdkServer.requestCount("action=try"));
    }

    /** The register button stays disabled until the agreement is ticked; a wrong code shows the server's message. */
    @Test
    public void registerNeedsAgreementAndRightCode() {
        launchGame(null, false);
        click(latestDialog(), "st_register");
        RegisterDialog reg = waitForDialog(RegisterDialog.class);
        assertFalse(view(reg, "st_phoneRegister").isEnabled());
        click(reg, "st_regCheckBox");
        assertTrue(view(reg, "st_phoneRegister").isEnabled());
        click(reg, "st_regCheckBox");
        assertFalse(view(reg, "st_phoneRegister").isEnabled());
        assertEquals("需要同意用户协议才可以注册！", ShadowToast.getTextOfLatestToast());

        click(reg, "st_regCheckBox");
        setText(reg, "st_phoneNumber", "13800000005");
        click(reg, "st_sendCode");
        waitFor(() -> SdkServer.smsCode("13800000005") != null);
        setText(reg, "st_smsCode", wrongCode("13800000005"));
        setText(reg, "st_registerPwd", "pass1234");
        click(reg, "st_phoneRegister");
        waitFor(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(game.player);
        assertTrue(reg.isShowing());
        assertResendAfterCountdown(reg, "st_sendCode");
    }

    private static String wrongCode(String phone) {
        // If the real code happens to be "000000", "111111" is used instead, so the value never
        // matches.
        return "000000".equals(SdkServer.smsCode(phone)) ? "111111" : "000000";
    }

    /** The send-code button counts down and then offers to send again. */
    private static void assertResendAfterCountdown(Dialog dialog, String button) {
        assertFalse(view(dialog, button).isEnabled());
        // Sixty seconds covers the whole countdown from any label of 59 or less.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals("重新发送", text(dialog, button));
        assertTrue(view(dialog, button).isEnabled());
    }

    /** A second game, app 426840, that logs in the way GameActivity does. */
    private void launchApp426840() {
        // commit stores the flag synchronously, before initialize reads anything.
        app.getSharedPreferences(Constants.ST_AGREE, Context.MODE_PRIVATE).edit().putBoolean(Constants.ST_AGREE, true).commit();
        host = Robolectric.buildActivity(Activity.class).setup().get();
        // Login starts only inside the init success callback, so doLogin always follows a finished
        // initialize.
        MitaTecSDK.initialize(host, 426840, "mt426840-app-key", false, new InitListener() {
            @Override
            public void onSuccess(String msg) {
                MitaTecSDK.doLogin(new LoginListener() {
                    @Override
                    public void onSuccess(OpenUserBean bean) {
                        player = bean;
                    }
                }, true);
            }
        });
        // idle runs the queued main-looper work, including the init callback and the login dialog.
        idle();
    }

    private void setDeviceId() {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE);
    }

    /** Tokens stored, float button on the game's window, certification asked, signed behaviour report; app 426840 also opens its page. */
    private void assertLoggedIn(String openId, String userName, String appKey) {
        assertEquals(openId, player.getOpenId());
        assertEquals(userName, player.getUserName());
        // The saved tokens must equal the ones the stub issued for this account.
        assertEquals(SdkServer.account(userName, "accessToken"), app.getSharedPreferences("stAccessToken", Context.MODE_PRIVATE).getString("stAccessToken", null));
        assertEquals(SdkServer.account(userName, "refreshToken"), app.getSharedPreferences("stRefreshToken", Context.MODE_PRIVATE).getString("stRefreshToken", null));
        // A float root on the host means the button was added to that activity's window.
        assertNotNull(floatRoot(host));
        assertTrue(latestDialog() instanceof CertificationDialog);
        // Comparing two booleans covers both apps: a CommonWebViewDialog is shown for app 426840
        // and none is shown for GameActivity.APP_KEY.
        assertEquals(appKey.startsWith("mt426840"), shown(CommonWebViewDialog.class) != null);

        // Exactly one behaviour report is expected per login.
        waitFor(() -> SdkServer.requestCount("userbehavior.asp") == 1);
        Map<String, String> r = SdkServer.lastRequest("userbehavior.asp");
        String appId = MitaTecSDK.getAppId();
        assertEquals(appId, r.get("appid"));
        assertEquals(openId, r.get("openid"));
        // The sign is the md5 of appid, "11", sessionid, openid, ot and the app key, joined with
        // no separators. For appid 426840, sessionid s, openid o, ot t and key K, that is
        // md5("42684011sotK").
        assertEquals(md5(appId + "11" + r.get("sessionid") + openId + r.get("ot") + appKey), r.get("sign"));
    }

    private static Dialog shown(Class<? extends Dialog> type) {
        Dialog found = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // The last dialog of the type wins, because each match overwrites the earlier one; the
            // result is null if none was shown.
            found = type.isInstance(d) ? d : found;
        }
        return found;
    }

    private static String md5(String s) {
        try {
            // BigInteger with signum 1 reads the digest as positive, and %032x restores leading
            // zeros. A digest starting 0x0a therefore gives "0a…", matching CommonUtils.md5's 32
            // lowercase digits.
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"))));
        } catch (Exception e) {
            // Any digest or encoding error fails the test instead of returning a wrong sign.
            throw new AssertionError(e);
        }
    }
}
