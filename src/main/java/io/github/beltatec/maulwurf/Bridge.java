/*
 * Gives the page in the WebView a small set of calls into the app: game saves kept as JSON files
 * under spiel/ in App.storage, a JSON snapshot of version and word status, and triggers for the
 * update check, install and quit. Bridge calls do not run on the UI thread, so the calls that
 * touch the activity post to it with runOnUiThread.
 */
package io.github.beltatec.maulwurf;

import android.webkit.JavascriptInterface;

import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Was die Browser-Oberfläche von der App darf: Spielstände im App-Speicher,
 * Versionsinfo und Updates.
 */
public final class Bridge {

    /**
     * Only lowercase letters, digits and hyphens, 1 to 32 of them, so a key never holds a slash or
     * dot and "spiel/" + key + ".json" stays inside the spiel folder.
     */
    private static final Pattern KEY = Pattern.compile("[a-z0-9-]{1,32}");

    private final MainActivity activity;

    Bridge(final MainActivity activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public String load(final String key) {
        // An invalid key, a missing file and a read error all give "", so the page cannot tell
        // them apart.
        if (!KEY.matcher(key).matches()) return "";
        final String content = App.storage.read("spiel/" + key + ".json");
        return content != null ? content : "";
    }

    @JavascriptInterface
    public void save(final String key, final String json) {
        if (!KEY.matcher(key).matches()) return;
        // Null or text over 200,000 characters is dropped without any signal, and writeQuietly
        // also swallows write errors.
        if (json == null || json.length() > 200_000) return;
        App.storage.writeQuietly("spiel/" + key + ".json", json);
    }

    @JavascriptInterface
    public boolean isTv() {
        return App.tv;
    }

    /** Was die Oberfläche über den eigenen Versionsstand wissen darf. */
    @JavascriptInterface
    public String appInfo() {
        final int installed = Updater.installedVersion(activity);
        final JSONObject info = new JSONObject();
        try {
            info.put("version", Updater.label(installed));
            // Nur eine neuere Version wird angeboten.
            info.put("update", Updater.latest > installed ? Updater.label(Updater.latest) : "");
            info.put("busy", Updater.busy);
            info.put("message", Updater.message);
            info.put("words", App.wordsVersion);
            info.put("wordsStatus", WordUpdater.status);
        } catch (final JSONException ignored) {
        }
        return info.toString();
    }

    /** Sofortige Prüfung ohne die stündliche Drosselung. */
    @JavascriptInterface
    public void checkUpdate() {
        App.checkSoon(true);
    }

    @JavascriptInterface
    public void installUpdate() {
        activity.runOnUiThread(activity::install);
    }

    @JavascriptInterface
    public void quit() {
        activity.runOnUiThread(activity::finishAffinity);
    }
}
