/*
 * Robolectric tests that build MainActivity under the television qualifier, with one test on port,
 * and drive it through its WebView. They cover the loaded URL, the orientation, the keep-screen-on
 * flag, key forwarding to page script, and the Maulwurf interface for saves, quit, app info and
 * update install. start launches the download server and captures the WebView and the Bridge
 * registered on it. Tests that trigger background work call settle before asserting.
 */
package io.github.beltatec.maulwurf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;

import java.io.File;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import io.github.beltatec.maulwurf.stubs.DownloadServer;

/** Jobs 1, 6, 7, 9, 10 and 11: the activity, its WebView and window.Maulwurf. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "television")
public class MainActivityTest {

    private MainActivity activity;
    private WebView web;
    private Bridge bridge;

    @Before
    public void start() throws Exception {
        DownloadServer.start();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The WebView is taken as the first child of the content view, so the test expects the
        // activity to add it there.
        web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // The shadow returns the object registered under the script name Maulwurf. The tests call
        // its methods directly instead of from page script.
        bridge = (Bridge) shadowOf(web).getJavascriptInterface("Maulwurf");
    }

    /** The check that onResume queued ends with its test, not in the next one's App. */
    @After
    public void stop() throws Exception {
        settle();
    }

    /** Waits for what App.background has queued, then runs what it posted to the main thread. */
    static void settle() throws Exception {
        // The order matters: background tasks post results to the main thread, so idling the
        // looper before the executor has reached the empty task would miss them.
        App.background.submit(() -> { }).get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void loadsTheTvPageOfTheRunningServer() {
        // Under the television qualifier the page is tv.html, with App.key in the URL fragment.
        assertEquals("http://127.0.0.1:" + App.server.port() + "/tv.html#k=" + App.key,
                shadowOf(web).getLastLoadedUrl());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        assertTrue((activity.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }

    /** On an ordinary phone the app runs the pass-round page, upright and on loopback. */
    @Test
    @Config(qualifiers = "port")
    public void onAPhoneLoadsThePassPage() throws Exception {
        assertEquals("http://127.0.0.1:" + App.server.port() + "/pass.html",
                shadowOf(web).getLastLoadedUrl());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        // The phone configuration also changes the redirect for /. http reports it as the status
        // plus the Location header.
        assertEquals("302\n/pass.html", WebServerTest.http("GET", "/", null));
    }

    @Test
    public void remoteKeysReachThePage() {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        // Keys become JavaScript calls guarded by window.tvKey, so a page without that function
        // ignores them.
        assertEquals("window.tvKey && tvKey('left')", shadowOf(web).getLastEvaluatedJavascript());
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("window.onBack ? onBack() : false", shadowOf(web).getLastEvaluatedJavascript());
        // The page answers true inside a round: the app stays; false in the lobby: it closes.
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertTrue(!activity.isFinishing());
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void savesComeBackUnderTheirKeyOnly() {
        bridge.save("spiel", "{\"spieler\":{}}");
        assertEquals("{\"spieler\":{}}", bridge.load("spiel"));
        // A key containing ../ loads back as an empty string, the same as a key that was never
        // saved.
        bridge.save("../x", "{}");
        assertEquals("", bridge.load("../x"));
    }

    @Test
    public void quitFinishesTheActivity() {
        bridge.quit();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void appInfoOffersTheNewerVersionAndTheWords() throws Exception {
        // checkUpdate queues work on App.background, hence settle before reading appInfo. The test
        // expects version 1.1 installed, 1.2 offered and word stand 1 from the download server's
        // files.
        bridge.checkUpdate();
        settle();
        final JSONObject info = new JSONObject(bridge.appInfo());
        assertEquals("1.1", info.getString("version"));
        assertEquals("1.2", info.getString("update"));
        assertEquals(1, info.getInt("words"));
    }

    @Test
    public void installDownloadsTheApkAndStartsTheInstaller() throws Exception {
        bridge.checkUpdate();
        settle();
        // Granting install permission makes installUpdate start the installer instead of the
        // settings screen checked in the next test.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        bridge.installUpdate();
        settle();
        final Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, intent.getAction());
        // The APK is shared through the updates authority under updates/, matching the file
        // written to the cache's updates folder.
        assertEquals("content://io.github.beltatec.maulwurf.updates/updates/Maulwurf.apk",
                intent.getDataString());
        assertTrue(new File(activity.getCacheDir(), "updates/Maulwurf.apk").length() > 0);
    }

    @Test
    public void installWithoutPermissionOpensTheSettings() throws Exception {
        bridge.checkUpdate();
        settle();
        // No settle follows, so the settings intent is expected to be started by the time
        // installUpdate returns.
        bridge.installUpdate();
        final Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, intent.getAction());
        assertEquals("package:io.github.beltatec.maulwurf", intent.getDataString());
        assertTrue(Updater.message.contains("unbekannten Quellen"));
    }
}
