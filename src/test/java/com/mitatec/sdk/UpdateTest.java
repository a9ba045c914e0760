/*
 * Exercises the SDK's update page and the HttpUtils network helpers against SdkServer. openUpdate
 * sets the server's latest version one above the app's version code, launches the game and builds
 * UpdateActivity from the intent the game starts. apk() is where the page is expected to keep the
 * downloaded package, named by the version code in the first external files dir. Before each test,
 * setUpDevice clears FileProvider's root cache and registers a package installer so that install
 * intents resolve. The tests cover download and install, a cut download, storage and install
 * permission prompts, a forced update, downloadFile's ranged parts, getImage, uploadImageFile, the
 * splash and the agreement pages.
 */
package com.mitatec.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.mitatec.sdk.activity.UpdateActivity;
import com.mitatec.sdk.activity.UserAgreement;
import com.mitatec.sdk.dialog.SplashDialog;
import com.mitatec.sdk.net.ApiReturnCode;
import com.mitatec.sdk.stub.SdkServer;
import com.mitatec.sdk.task.HttpUtils;
import com.mitatec.sdk.utils.CommonUtils;
import com.mitatec.sdk.utils.ResourceUtils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class UpdateTest extends SdkTestBase {
    /**
     * MIME type of an Android package; the install intent must carry it, and the installer's
     * filter matches on it.
     */
    private static final String APK = "application/vnd.android.package-archive";

    /** A newer version opens the update page; update downloads the file with progress, then installs it. */
    @Test
    public void updateDownloadsThenInstalls() throws Exception {
        UpdateActivity update = openUpdate(0);
        assertEquals("发现新版本 2.0", text(update, "st_update_title_tv"));
        assertEquals("1. 新增开服提醒\n2. 修复已知问题", text(update, "st_update_content_tv"));
        // A normal update (force 0) shows the close button.
        assertEquals(View.VISIBLE, v(update, "st_no_update_bt").getVisibility());

        // Storage is granted and mounted and installs are allowed, so the click goes straight
        // through download to install with no prompt.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        v(update, "st_update_now_bt").performClick();
        ProgressBar progress = v(update, "st_update_progressBar");
        assertEquals(View.VISIBLE, progress.getVisibility());
        // The first activity the page starts is the install request, sent once the download
        // completes.
        Intent install = waitForStart(update);

        // The saved file must match the served file byte for byte.
        assertArrayEquals(SdkServer.updateFile(), Files.readAllBytes(apk().toPath()));
        assertEquals(100, progress.getProgress());
        assertInstall(install);
        // Once downloaded, the button offers 安装, so a later tap installs instead of downloading
        // again.
        assertEquals("安装", text(update, "st_update_now_bt"));
    }

    /** A download cut short or failing: the update button comes back, and a part is not taken for a downloaded package. */
    @Test
    public void cutDownloadOffersUpdateAgain() {
        // The second fault flag is on (the first, which makes the server ignore Range, is off), so
        // this download is cut short.
        SdkServer.setDownloadFaults(false, true);
        UpdateActivity update = openUpdate(0);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        v(update, "st_update_now_bt").performClick();
        waitFor(() -> v(update, "st_update_now_bt").getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, v(update, "st_update_progressBar").getVisibility());
        assertEquals("下载失败，请重试", ShadowToast.getTextOfLatestToast());
        // No file is left at the version-code path, so the partial download is not treated as a
        // finished package.
        assertFalse(apk().exists());
        assertNull(shadowOf(update).getNextStartedActivity());
        // A new page on the same intent must still offer 立即更新, which confirms nothing counts as
        // downloaded.
        UpdateActivity again = Robolectric.buildActivity(UpdateActivity.class, update.getIntent()).setup().get();
        assertEquals("立即更新", text(again, "st_update_now_bt"));

        // The server has no gone.apk, so this download fails outright; that failure must also
        // bring the button back and hide progress.
        UpdateActivity gone = Robolectric.buildActivity(UpdateActivity.class,
                new Intent(update.getIntent()).putExtra("update_url", SdkServer.HOST + "sysdk/gone.apk")).setup().get();
        v(gone, "st_update_now_bt").performClick();
        waitFor(() -> v(gone, "st_update_now_bt").getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, v(gone, "st_update_progressBar").getVisibility());
    }

    /** Storage refused, then back from the app's settings still without it: the update button stays. */
    @Test
    public void settingsWithoutStorageKeepsUpdateButton() {
        UpdateActivity update = openUpdate(0);
        // Storage is not granted here, so the click asks for permission instead of downloading.
        v(update, "st_update_now_bt").performClick();
        String[] asked = shadowOf(update).getLastRequestedPermission().requestedPermissions;
        // Rationale is marked as showable before the denial is delivered by hand with the page's
        // request code; the AlertDialog that follows is the one whose positive button leads to
        // settings.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE, true);
        int[] denied = new int[asked.length];
        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        update.onRequestPermissionsResult(ApiReturnCode.PERMISSION_WRITE_SDCARD, asked, denied);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent settings = shadowOf(update).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // Coming back from settings cancelled and still without storage leaves the page where it
        // was: button shown, progress hidden.
        shadowOf(update).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertEquals(View.VISIBLE, v(update, "st_update_now_bt").getVisibility());
        assertEquals(View.GONE, v(update, "st_update_progressBar").getVisibility());
    }

    /** Force update: no close button, back does nothing (it does close a normal update). */
    @Test
    public void forceUpdateCannotBeClosed() {
        UpdateActivity update = openUpdate(1);
        assertEquals(View.GONE, v(update, "st_no_update_bt").getVisibility());
        // On a forced update, back is swallowed and the page stays open.
        back(update);
        assertFalse(update.isFinishing());

        // The same intent with update_is_force 0 is a normal update, where back finishes the page.
        UpdateActivity normal = Robolectric.buildActivity(UpdateActivity.class,
                new Intent(update.getIntent()).putExtra("update_is_force", 0)).setup().get();
        back(normal);
        assertTrue(normal.isFinishing());
    }

    /** A file already downloaded for this version: the button says 安装 and installs it without a download. */
    @Test
    public void downloadedFileInstallsAtOnce() throws Exception {
        // Any file at apk() counts as downloaded for this version; its three bytes are never
        // checked.
        Files.write(apk().toPath(), new byte[]{1, 2, 3});
        UpdateActivity update = openUpdate(0);
        assertEquals("安装", text(update, "st_update_now_bt"));

        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        v(update, "st_update_now_bt").performClick();
        assertInstall(waitForStart(update));
        // No download request reached the server.
        assertEquals(0, SdkServer.requestCount(".apk"));
    }

    /** Installs from unknown sources not allowed: the prompt leads to that setting, and coming back installs. */
    @Test
    public void installPermissionPromptLeadsToSetting() throws Exception {
        Files.write(apk().toPath(), new byte[]{1, 2, 3});
        UpdateActivity update = openUpdate(0);
        // Installs from unknown sources are not allowed, so the install tap must prompt first.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);

        v(update, "st_update_now_bt").performClick();
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        // Declining the prompt toasts the failure and starts nothing.
        prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals("安装权限获取失败", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(update).getNextStartedActivity());

        v(update, "st_update_now_bt").performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent settings = shadowOf(update).getNextStartedActivity();
        // Accepting opens the unknown-sources setting for this package only.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals(Uri.parse("package:" + app.getPackageName()), settings.getData());

        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        // The permission is allowed before the result arrives, so returning from settings goes on
        // to install.
        shadowOf(update).receiveResult(settings, Activity.RESULT_OK, null);
        assertInstall(waitForStart(update));
    }

    /** downloadFile writes the file in three ranges, reporting the length (what 4) and each part's bytes. */
    @Test
    public void downloadFileInThreeParts() throws Exception {
        byte[] expected = SdkServer.updateFile();
        // Indexed by message what: 0..2 carry each part's byte count and 4 carries the file
        // length, so five slots are needed.
        final int[] seen = new int[5];
        File target = download("part.apk", seen);
        // Finished when the three parts' counts add up to the file length.
        waitFor(() -> seen[0] + seen[1] + seen[2] == expected.length);

        assertEquals(expected.length, seen[4]);
        // Block size is the length divided by three, rounded up. For example, 1000 bytes gives
        // (1000+2)/3 = 334, so the parts are 334, 334 and 1000-668 = 332.
        int block = (expected.length + 2) / 3;
        assertEquals(block, seen[0]);
        assertEquals(expected.length - 2 * block, seen[2]);
        assertArrayEquals(expected, Files.readAllBytes(target.toPath()));
        assertEquals(4, SdkServer.requestCount("/sysdk/download/part.apk")); // length + three ranges

        // a server that ignores Range sends the whole file to each part: the first writes it, once
        SdkServer.setDownloadFaults(true, false);
        final int[] parts = new int[5];
        File whole = download("whole.apk", parts);
        // With Range ignored, part 0 reports the whole length; the wait also covers all four
        // requests.
        waitFor(() -> parts[0] == expected.length && SdkServer.requestCount("/sysdk/download/whole.apk") == 4);
        // The pause and idle let any late messages from parts 1 and 2 arrive before they are
        // checked to be zero.
        Thread.sleep(200);
        idle();
        // Parts 1 and 2 wrote nothing, yet the file still equals the original, so it was written
        // once, whole.
        assertEquals(0, parts[1] + parts[2]);
        assertArrayEquals(expected, Files.readAllBytes(whole.toPath()));
    }

    /** getImage delivers the picture as a Bitmap (GET_NETWORK_IMAGE_SUCCESS). */
    @Test
    public void getImageDeliversBitmap() {
        final List<Message> got = new ArrayList<>();
        HttpUtils.getImage(null, SdkServer.IMAGE_URL + "icon.png", new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Message.obtain copies the message, because the looper recycles the original once
                // handleMessage returns.
                got.add(Message.obtain(msg));
            }
        });
        waitFor(() -> !got.isEmpty());
        assertEquals(ApiReturnCode.GET_NETWORK_IMAGE_SUCCESS, got.get(0).what);
        // The server's icon.png is expected to be 48 pixels wide.
        assertEquals(48, ((Bitmap) got.get(0).obj).getWidth());
    }

    /** uploadImageFile posts the file as multipart and the server stores the same bytes. */
    @Test
    public void uploadImageFileSendsTheBytes() throws Exception {
        byte[] bytes = new byte[5000];
        for (int i = 0; i < bytes.length; i++) {
            // A varying byte pattern rather than zeros, so bytes that end up misplaced in the
            // multipart body would change what is stored; for example, i = 13 gives 91 + 1 = 92.
            bytes[i] = (byte) (i * 7 + i / 13);
        }
        File file = new File(app.getCacheDir(), "avatar.png");
        Files.write(file.toPath(), bytes);
        HttpUtils.uploadImageFile(file, SdkServer.UPLOAD_URL, new Handler(Looper.getMainLooper()));
        // Done once the server has stored an upload under the file's name.
        waitFor(() -> SdkServer.upload("avatar.png") != null);
        assertArrayEquals(bytes, SdkServer.upload("avatar.png"));
    }

    /** The splash activity shows its layout. */
    @Test
    public void splashShowsLayout() {
        SplashDialog splash = Robolectric.buildActivity(SplashDialog.class).setup().get();
        View root = splash.findViewById(android.R.id.content);
        List<View> found = new ArrayList<>();
        // FIND_VIEWS_WITH_TEXT matches text containing the string, ignoring case; exactly one view
        // must carry it.
        root.findViewsWithText((ArrayList<View>) found, "MitaTec", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, found.size());
    }

    /** UserAgreement shows the user agreement (type 0) or the privacy policy (type 1); close finishes. */
    @Test
    public void agreementPagesShowTheirDocument() {
        // Row index equals the type extra: the expected title, then the string resource name of
        // the expected content.
        String[][] docs = {{"用户协议", "st_user_agreement_content"}, {"隐私政策", "st_privacy_policy_content"}};
        for (int type = 0; type < 2; type++) {
            UserAgreement page = Robolectric.buildActivity(UserAgreement.class,
                    new Intent(app, UserAgreement.class).putExtra("type", type)).setup().get();
            assertEquals(docs[type][0], text(page, "st_agreement_title"));
            // The expected content is looked up by name at run time, so the page must show that
            // string resource exactly.
            int content = app.getResources().getIdentifier(docs[type][1], "string", app.getPackageName());
            assertEquals(app.getString(content), text(page, "st_agreement_content"));
            v(page, "st_agreement_close").performClick();
            assertTrue(page.isFinishing());
        }
    }

    // ---- helpers ----

    /** Downloads the update file under the name into the cache dir; seen[what] keeps each message's arg1. */
    private File download(String name, int[] seen) {
        File target = new File(app.getCacheDir(), name);
        HttpUtils.downloadFile(target, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Each message overwrites its slot, so a slot holds the last arg1 sent with that
                // what.
                seen[msg.what] = msg.arg1;
            }
        }, SdkServer.DOWNLOAD_URL + name);
        return target;
    }

    /** FileProvider caches its roots per JVM, but each Robolectric test has its own external files dir. */
    @Before
    public void setUpDevice() throws Exception {
        // sCache is FileProvider's private static map; clearing it forces roots to be rebuilt for
        // this test's external files dir.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        // Registered before each test, because Robolectric gives each test a fresh package
        // manager.
        installer();
    }

    /** The game starts with a newer version on the server; returns the update page it opens. */
    private UpdateActivity openUpdate(int force) {
        // One above the app's own version code always counts as newer; force goes to the server as
        // the forced-update flag.
        SdkServer.setLatestVersion(Integer.parseInt(CommonUtils.getVersionCode(app)) + 1, force);
        launchGame(null, false);
        // The game's first started activity must be the update page; its intent then builds a real
        // UpdateActivity.
        Intent intent = waitForStart(game);
        assertEquals(UpdateActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(UpdateActivity.class, intent).setup().get();
    }

    private File apk() {
        // First external files dir, created here so tests can write a package before any page has
        // used it.
        File dir = ContextCompat.getExternalFilesDirs(app, null)[0];
        dir.mkdirs();
        return new File(dir, CommonUtils.getVersionCode(app));
    }

    /** The install request: ACTION_VIEW of the APK through the SDK's FileProvider, readable by the installer. */
    private void assertInstall(Intent install) {
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(APK, install.getType());
        // The install URI must go through the SDK's FileProvider authority under its ext_files
        // root, ending with the version-code file name.
        assertEquals("content://com.mitatec.sdk.fileProvider/ext_files/" + CommonUtils.getVersionCode(app),
                install.getData().toString());
        // The installer needs read access to the content URI, so the grant flag must be set.
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    private Intent waitForStart(Activity activity) {
        // peek leaves the intent queued; get then takes it, so the next call sees only later
        // starts.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The package installer a device has: it handles ACTION_VIEW of an APK. */
    private void installer() {
        ComponentName installer = new ComponentName("com.android.packageinstaller", "InstallStart");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(installer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // A content-scheme filter with the APK type lets an ACTION_VIEW intent for a FileProvider
        // URI resolve to this installer.
        filter.addDataScheme("content");
        try {
            filter.addDataType(APK);
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new AssertionError(e);
        }
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(installer, filter);
    }

    private static void back(Activity activity) {
        // Activity handles back on the key-up that follows a tracked key-down, so both events are
        // needed.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    private static <T extends View> T v(Activity activity, String id) {
        return activity.findViewById(ResourceUtils.getId(activity, id));
    }

    private static String text(Activity activity, String id) {
        return ((TextView) v(activity, id)).getText().toString();
    }
}
