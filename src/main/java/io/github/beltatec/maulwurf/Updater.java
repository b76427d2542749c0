/*
 * Works against the app folder of the download server: latestVersion reads the newest version
 * number from version.txt, download saves the APK into the cache, and installIntent hands that
 * file to the system installer through a FileProvider. The volatile fields are shared between
 * threads: App.checkSoon sets latest in the background, MainActivity.install drives busy, message
 * and percent, and Bridge.appInfo reads them for the page.
 */
package io.github.beltatec.maulwurf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Prüft die neueste Version, lädt die APK herunter und übergibt sie dem
 * Paketinstaller.
 */
final class Updater {

    private static final String BASE = Net.CDN + "app/";

    static volatile boolean busy;
    /**
     * 0 until the first successful check, -1 if version.txt held no number; Bridge offers an
     * update only while this is above the installed version.
     */
    static volatile int latest;
    static volatile String message = "";
    /**
     * -1 while no download runs or its total size is unknown.
     */
    static volatile int percent = -1;

    private Updater() {
    }

    /**
     * Surrounding whitespace is ignored, so "42\n" gives 42; anything else, null included, gives
     * -1.
     */
    static int parseVersion(final String text) {
        try {
            return Integer.parseInt(text.trim());
        } catch (final RuntimeException e) {
            return -1;
        }
    }

    static int latestVersion() throws IOException {
        final HttpURLConnection connection = open(BASE + "version.txt");
        try (InputStream in = connection.getInputStream()) {
            // Höchstens etwa 1 KB lesen.
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            // With full 256-byte reads, four reads fill 1024 bytes; the next read still happens,
            // but the size check then ends the loop and drops those bytes.
            final byte[] buffer = new byte[256];
            int n;
            while ((n = in.read(buffer)) > 0 && out.size() < 1024) out.write(buffer, 0, n);
            return parseVersion(new String(out.toByteArray(), StandardCharsets.UTF_8));
        } finally {
            connection.disconnect();
        }
    }

    static int installedVersion(final Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (final PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /** Anzeige als "1." und Versionsnummer. */
    static String label(final int version) {
        // For example 7 becomes "1.7".
        return "1." + version;
    }

    interface Progress {

        /** -1, wenn die Gesamtgröße unbekannt ist. */
        void percent(int percent);
    }

    /** Lädt die APK in den Cache und meldet den Fortschritt. */
    static File download(final Context context, final Progress progress) throws IOException {
        final File dir = new File(context.getCacheDir(), "updates");
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("Kein Platz f\u00fcr das Update");
        final File target = new File(dir, "Maulwurf.apk");

        final HttpURLConnection connection = open(BASE + "Maulwurf.apk");
        try (InputStream in = connection.getInputStream();
             OutputStream out = new FileOutputStream(target)) {
            // -1 when the server sends no length; every report is then -1, sent once.
            final long total = connection.getContentLengthLong();
            final byte[] buffer = new byte[65_536];
            long done = 0;
            int lastPercent = -1;
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
                done += n;
                // Long arithmetic avoids overflow: total 200,000 and done 65,536 give 6,553,600 /
                // 200,000 = 32. The callback fires only when the whole percent changes, so at most
                // 101 times.
                final int percent = total > 0 ? (int) (100 * done / total) : -1;
                if (percent != lastPercent) {
                    lastPercent = percent;
                    progress.percent(percent);
                }
            }
        } finally {
            connection.disconnect();
        }
        return target;
    }

    /** Ab Android 8 braucht die App dafür eine eigene Erlaubnis. */
    static boolean mayInstall(final Context context) {
        // Below Android 8 there is no separate permission, so this is always true there.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                || context.getPackageManager().canRequestPackageInstalls();
    }

    static Intent permissionIntent(final Context context) {
        return new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:" + context.getPackageName()));
    }

    /** Übergibt die APK per FileProvider an den Paketinstaller. */
    static Intent installIntent(final Context context, final File apk) {
        // The authority is the package name plus ".updates"; getUriForFile throws if no
        // FileProvider with that authority covers the file.
        final Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".updates", apk);
        return new Intent(Intent.ACTION_INSTALL_PACKAGE)
                .setData(uri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    /** Öffnet eine Verbindung und verlangt den Status 200. */
    private static HttpURLConnection open(final String url) throws IOException {
        final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(10_000);
        connection.setReadTimeout(30_000);
        connection.setInstanceFollowRedirects(true);
        connection.setRequestProperty("User-Agent", Net.USER_AGENT);
        // Any status other than 200 disconnects and throws, so callers only get connected
        // responses and disconnect them in their own finally blocks.
        final int status = connection.getResponseCode();
        if (status != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new IOException("Der Server antwortet mit " + status);
        }
        return connection;
    }

}
