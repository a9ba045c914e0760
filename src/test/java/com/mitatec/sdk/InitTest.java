/*
 * Tests SDK start-up as seen from the game's GameActivity. On a fresh install, the privacy guide's
 * two links must open UserAgreement. Agreeing must store the isAgree preference and bring up the
 * permission notice. The init message appears only after that notice is confirmed. With consent
 * stored beforehand through launchGame, SdkServer is set to report the fcm flag and a newer
 * version. The test then checks the signed stats request, the init message and the update page the
 * game opens.
 */
package com.mitatec.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import com.mitatec.sdk.activity.UpdateActivity;
import com.mitatec.sdk.activity.UserAgreement;
import com.mitatec.sdk.dialog.GuideDialog;
import com.mitatec.sdk.dialog.PermissionDialog;
import com.mitatec.sdk.example.GameActivity;
import com.mitatec.sdk.stub.SdkServer;
import com.mitatec.sdk.utils.CommonUtils;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.HashMap;
import java.util.Map;

public class InitTest extends SdkTestBase {

    /** A fresh install shows the privacy guide, then the permission notice, then init succeeds. */
    @Test
    public void firstRunAsksConsentThenInitSucceeds() {
        game = Robolectric.buildActivity(GameActivity.class).setup().get();
        GuideDialog guide = waitForDialog(GuideDialog.class);

        click(guide, "st_registerAgreement_tv");
        Intent agreement = shadowOf(game).getNextStartedActivity();
        assertEquals(UserAgreement.class.getName(), agreement.getComponent().getClassName());
        // The agreement link passes type 0, and the privacy link below passes type 1;
        // UserAgreement picks which document to show from this extra.
        assertEquals(0, agreement.getIntExtra("type", -1));
        click(guide, "st_privateAgreement_tv");
        assertEquals(1, shadowOf(game).getNextStartedActivity().getIntExtra("type", -1));

        click(guide, "st_agree");
        assertTrue(app.getSharedPreferences("isAgree", Context.MODE_PRIVATE).getBoolean("isAgree", false));
        PermissionDialog permission = waitForDialog(PermissionDialog.class);
        // Init has not reported yet at this point, so the message stays null until the permission
        // notice is confirmed.
        assertEquals(null, game.initMessage);

        click(permission, "st_permission_ok");
        assertEquals("初始化成功", game.initMessage);
    }

    /** Consent given before: signed stats, the holiday flag, the version check and init success. */
    @Test
    public void initAfterConsentReportsStatsFcmAndUpdate() {
        SdkServer.setFcm(1);
        SdkServer.setLatestVersion(5, 0);
        launchGame(null, false);
        waitFor(() -> MitaTecSDK.getFcm() == 1 && SdkServer.requestCount("/count.asp") == 1);
        assertEquals("init success", game.initMessage);

        Map<String, String> stats = new HashMap<>(SdkServer.lastRequest("/count.asp"));
        // The sign is removed before recomputing, because getParamsSign over the remaining
        // parameters with APP_KEY must give the value that was sent.
        String sign = stats.remove("sign");
        assertEquals(CommonUtils.getParamsSign(stats, GameActivity.APP_KEY), sign);
        assertEquals("1001", stats.get("appId"));

        waitFor(() -> shadowOf(game).peekNextStartedActivity() != null);
        Intent update = shadowOf(game).getNextStartedActivity();
        assertEquals(UpdateActivity.class.getName(), update.getComponent().getClassName());
        // Only the prefix is compared, so the update URL may carry more after SdkServer's download
        // base.
        assertEquals(SdkServer.DOWNLOAD_URL, update.getStringExtra("update_url").substring(0, SdkServer.DOWNLOAD_URL.length()));
    }
}
