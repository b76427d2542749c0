package io.github.beltatec.maulwurf;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import io.github.beltatec.maulwurf.stubs.DownloadServer;

/**
 * The start command (README): runs the app under Robolectric with the download stand-in and
 * keeps serving for -Dminuten=N minutes (default 30). Not matched by the normal test run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "television")
public class Start {

    @Test
    public void serve() throws Exception {
        System.out.println("Download-Stand-in: " + DownloadServer.start());
        Robolectric.buildActivity(MainActivity.class).setup();
        final int port = App.server.port();
        System.out.println("Fernseher: http://127.0.0.1:" + port + "/tv.html#k=" + App.key);
        System.out.println("Handys:    http://127.0.0.1:" + port + "/ (im LAN: /api/adressen)");
        final long end = System.currentTimeMillis() + Long.getLong("minuten", 30) * 60_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
    }
}
