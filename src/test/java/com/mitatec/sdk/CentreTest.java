/*
 * Static helpers open the float menu, read and click ListView rows, and check the URL of a web
 * page dialog. AccountRecoveryTest and GameCallsTest's package mates reuse them;
 * AccountRecoveryTest calls openUserCentre. The tests log in through SdkTestBase and open the user
 * centre via tapFloat. Each one follows a branch to the dialog, page, toast or server request it
 * leads to. assertPage ties every web page to the jump.asp address carrying the current access
 * token, so it must run after login.
 */
package com.mitatec.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mitatec.sdk.dialog.ArticleDialog;
import com.mitatec.sdk.dialog.CertificationDialog;
import com.mitatec.sdk.dialog.CommonWebViewDialog;
import com.mitatec.sdk.dialog.CustomerDialog;
import com.mitatec.sdk.dialog.ForgetPwdDialog;
import com.mitatec.sdk.dialog.GetCouponDialog;
import com.mitatec.sdk.dialog.GetGiftDialog;
import com.mitatec.sdk.dialog.LoginDialog;
import com.mitatec.sdk.dialog.ModifyPwdDialog;
import com.mitatec.sdk.dialog.UserCenterDialog;
import com.mitatec.sdk.dialog.UserFacilities;
import com.mitatec.sdk.dialog.VerifyIdDialog;
import com.mitatec.sdk.net.Api;
import com.mitatec.sdk.stub.SdkServer;
import com.mitatec.sdk.utils.AsyncImageLoader;
import com.mitatec.sdk.utils.ResourceUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.net.URLEncoder;

/** The user centre, customer service and the game centre, from the float button. */
public class CentreTest extends SdkTestBase {

    /** Taps the float button, then one of its menu entries. */
    static void tapFloat(Context game, String entry) {
        View root = floatRoot(game);
        root.findViewById(ResourceUtils.getId(game, "st_float_btn")).performClick();
        View item = root.findViewById(ResourceUtils.getId(game, entry));
        // The entry's parent must be visible, which proves the button press expanded the menu
        // before the entry is clicked.
        assertEquals(View.VISIBLE, ((View) item.getParent()).getVisibility());
        item.performClick();
        idle();
    }

    /** The list's row at the position, as its adapter makes it. */
    static View row(Dialog dialog, String list, int position) {
        ListView lv = view(dialog, list);
        // getView with a null convertView builds a fresh row from the adapter. Rows can be read
        // this way even if the ListView has laid none out.
        return lv.getAdapter().getView(position, null, lv);
    }

    static String rowText(View row, String id) {
        return rowText(row, ResourceUtils.getId(row.getContext(), id));
    }

    static String rowText(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    static void clickRow(Dialog dialog, String list, int position) {
        ListView lv = view(dialog, list);
        // The position is passed as both position and id. idle() then runs whatever the click
        // handler posted.
        lv.performItemClick(row(dialog, list, position), position, position);
        idle();
    }

    static String loadedUrl(Dialog web) {
        return shadowOf((android.webkit.WebView) view(web, "st_common_web_view")).getLastLoadedUrl();
    }

    static void assertPage(String page) throws Exception {
        String url = loadedUrl(waitForDialog(CommonWebViewDialog.class));
        // The url parameter must come last and equal the URL-encoded page. The token must be the
        // SDK's current one.
        assertTrue(url, url.startsWith(Api.HOST_URL + "sysdk/jump.asp?")
                && url.endsWith("url=" + URLEncoder.encode(page, "UTF-8"))
                && url.contains("accessToken=" + MitaTecSDK.getAccessToken()));
    }

    static UserCenterDialog openUserCentre(Context game) {
        tapFloat(game, "st_float_user_center");
        return waitForDialog(UserCenterDialog.class);
    }

    /** The account's data and balances, recharge pages, modify password. */
    @Test
    public void userCentreShowsAccountAndChangesPassword() throws Exception {
        String openId = SdkServer.addAccount("centre01", "pass1234", "13800000001");
        SdkServer.setCard("centre01", "张三", "110101199001011234");
        // "星辰" is repeated 400 times, giving 800 characters.
        String nickname = "星辰".repeat(400); // 2400 bytes of the login reply, across its 1024-byte reads
        SdkServer.setNickname("centre01", nickname);
        loginAs("centre01", "pass1234");
        UserCenterDialog uc = openUserCentre(game);
        assertEquals(nickname, text(uc, "st_uc_nickname_TV"));
        assertEquals("centre01", text(uc, "st_uc_uid_TV"));
        assertEquals("已绑定", text(uc, "st_uc_mobile_TV"));
        assertEquals("已认证", text(uc, "st_uc_certification_TV"));
        ImageView avatar = view(uc, "st_uc_avatar_IV");
        int placeholder = ResourceUtils.getDrawableId(game, "st_icon");
        // The balance text arrives asynchronously. The avatar counts as loaded only once its
        // drawable no longer comes from the st_icon placeholder.
        waitFor(() -> text(uc, "st_uc_tangCoin_TV").equals("通用:100")
                && shadowOf(avatar.getDrawable()).getCreatedFromResId() != placeholder);
        assertEquals("绑定:20", text(uc, "st_uc_bind_tangCoin_TV"));
        // Exactly one request for this openId's avatar means the image was fetched once.
        assertEquals(1, SdkServer.requestCount("img/avatar-" + openId + ".png"));

        // For a certified account, the card row does nothing and the user centre stays the latest
        // dialog.
        click(uc, "st_uc_bind_cardId_ll");
        assertTrue(latestDialog() == uc);
        // Both recharge rows lead to the same RECHARGE page.
        click(uc, "st_uc_recharge_ll");
        assertPage(Api.RECHARGE);
        click(uc, "st_uc_recharge_detail_ll");
        assertPage(Api.RECHARGE);

        click(uc, "st_uc_modify_pwd_ll");
        VerifyIdDialog verify = waitForDialog(VerifyIdDialog.class);
        // Wrong last six digits produce a server refusal and keep VerifyIdDialog open.
        setText(verify, "st_verify_num", "999999");
        click(verify, "st_verifyId");
        waitFor(() -> "身份证后六位不正确".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(latestDialog() == verify && verify.isShowing());
        // "011234" is the last six characters of the card set for this account.
        setText(verify, "st_verify_num", "011234");
        click(verify, "st_verifyId");
        ModifyPwdDialog modify = waitForDialog(ModifyPwdDialog.class);
        setText(modify, "st_newPwd_et", "newpass99");
        setText(modify, "st_rePwd_et", "newpass99");
        click(modify, "st_modifyPwd");
        // After a password change the SDK returns to the login dialog.
        waitForDialog(LoginDialog.class);
        assertTrue(SdkServer.checkPassword("centre01", "newpass99"));
    }

    /** The user centre's branches: not bound, not certified (-> certification), logout. */
    @Test
    public void userCentreBranchesAndLogout() {
        SdkServer.addAccount("centre02", "pass1234", null);
        loginAs("centre02", "pass1234");
        // An uncertified account is offered certification after login; dismissing it reaches the
        // user centre.
        waitForDialog(CertificationDialog.class).dismiss();
        UserCenterDialog uc = openUserCentre(game);
        assertEquals("未绑定", text(uc, "st_uc_mobile_TV"));
        assertEquals("未认证", text(uc, "st_uc_certification_TV"));
        // For an uncertified account the card row opens certification again.
        click(uc, "st_uc_bind_cardId_ll");
        waitForDialog(CertificationDialog.class).dismiss();

        click(uc, "st_uc_exit_btn");
        waitForDialog(LoginDialog.class);
        assertFalse(uc.isShowing());
        assertFalse(MitaTecSDK.getLogged());
        // Logout removes the float view and writes an empty token rather than removing it: the
        // default null would otherwise come back.
        assertEquals(null, floatRoot(game));
        assertEquals("", app.getSharedPreferences("stAccessToken", Context.MODE_PRIVATE).getString("stAccessToken", null));
    }

    /** The server's customer-service rows, QQ launch, my-issue and post-issue pages. */
    @Test
    public void customerServiceListsRowsAndOpensIssuePages() throws Exception {
        SdkServer.addAccount("centre03", "pass1234", null);
        SdkServer.setCard("centre03", "李四", "110101199001011234");
        loginAs("centre03", "pass1234");
        click(openUserCentre(game), "st_uc_contact_cs_ll");
        CustomerDialog cs = waitForDialog(CustomerDialog.class);
        // The adapter is set only when the server's customer-service list arrives.
        waitFor(() -> ((ListView) view(cs, "st_cs_list")).getAdapter() != null);
        // Each row gives the name, the number and the drawable name of its contact-type icon.
        String[][] expected = {{"客服小星", "800001001", "st_qq"}, {"客服小辰", "mitatec_kf", "st_weixin"}};
        assertEquals(2, ((ListView) view(cs, "st_cs_list")).getAdapter().getCount());
        for (int i = 0; i < 2; i++) {
            View row = row(cs, "st_cs_list", i);
            assertEquals(expected[i][0], rowText(row, "st_cs_name"));
            assertEquals(expected[i][1], rowText(row, "st_cs_number"));
            ImageView icon = row.findViewById(ResourceUtils.getId(game, "st_cs_im_icon"));
            assertEquals(ResourceUtils.getDrawableId(game, expected[i][2]), shadowOf(icon.getDrawable()).getCreatedFromResId());
            View avatar = row.findViewById(ResourceUtils.getId(game, "st_cs_avatar"));
            // The avatar stays hidden until its image has loaded.
            waitFor(() -> avatar.getVisibility() == View.VISIBLE);
        }
        View first = row(cs, "st_cs_list", 0);
        first.findViewById(ResourceUtils.getId(game, "st_cs_btn")).performClick();
        // With the package not installed, the button only toasts. Once it is installed in the
        // shadow package manager, the same button starts an activity whose data URI carries the
        // row's number.
        assertEquals("您尚未安装QQ", ShadowToast.getTextOfLatestToast());
        PackageInfo qq = new PackageInfo();
        qq.packageName = "com.tencent.mobileqq";
        shadowOf(game.getPackageManager()).installPackage(qq);
        first.findViewById(ResourceUtils.getId(game, "st_cs_btn")).performClick();
        assertEquals("mqqwpa://im/chat?chat_type=wpa&uin=800001001&version=1",
                shadowOf(game).getNextStartedActivity().getDataString());

        click(cs, "st_my_issue");
        // My-issue closes customer service before opening its page, so the user centre is reopened
        // to reach post-issue.
        assertFalse(cs.isShowing());
        assertPage(Api.MY_ISSUE);
        click(openUserCentre(game), "st_uc_contact_cs_ll");
        click(waitForDialog(CustomerDialog.class), "st_post_issue");
        assertPage(Api.POST_ISSUE);

        // an avatar still loading when the cache is cleared is still delivered
        Drawable[] late = new Drawable[1];
        // The callback stores the drawable, and the cache is cleared while the request is still
        // pending.
        new AsyncImageLoader().loadDrawable(SdkServer.IMAGE_URL + "late.png", (drawable, url) -> late[0] = drawable);
        AsyncImageLoader.clearImgCache();
        waitFor(() -> late[0] != null);
    }

    /** Customer service's logged-out branches, reached from the login dialog's forgot-password page. */
    @Test
    public void customerServiceWhenLoggedOut() {
        launchGame(null, false);
        // Each case gives a button and its expected toast. Null marks the close button, which
        // leads back to login instead.
        String[][] cases = {{"st_my_issue", "请先登录之后查看"}, {"st_post_issue", "请先登录之后反馈问题"}, {"st_customer_close_IV", null}};
        for (String[] c : cases) {
            click(waitForDialog(LoginDialog.class), "st_forgetPwd");
            click(waitForDialog(ForgetPwdDialog.class), "st_findByCustomer");
            CustomerDialog cs = waitForDialog(CustomerDialog.class);
            click(cs, c[0]);
            assertFalse(cs.isShowing());
            // Only the close button hands the player back to the login dialog.
            if (c[1] == null) {
                assertTrue(waitForDialog(LoginDialog.class).isShowing());
            } else {
                // A logged-out button toasts and opens nothing, so cs is still the latest dialog.
                // doLogin shows a login dialog for the next case.
                assertEquals(c[1], ShadowToast.getTextOfLatestToast());
                assertTrue(latestDialog() == cs);
                MitaTecSDK.doLogin(game.loginListener, true);
            }
        }
    }

    /** The game centre from the avatar: every tab lists the catalogue; coupons in their wording, article shown, gift code copied. */
    @Test
    public void gameCentreTabsGiftsNewsAndCoupons() throws Exception {
        SdkServer.addAccount("centre04", "pass1234", null);
        SdkServer.setCard("centre04", "王五", "110101199001011234");
        loginAs("centre04", "pass1234");
        UserCenterDialog uc = openUserCentre(game);
        click(uc, "st_uc_avatar_IV");
        assertFalse(uc.isShowing());
        UserFacilities uf = waitForDialog(UserFacilities.class);
        // Each entry is a tab suffix, then the rows expected as "text1|text2". The row count is
        // the length minus one, for example 3 for the game tab.
        String[][] tabs = {
                {"gift", "新手礼包|金币x1000，体力药水x5", "开服礼包|钻石x100"},
                {"game", "星辰传说|经典角色扮演", "三国战纪|策略国战", "萌宠消消乐|休闲消除"},
                {"zone", "2024-05-01|10:00 星辰传说 一区", "2024-05-08|10:00 星辰传说 二区", "2099-01-01|10:00 星辰传说 三区"},
                {"news", "星辰传说新版本上线|2024-05-01", "五一活动公告|2024-04-28"},
                {"coupon", "充值返利券|星辰传说", "5元代金券|星辰传说", "八折券|三国战纪"}};
        ListView list = view(uf, "st_uf_list");
        for (String[] tab : tabs) {
            if (tab != tabs[0]) click(uf, "st_uf_tab_" + tab[0]); // the avatar opens the gift tab
            waitFor(() -> list.getAdapter().getCount() == tab.length - 1);
            for (int i = 1; i < tab.length; i++) {
                View row = row(uf, "st_uf_list", i - 1);
                // The two lines are compared joined by "|", matching the form of the expected
                // strings.
                assertEquals(tab[i], rowText(row, android.R.id.text1) + "|" + rowText(row, android.R.id.text2));
            }
        }

        // The coupon rows are opened in order: rebate as a percentage, voucher in yuan, discount
        // as a fold value. Each has a minimum charge and VIP level.
        String[][] coupons = {{"优惠券充值返利:10%", "起充金额：30 VIP等级限制:0"},
                {"代金券可抵金额：5元", "起充金额：50 VIP等级限制:1"}, {"折扣券可抵金额：8.0折", "起充金额：100 VIP等级限制:2"}};
        for (int i = 0; i < 3; i++) {
            clickRow(uf, "st_uf_list", i);
            GetCouponDialog coupon = waitForDialog(GetCouponDialog.class);
            // Coupon codes start with "CP", the 1-based row number and "-", for example "CP2-".
            String code = "CP" + (i + 1) + "-";
            waitFor(() -> text(coupon, "st_get_coupon_code").startsWith(code));
            assertEquals(coupons[i][0], text(coupon, "st_get_coupon_rebate"));
            assertEquals(coupons[i][1], text(coupon, "st_get_coupon_min_cash"));
            if (i == 1) assertEquals("选择代金券之后自动抵扣相应金额", text(coupon, "st_get_coupon_howTo"));
            // The first two coupon dialogs are dismissed. The third stays open, so latestDialog()
            // at the next step is that one.
            if (i < 2) coupon.dismiss();
        }
        click(latestDialog(), "st_get_coupon_use_btn");
        assertPage(Api.RECHARGE);

        click(uf, "st_uf_tab_news");
        waitFor(() -> list.getAdapter().getCount() == 2);
        // Row 1 of the news tab is the second article, which the assertions below match by title
        // and date.
        clickRow(uf, "st_uf_list", 1);
        ArticleDialog article = waitForDialog(ArticleDialog.class);
        waitFor(() -> text(article, "st_article_title").equals("五一活动公告"));
        assertEquals("2024-04-28", text(article, "st_article_date"));
        assertEquals("活动期间充值返利翻倍。", text(article, "st_article_content").trim());
        ArticleDialog missing = new ArticleDialog(game, "99"); // refused by the server: no article, but closable
        missing.show();
        // A refused article hides the progress view and shows the back button, so the dialog can
        // still be closed.
        waitFor(() -> view(missing, "st_article_back").getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, view(missing, "st_article_progress").getVisibility());
        click(missing, "st_article_back");
        assertFalse(missing.isShowing());

        click(uf, "st_uf_tab_gift");
        waitFor(() -> list.getAdapter().getCount() == 2);
        clickRow(uf, "st_uf_list", 0);
        GetGiftDialog gift = waitForDialog(GetGiftDialog.class);
        // The gift code arrives from the server after the dialog opens, hence the wait.
        waitFor(() -> text(gift, "st_get_gift_code").equals("XSLB-0001"));
        assertEquals("进入游戏后点击设置-兑换码，粘贴礼包码领取", text(gift, "st_get_gift_howTo"));
        click(gift, "st_get_gift_btn");
        ClipboardManager clip = (ClipboardManager) game.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copy button puts the code on the clipboard as the first item of the primary clip.
        assertEquals("XSLB-0001", clip.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("复制成功,直接游戏里粘贴!", ShadowToast.getTextOfLatestToast());
    }
}
