/*
 * Robolectric tests that drive the SDK's account dialogs against the stub SdkServer. They cover
 * real-name certification, play-time rules for minors, password recovery, and binding a trial
 * account when it tries to pay. Each test seeds accounts or cards in SdkServer, then logs in or
 * launches the game through the SdkTestBase helpers. It presses dialog views by resource-id name
 * and waits for the next dialog, toast, server request or saved preference. Toasts are read
 * through ShadowToast, and alarms through the shadow of the game context's AlarmManager (see
 * alarms()).
 */
package com.mitatec.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;

import com.mitatec.sdk.dialog.BindAccountDialog;
import com.mitatec.sdk.dialog.CertificationDialog;
import com.mitatec.sdk.dialog.CustomerDialog;
import com.mitatec.sdk.dialog.FindByMobileDialog;
import com.mitatec.sdk.dialog.FindPwdByCard;
import com.mitatec.sdk.dialog.ForgetPwdDialog;
import com.mitatec.sdk.dialog.LoginDialog;
import com.mitatec.sdk.dialog.ModifyPwdDialog;
import com.mitatec.sdk.dialog.MsgDialog;
import com.mitatec.sdk.stub.SdkServer;
import com.mitatec.sdk.utils.DateUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

public class AccountRecoveryTest extends SdkTestBase {
    /**
     * An 18-character card whose date part is 19900101, so the holder is an adult on any current
     * date; certification and bind both reuse it.
     */
    private static final String ADULT_CARD = "110101199001011234";

    /** The form checks, a card the server refuses, then verify sets the pi; an adult gets no play-time rules. */
    @Test
    public void certificationChecksThenVerifySetsPi() {
        // A null phone leaves the account unbound. Login then leads to the CertificationDialog the
        // next line waits for.
        SdkServer.addAccount("player01", "pass1234", null);
        loginAs("player01", "pass1234");
        CertificationDialog cert = waitForDialog(CertificationDialog.class);

        // An empty name and the Latin name "Tom" get the same toast, so the local name check
        // refuses both before any card check.
        assertToast(cert, "st_certification", "请输入真实姓名");
        setText(cert, "st_realName_et", "Tom");
        assertToast(cert, "st_certification", "请输入真实姓名");
        setText(cert, "st_realName_et", "张三");
        // Seventeen digits, one short, are refused locally. The zero verify count on the next line
        // proves no request left the device.
        setText(cert, "st_cardId_et", "11010119900101123");
        assertToast(cert, "st_certification", "请输入身份证号码");
        assertEquals(0, SdkServer.requestCount("action=verify"));
        setText(cert, "st_cardId_et", "110101209901011234"); // well formed, born in the future
        // This card passes the local format check and so reaches the server, whose refusal arrives
        // as a toast while the dialog stays open.
        click(cert, "st_certification");
        waitFor(() -> "身份证号码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(cert.isShowing());

        setText(cert, "st_cardId_et", ADULT_CARD);
        click(cert, "st_certification");
        waitFor(() -> !cert.isShowing());
        // The pi the SDK keeps is the one the server stored for the account, and it is not empty.
        assertEquals(SdkServer.account("player01", "pi"), MitaTecSDK.getPi());
        assertFalse(MitaTecSDK.getPi().isEmpty());
        assertFalse(latestDialog() instanceof MsgDialog);
        // No alarm is scheduled, because an adult has no play-time limit.
        assertNull(alarms().peekNextScheduledAlarm());
    }

    /** A minor's card starts the play-time rules: the night notice, or the holiday (fcm 1) alarm whose broadcast shows the notice. */
    @Test
    public void minorCertificationStartsPlayTimeRules() {
        // Holiday mode is set on the server before login. The wait below makes sure the SDK has
        // read fcm 1 before the card is sent.
        SdkServer.setFcm(1);
        SdkServer.addAccount("kid01", "pass1234", null);
        loginAs("kid01", "pass1234");
        waitFor(() -> MitaTecSDK.getFcm() == 1);
        CertificationDialog cert = waitForDialog(CertificationDialog.class);
        setText(cert, "st_realName_et", "李小明");
        setText(cert, "st_cardId_et", minorCard());
        // The clock is sampled before and after the click, so the alarm's trigger time can be
        // bounded from both sides.
        long before = System.currentTimeMillis();
        // The forbidden-hours state is taken before the click, because the outcome branches on the
        // time of certification.
        boolean forbidden = DateUtils.isForbidTime();
        click(cert, "st_certification");
        waitFor(() -> !cert.isShowing());
        long after = System.currentTimeMillis();

        if (forbidden) {
            MsgDialog notice = waitForDialog(MsgDialog.class);
            assertEquals("退出游戏", text(notice, "st_msg_btn")); // type 1; never clicked (System.exit)
            assertTrue(text(notice, "st_msg_content_tv").contains("22时至次日8时"));
            assertNull(alarms().peekNextScheduledAlarm());
            return;
        }
        // Outside forbidden hours, the SDK saves a "username|endTime" record under the key
        // stChildTimeRecord.
        String record = app.getSharedPreferences("stChildTimeRecord", Context.MODE_PRIVATE).getString("stChildTimeRecord", "");
        assertTrue(record, record.startsWith("kid01|"));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        // 10800000 ms is three hours after the click. For example, before = 1000 and after = 1200
        // allow a trigger time from 10801000 to 10801200.
        assertTrue(alarm.triggerAtTime >= before + 10800000 && alarm.triggerAtTime <= after + 10800000);
        assertFalse(latestDialog() instanceof MsgDialog);
        // Firing the alarm delivers its broadcast, and the receiver shows the three-hour notice.
        alarms().fireAlarm(alarm);
        MsgDialog notice = waitForDialog(MsgDialog.class);
        assertTrue(text(notice, "st_msg_content_tv").contains("累计3小时"));
    }

    /**
     * A minor logging in by stored tokens with a "username|time" record for that username still in the
     * future gets the alarm at that time, not the immediate notice (the record's name is childPlays[0]).
     * Logging in twice, the alarm shows one notice; destroy unregisters its receiver.
     */
    @Test
    public void minorTokenLoginKeepsOwnPlayRecord() {
        SdkServer.addAccount("kid02", "pass1234", null);
        SdkServer.setCard("kid02", "李小明", minorCard());
        // The play record ends one hour (3600000 ms) from now. commit() writes it synchronously,
        // so the record is on disk before the SDK reads it at launch.
        long end = System.currentTimeMillis() + 3600000;
        app.getSharedPreferences("stChildTimeRecord", Context.MODE_PRIVATE).edit()
                .putString("stChildTimeRecord", "kid02|" + end).commit();
        // The stored tokens log the player in without the login dialog. False keeps the game out
        // of H5 mode.
        launchGame(SdkServer.tokens("kid02"), false);
        waitFor(() -> game.player != null);
        // Clearing the player and logging in again gives a second token login. The wait proves
        // that the second login finished too.
        game.player = null;
        MitaTecSDK.doLogin(game.loginListener, true);
        waitFor(() -> game.player != null);

        assertFalse(latestDialog() instanceof MsgDialog);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        // The alarm fires at the stored end time, not three hours from now. This shows the SDK
        // took the record because its username matches.
        assertEquals(end, alarm.triggerAtTime);
        alarms().fireAlarm(alarm);
        // The notice button reads "实名注册", not the "退出游戏" of the night notice.
        assertEquals("实名注册", text(waitForDialog(MsgDialog.class), "st_msg_btn"));
        // All dialogs shown so far are counted. Exactly one MsgDialog means the two logins did not
        // leave two receivers that each show a notice.
        int notices = 0;
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d instanceof MsgDialog) notices++;
        assertEquals(1, notices);

        MitaTecSDK.destroy();
        // After destroy, no registered receiver listens for the timeout action.
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
            assertFalse(w.getIntentFilter().hasAction("MitaTecChildPlayTimeOut"));
        }
    }

    /** Password recovery by phone: the phone check, then ModifyPwdDialog (refused when the two differ), LoginDialog, and the new password logs in. */
    @Test
    public void forgotPasswordByPhoneThenNewPasswordLogsIn() {
        SdkServer.addAccount("player02", "oldpass1", "13800000002");
        Dialog login = launchLoginDialog();
        click(login, "st_forgetPwd");
        click(waitForDialog(ForgetPwdDialog.class), "st_findByPhone");
        FindByMobileDialog find = waitForDialog(FindByMobileDialog.class);
        // Ten digits are refused locally. The eleven-digit number that matches the account passes
        // and opens ModifyPwdDialog.
        setText(find, "st_find_phoneNumber", "1380000000");
        assertToast(find, "st_find_sendCode", "请输入正确手机号");
        setText(find, "st_find_phoneNumber", "13800000002");
        click(find, "st_find_sendCode");
        ModifyPwdDialog modify = waitForDialog(ModifyPwdDialog.class);
        // Moving on to ModifyPwdDialog dismisses the phone dialog.
        assertFalse(find.isShowing());

        setText(modify, "st_newPwd_et", "newpass1");
        setText(modify, "st_rePwd_et", "newpass2");
        click(modify, "st_modifyPwd");
        waitFor(() -> "两次输入的密码不一致".equals(ShadowToast.getTextOfLatestToast()));
        // A mismatch is refused before the server, so the old password still works.
        assertTrue(SdkServer.checkPassword("player02", "oldpass1"));
        setText(modify, "st_rePwd_et", "newpass1");
        click(modify, "st_modifyPwd");
        // A successful change returns the player to a LoginDialog, where the new password is
        // tried.
        login = waitForDialog(LoginDialog.class);
        assertTrue(SdkServer.checkPassword("player02", "newpass1"));

        setText(login, "st_userId_et", "player02");
        setText(login, "st_pwd_et", "newpass1");
        click(login, "st_login");
        waitFor(() -> game.player != null);
        assertEquals("player02", game.player.getUserName());
    }

    /** Password recovery by ID card (wrong last six refused) and by customer service. */
    @Test
    public void forgotPasswordByCardAndByCustomerService() {
        SdkServer.addAccount("player03", "oldpass1", null);
        // The card ends in X, so its last six characters are "01123X".
        SdkServer.setCard("player03", "王五", "11010119900101123X");
        Dialog login = launchLoginDialog();
        click(login, "st_forgetPwd");
        click(waitForDialog(ForgetPwdDialog.class), "st_findByCardId");
        FindPwdByCard find = waitForDialog(FindPwdByCard.class);
        setText(find, "st_findByCardId_userId_ET", "player03");
        // "011234" is not this card's last six, so the server refuses it and FindPwdByCard stays
        // open.
        setText(find, "st_findByCardId_ID", "011234");
        click(find, "st_findByCardId_next");
        waitFor(() -> "身份证后六位不正确".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(find.isShowing());
        setText(find, "st_findByCardId_ID", "01123X");
        click(find, "st_findByCardId_next");
        ModifyPwdDialog modify = waitForDialog(ModifyPwdDialog.class);
        setText(modify, "st_newPwd_et", "newpass3");
        setText(modify, "st_rePwd_et", "newpass3");
        click(modify, "st_modifyPwd");
        login = waitForDialog(LoginDialog.class);
        assertTrue(SdkServer.checkPassword("player03", "newpass3"));

        // The forgot-password link on the new LoginDialog works again, and the customer route
        // opens only CustomerDialog.
        click(login, "st_forgetPwd");
        click(waitForDialog(ForgetPwdDialog.class), "st_findByCustomer");
        waitForDialog(CustomerDialog.class);
    }

    /** doPay with a trial account opens BindAccountDialog; its checks; bind logs in as the bound account. */
    @Test
    public void trialAccountPaysThroughBind() {
        // The guest icon logs in a trial account without any input.
        click(launchLoginDialog(), "st_guestIv");
        waitFor(() -> game.player != null);
        String trialOpenId = game.player.getOpenId();
        // The listener is null because the pay flow never opens here: a trial account is sent to
        // BindAccountDialog instead.
        MitaTecSDK.doPay("6", 1, "gem", 1, "s1", "order1", "role1", null);
        BindAccountDialog bind = waitForDialog(BindAccountDialog.class);

        // The bind button stays disabled until the agreement checkbox is ticked.
        assertFalse(view(bind, "st_bindTry").isEnabled());
        click(bind, "st_bindCheckBox");
        assertTrue(view(bind, "st_bindTry").isEnabled());
        // "abc" is refused as a phone number. The next toast is about the name, so the user-id
        // check accepts "bound01".
        setText(bind, "st_bind_userId_ET", "abc");
        assertToast(bind, "st_bindTry", "请输入正确手机号");
        setText(bind, "st_bind_userId_ET", "bound01");
        // A one-character name is refused.
        setText(bind, "st_bind_realName", "赵");
        assertToast(bind, "st_bindTry", "请输入真实姓名");
        setText(bind, "st_bind_realName", "赵六");
        // Sixteen digits are refused as a card.
        setText(bind, "st_bind_cardId", "1101011990010112");
        assertToast(bind, "st_bindTry", "请输入正确身份证号码");
        setText(bind, "st_bind_cardId", ADULT_CARD);
        // Five characters are below the 6-15 password range.
        setText(bind, "st_bindPwd_ET", "12345");
        assertToast(bind, "st_bindTry", "请输入6-15位密码");
        // Every refusal above happens locally, so no bind request has reached the server yet.
        assertEquals(0, SdkServer.requestCount("action=bind"));

        setText(bind, "st_bindPwd_ET", "bindpass1");
        click(bind, "st_bindTry");
        waitFor(() -> "bound01".equals(game.player.getUserName()));
        // The openId is the trial account's, so binding renames the same account rather than
        // switching to another.
        assertEquals(trialOpenId, game.player.getOpenId());
        assertFalse(bind.isShowing());
        assertEquals("bound01", MitaTecSDK.getStUsername());
        assertEquals(SdkServer.account("bound01", "pi"), MitaTecSDK.getPi());
        assertTrue(SdkServer.checkPassword("bound01", "bindpass1"));
        // The access token the server issued for the bound account replaces the stored one.
        assertEquals(SdkServer.account("bound01", "accessToken"),
                app.getSharedPreferences("stAccessToken", Context.MODE_PRIVATE).getString("stAccessToken", ""));
        assertEquals("bound01", text(CentreTest.openUserCentre(game), "st_uc_uid_TV"));
    }

    /**
     * Launching without tokens ends at the login dialog.
     */
    private Dialog launchLoginDialog() {
        launchGame(null, false);
        return waitForDialog(LoginDialog.class);
    }

    private static void assertToast(Dialog dialog, String button, String toast) {
        // Resetting first stops a toast from an earlier step from satisfying the check.
        ShadowToast.reset();
        click(dialog, button);
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }

    private ShadowAlarmManager alarms() {
        // The alarms are read from the AlarmManager of the game context the SDK schedules through.
        return shadowOf((AlarmManager) game.getSystemService(Context.ALARM_SERVICE));
    }

    private static String minorCard() {
        // "110101", then the date ten years before today as yyyyMMdd, then "1234" gives 18
        // characters. The holder is a minor on whatever day the test runs.
        return "110101" + LocalDate.now().minusYears(10).format(DateTimeFormatter.BASIC_ISO_DATE) + "1234";
    }
}
