/*
 * Tests sub-accounts, which are reached through the OpenXH dialog on the float button. loginParent
 * registers an account on SdkServer, logs it in and then installs a switch listener that records
 * each switched account in switched. openXH opens the dialog and waits until its loading indicator
 * is gone, so every panel check happens after the load. assertAccount checks that the SDK and the
 * stored preferences all agree with SdkServer on the latest switch. The tests cover creating,
 * switching both ways, the 1..10 count check and refusal for a trial account.
 */
package com.mitatec.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.mitatec.sdk.bean.OpenUserBean;
import com.mitatec.sdk.dialog.LoginDialog;
import com.mitatec.sdk.dialog.OpenXH;
import com.mitatec.sdk.listener.LogoutListener;
import com.mitatec.sdk.listener.SwitchAccountListener;
import com.mitatec.sdk.stub.SdkServer;
import com.mitatec.sdk.utils.ResourceUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Sub-accounts (OpenXH) from the float button. */
public class SubAccountTest extends SdkTestBase {
    /**
     * Beans from onSwitchSuccess in arrival order; its size counts switches and its last element
     * is the latest account switched to.
     */
    private final List<OpenUserBean> switched = new ArrayList<>();

    private OpenXH openXH() {
        CentreTest.tapFloat(game, "st_float_xh");
        OpenXH xh = waitForDialog(OpenXH.class);
        // The progress bar going GONE marks the end of loading; checks on the create panel or list
        // made earlier could see a half-built dialog.
        waitFor(() -> view(xh, "st_xh_progressBar").getVisibility() == View.GONE);
        return xh;
    }

    private void loginParent(String userId) {
        SdkServer.addAccount(userId, "pass1234", null);
        SdkServer.setCard(userId, "赵六", "110101199001011234");
        loginAs(userId, "pass1234");
        // The listener is set after login finishes, so logging in adds nothing to switched and
        // only real switches are counted.
        MitaTecSDK.SetSwitchAccountListener(new SwitchAccountListener() {
            @Override
            public void onSwitchSuccess(OpenUserBean bean) {
                switched.add(bean);
            }
        });
    }

    private void assertAccount(String userId) {
        // Requires at least one switch; get on an empty list would throw.
        assertEquals(userId, switched.get(switched.size() - 1).getUserName());
        assertEquals(userId, MitaTecSDK.getStUsername());
        assertEquals(userId, MitaTecSDK.getUserData().getUserName());
        // The expected tokens come from SdkServer's record for the user, and they must match both
        // the SDK's in-memory token and the two preference files.
        String access = SdkServer.account(userId, "accessToken");
        assertEquals(access, MitaTecSDK.getAccessToken());
        assertEquals(access, app.getSharedPreferences("stAccessToken", Context.MODE_PRIVATE).getString("stAccessToken", ""));
        assertEquals(SdkServer.account(userId, "refreshToken"),
                app.getSharedPreferences("stRefreshToken", Context.MODE_PRIVATE).getString("stRefreshToken", ""));
    }

    /** Create one sub-account, switch to it, switch back to the parent from its row. */
    @Test
    public void createSwitchAndSwitchBack() {
        loginParent("father01");
        OpenXH xh = openXH();
        // With no sub-accounts yet, the dialog shows the create panel instead of the list.
        assertEquals(View.VISIBLE, view(xh, "st_create_xh_sv").getVisibility());
        setText(xh, "st_creat_xhNumber", "1");
        click(xh, "st_xh_create");
        waitFor(() -> view(xh, "st_xhList_sv").getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, view(xh, "st_create_xh_sv").getVisibility());
        assertEquals("father01", text(xh, "st_zh_userId_tv"));
        // The parent row's switch button is disabled while the parent is the active account.
        assertFalse(view(xh, "st_zh_btn").isEnabled());
        ListView list = view(xh, "st_xh_list_view");
        assertEquals(1, list.getAdapter().getCount());
        View row = CentreTest.row(xh, "st_xh_list_view", 0);
        // One sub-account requested gives a single row named from the parent id plus "_1".
        assertEquals("father01_1", CentreTest.rowText(row, "st_xh_userId"));
        Button sw = row.findViewById(ResourceUtils.getId(game, "st_xh_btn"));
        assertEquals("切换", sw.getText().toString());

        sw.performClick();
        waitFor(() -> switched.size() == 1);
        assertAccount("father01_1");
        // A successful switch closes the dialog and shows the success toast.
        assertFalse(xh.isShowing());
        assertEquals("账号切换成功", ShadowToast.getTextOfLatestToast());

        OpenXH again = openXH();
        // After the switch, the roles reverse: the parent's button offers 切换 and the sub-account
        // row's button reads 当前.
        assertEquals("切换", text(again, "st_zh_btn"));
        assertEquals("当前", CentreTest.rowText(CentreTest.row(again, "st_xh_list_view", 0), "st_xh_btn"));
        click(again, "st_zh_btn");
        waitFor(() -> switched.size() == 2);
        assertAccount("father01");
    }

    /** The create panel takes 1..10 only; a trial account is refused before any request. */
    @Test
    public void createCountChecksAndTrialRefusal() {
        loginParent("father02");
        OpenXH xh = openXH();
        // Empty, 0 and 11 all fall outside 1..10; each must give the same toast and send no
        // request, which the count check after the loop confirms.
        for (String bad : new String[]{"", "0", "11"}) {
            setText(xh, "st_creat_xhNumber", bad);
            click(xh, "st_xh_create");
            assertEquals("输入10以内数字", ShadowToast.getTextOfLatestToast());
        }
        assertEquals(0, SdkServer.requestCount("xh/pl_xh.asp"));
        setText(xh, "st_creat_xhNumber", "10");
        click(xh, "st_xh_create");
        waitFor(() -> view(xh, "st_xhList_sv").getVisibility() == View.VISIBLE);
        // 10 is the largest accepted count and yields ten rows.
        assertEquals(10, ((ListView) view(xh, "st_xh_list_view")).getAdapter().getCount());
        xh.dismiss();

        MitaTecSDK.doLogout(new LogoutListener());
        // After logout the login dialog's guest button logs in a trial account, whose user name
        // ends with "@st".
        click(waitForDialog(LoginDialog.class), "st_guestIv");
        waitFor(() -> MitaTecSDK.getLogged());
        assertTrue(MitaTecSDK.getStUsername().endsWith("@st"));
        OpenXH trial = openXH();
        assertEquals(View.VISIBLE, view(trial, "st_create_xh_sv").getVisibility());
        setText(trial, "st_creat_xhNumber", "3");
        click(trial, "st_xh_create");
        assertEquals("试玩账号创建不了小号，需要激活", ShadowToast.getTextOfLatestToast());
        // The count is still the one request from the earlier create of ten, so the trial refusal
        // happened before any request.
        assertEquals(1, SdkServer.requestCount("xh/pl_xh.asp"));
    }
}
