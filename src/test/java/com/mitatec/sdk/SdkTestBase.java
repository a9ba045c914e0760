package com.mitatec.sdk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.mitatec.sdk.example.GameActivity;
import com.mitatec.sdk.service.FloatViewService;
import com.mitatec.sdk.stub.SdkServer;
import com.mitatec.sdk.utils.Constants;
import com.mitatec.sdk.utils.ResourceUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.concurrent.Callable;

/**
 * Runs the game's GameActivity against the SDK server stand-in, as the Android system would:
 * FloatViewService's real binder is registered for bindService, and the main looper is run while
 * the SDK's HTTP threads reply.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
    protected Application app;
    protected GameActivity game;

    @Before
    public void startServer() {
        SdkServer.start();
        // Reset after start so accounts, counters and faults from a previous test do not carry
        // into this one.
        SdkServer.reset();
        app = RuntimeEnvironment.getApplication();
        // bindService only connects if a binder is registered for the component, so the service's
        // own onBind result is handed over here.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, FloatViewService.class),
                Robolectric.setupService(FloatViewService.class).onBind(null));
    }

    @After
    public void destroySdk() {
        // The SDK is reached through static calls, so destroying it after each test keeps one
        // test's login and listeners out of the next.
        MitaTecSDK.destroy();
    }

    /** Opens the game as a player who agreed to the privacy guide before, with tokens stored or not. */
    protected GameActivity launchGame(String[] tokens, boolean h5Game) {
        // commit rather than apply, so the values are written before the activity reads them
        // during setup.
        app.getSharedPreferences(Constants.ST_AGREE, Context.MODE_PRIVATE).edit().putBoolean(Constants.ST_AGREE, true).commit();
        // Null tokens mean no stored login, which leads to the login dialog.
        if (tokens != null) {
            app.getSharedPreferences("stAccessToken", Context.MODE_PRIVATE).edit().putString("stAccessToken", tokens[0]).commit();
            app.getSharedPreferences("stRefreshToken", Context.MODE_PRIVATE).edit().putString("stRefreshToken", tokens[1]).commit();
        }
        game = Robolectric.buildActivity(GameActivity.class, new Intent(app, GameActivity.class).putExtra("h5Game", h5Game))
                .setup().get();
        // Runs the main-thread work posted while the activity was set up.
        idle();
        return game;
    }

    /** Logs userId in through the SDK's own login dialog and waits for the game's listener. */
    protected GameActivity loginAs(String userId, String pwd) {
        launchGame(null, false);
        Dialog login = latestDialog();
        setText(login, "st_userId_et", userId);
        setText(login, "st_pwd_et", pwd);
        click(login, "st_login");
        waitFor(() -> game.player != null);
        return game;
    }

    /** The float view's root on the host's window, or null when it is not shown. */
    protected static View floatRoot(Context host) {
        // The float view is added straight to the window manager rather than through a dialog or
        // activity, so it is found among its views.
        ShadowWindowManagerImpl wm = Shadow.extract(host.getSystemService(Context.WINDOW_SERVICE));
        for (View v : wm.getViews()) {
            if (v.findViewById(ResourceUtils.getId(host, "st_float_btn")) != null) {
                return v;
            }
        }
        return null;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, failing after thirty seconds. */
    protected static void waitFor(Callable<Boolean> condition) {
        // A wall-clock deadline, because the SDK's HTTP threads run for real and are not driven by
        // the paused looper.
        long deadline = System.currentTimeMillis() + 30000;
        try {
            while (true) {
                // Idle before each check so that replies posted to the main looper by the HTTP
                // threads are delivered first.
                idle();
                if (condition.call()) {
                    return;
                }
                if (System.currentTimeMillis() > deadline) {
                    fail("condition not met in time");
                }
                // Gives the background threads time to answer between 20 ms polls.
                Thread.sleep(20);
            }
        } catch (Exception e) {
            // fail() throws an Error, which passes this catch untouched; only exceptions from the
            // condition or from sleep are wrapped.
            throw new AssertionError(e);
        }
    }

    /** Waits until the latest shown dialog is of the given class. */
    @SuppressWarnings("unchecked")
    protected static <T extends Dialog> T waitForDialog(Class<T> type) {
        // isShowing is checked too, because the latest dialog can be of the right class but
        // already dismissed.
        waitFor(() -> type.isInstance(ShadowDialog.getLatestDialog()) && ShadowDialog.getLatestDialog().isShowing());
        return (T) ShadowDialog.getLatestDialog();
    }

    protected static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    protected static <T extends View> T view(Dialog dialog, String id) {
        return dialog.findViewById(ResourceUtils.getId(dialog.getContext(), id));
    }

    protected static void click(Dialog dialog, String id) {
        view(dialog, id).performClick();
        // Idle after the click so that work posted by its handler runs before the next assertion.
        idle();
    }

    protected static void setText(Dialog dialog, String id, String text) {
        ((TextView) view(dialog, id)).setText(text);
    }

    protected static String text(Dialog dialog, String id) {
        return ((TextView) view(dialog, id)).getText().toString();
    }
}
