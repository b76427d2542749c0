package io.github.beltatec.maulwurf;

import android.app.Application;
import android.content.res.Configuration;
import android.text.format.DateUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Startet den lokalen Server und hält den gemeinsamen Zustand der App.
 */
public final class App extends Application {

    /** Gemeinsames Postfach aller verbundenen Geräte. */
    static final Room room = new Room();
    /** Einmal beim Start erzeugt. */
    static final String key = room.newToken();

    /**
     * One thread for everything queued here, so an update check and an APK download never run at
     * the same time.
     */
    static final ExecutorService background = Executors.newSingleThreadExecutor();

    static WebServer server;
    static Storage storage;

    /** Fernseh- oder Telefonmodus. */
    static boolean tv;

    /** Welchen Wörterstand die App gerade im Gepäck hat. */
    static volatile int wordsVersion;

    /**
     * Set under the class lock in checkSoon but cleared on the background thread, so it needs
     * volatile.
     */
    private static volatile boolean checking;
    /** Zeitpunkt der letzten Prüfung. */
    private static long lastCheck;

    @Override
    public void onCreate() {
        super.onCreate();
        storage = new Storage(new File(getFilesDir(), "daten"));

        tv = (getResources().getConfiguration().uiMode & Configuration.UI_MODE_TYPE_MASK)
                == Configuration.UI_MODE_TYPE_TELEVISION;

        // The stored word version is read before the server starts, so the first "worte/" request
        // already sees it.
        wordsVersion = WordUpdater.stored(storage);

        server = new WebServer(this::open,
                tv ? "/phone.html" : "/pass.html", room, key);
        server.start(tv);
    }

    private InputStream open(String path) throws IOException {
        if (path.startsWith("worte/")) {
            final File file = storage.file(path);
            // Canonical paths resolve ".." and links, so "worte/../x" ends outside the folder and
            // gets null.
            if (!inside(storage.file("worte"), file)) return null;
            // Wörter nur ausliefern, wenn ein Stand geladen ist und die Datei existiert.
            return wordsVersion > 0 && file.isFile() ? new FileInputStream(file) : null;
        }
        try {
            return getAssets().open(path);
        } catch (final FileNotFoundException gone) {
            // Only a missing asset becomes null; other I/O errors propagate.
            return null;
        }
    }

    /** Ob die Datei innerhalb des Ordners base liegt. */
    private static boolean inside(final File base, final File file) throws IOException {
        // The trailing separator stops a sibling such as "worte2" from passing the prefix test.
        final String root = base.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(root);
    }

    /**
     * Prüft im Hintergrund, ob es Neues gibt. Ohne force höchstens einmal pro
     * Stunde, solange schon Wörter vorhanden sind.
     */
    static synchronized void checkSoon(final boolean force) {
        final long now = System.currentTimeMillis();
        // While wordsVersion is 0, every call checks.
        if (!force && wordsVersion > 0 && now - lastCheck < DateUtils.HOUR_IN_MILLIS) return;
        if (checking) return;
        checking = true;
        // Stamped when the check starts, so a failed check also waits the full hour.
        lastCheck = now;
        background.execute(() -> {
            try {
                Updater.latest = Updater.latestVersion();
            } catch (final Exception ignored) {
                // Ohne Netz bleibt die zuletzt bekannte Version.
            }
            try {
                // Runs even when the version lookup failed. The finally clears checking, so an
                // exception here cannot block later checks.
                wordsVersion = WordUpdater.check(storage, wordsVersion);
            } finally {
                checking = false;
            }
        });
    }
}
