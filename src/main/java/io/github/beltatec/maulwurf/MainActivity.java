package io.github.beltatec.maulwurf;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;

/**
 * Zeigt die lokale Oberfläche in einem WebView und leitet die Fernbedienung
 * an sie weiter.
 */
public final class MainActivity extends Activity {

    private WebView web;
    /**
     * Used only for delayed reloads; onDestroy clears its queue so no reload reaches a destroyed
     * WebView.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(final Bundle saved) {
        super.onCreate(saved);

        // Auf dem Fernseher nur quer, auf dem Telefon aufrecht.
        setRequestedOrientation(App.tv
                ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Der Bildschirm bleibt an.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        web = new WebView(this);
        web.setBackgroundColor(Color.parseColor("#F4EBDD"));
        web.setFocusable(true);
        web.setFocusableInTouchMode(true);
        web.setOverScrollMode(View.OVER_SCROLL_NEVER);

        final WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // Schriftgrößen-Regler des Systems darf uns nicht verstellen.
        settings.setTextZoom(100);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        web.addJavascriptInterface(new Bridge(this), "Maulwurf");

        web.setWebChromeClient(new WebChromeClient());
        // A failed main-frame load, for example while the local server is not answering yet, is
        // retried after 800 ms, again after every further failure; failed subresources are
        // ignored.
        web.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(final WebView view, final WebResourceRequest req,
                                        final WebResourceError err) {
                // Hauptseite nach kurzer Pause neu laden.
                if (req.isForMainFrame()) handler.postDelayed(MainActivity.this::load, 800);
            }
        });

        setContentView(web);
        load();
        web.requestFocus();
    }

    private void load() {
        final String origin = "http://127.0.0.1:" + App.server.port();
        // Der Schlüssel steht im Fragment der Adresse.
        web.loadUrl(App.tv
                ? origin + "/tv.html#k=" + App.key
                : origin + "/pass.html");
    }

    @Override
    protected void onResume() {
        super.onResume();
        web.onResume();
        web.requestFocus();
        App.checkSoon(false);
    }

    @Override
    protected void onPause() {
        web.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        web.destroy();
        super.onDestroy();
    }

    @Override
    public boolean dispatchKeyEvent(final KeyEvent event) {
        final int code = event.getKeyCode();

        // Pfeile und OK gehen im Fernsehmodus direkt an die Oberfläche.
        final String navigate = code == KeyEvent.KEYCODE_DPAD_UP ? "up"
                : code == KeyEvent.KEYCODE_DPAD_DOWN ? "down"
                : code == KeyEvent.KEYCODE_DPAD_LEFT ? "left"
                : code == KeyEvent.KEYCODE_DPAD_RIGHT ? "right"
                : code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_ENTER
                || code == KeyEvent.KEYCODE_NUMPAD_ENTER || code == KeyEvent.KEYCODE_BUTTON_A
                ? "ok" : null;
        // In phone mode these keys fall through to the default handling at the end.
        if (navigate != null && App.tv) {
            // Only the down event reaches the page, but down and up are both consumed so the
            // WebView's own key handling never sees them. navigate is one of five fixed words, so
            // the script is always one of five constant strings.
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                web.evaluateJavascript("window.tvKey && tvKey('" + navigate + "')", null);
            }
            return true;
        }

        // Zurück fragt zuerst die Oberfläche; nur wenn sie nicht "true"
        // liefert, wird die Activity beendet.
        if (code == KeyEvent.KEYCODE_BACK || code == KeyEvent.KEYCODE_ESCAPE) {
            // Only the first down event asks the page; repeats and the up event are swallowed. The
            // callback gets the result as JSON: a boolean true from onBack gives "true" and keeps
            // the activity, while a missing onBack, false, or the string "true" (arriving as
            // "\"true\"") calls finish().
            if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                web.evaluateJavascript(
                        "window.onBack ? onBack() : false",
                        result -> {
                            if (!"true".equals(result)) finish();
                        });
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /** Lädt die neue Version herunter und übergibt sie dem Paketinstaller. */
    void install() {
        // Does nothing while a download runs or unless the last check found a strictly newer
        // version.
        if (Updater.busy) return;
        if (Updater.latest <= Updater.installedVersion(this)) return;

        // Without install permission the user is sent to this app's settings page and must press
        // update again afterwards; nothing is downloaded yet.
        if (!Updater.mayInstall(this)) {
            Updater.message = "Maulwurf darf noch keine Apps installieren. Bitte in den "
                    + "Android-Einstellungen \u201eApps aus unbekannten Quellen installieren\u201c "
                    + "f\u00fcr Maulwurf erlauben, dann nochmal auf Update dr\u00fccken.";
            try {
                startActivity(Updater.permissionIntent(this));
            } catch (final ActivityNotFoundException ignored) {
                // Ohne Einstellungsseite bleibt nur die Meldung.
            }
            return;
        }

        Updater.busy = true;
        Updater.percent = -1;
        Updater.message = "Update wird geladen \u2026";
        // App.background is one thread shared with the checks from App.checkSoon, so the download
        // waits behind a running check. The callback writes the volatile Updater fields from that
        // thread for appInfo to read.
        App.background.execute(() -> {
            try {
                final File apk = Updater.download(MainActivity.this, percent -> {
                    Updater.percent = percent;
                    Updater.message = percent < 0
                            ? "Update wird geladen \u2026"
                            : "Update wird geladen \u2026 " + percent + " %";
                });
                Updater.message = "Update wird installiert \u2026";
                runOnUiThread(() -> {
                    try {
                        startActivity(Updater.installIntent(MainActivity.this, apk));
                    } catch (final ActivityNotFoundException e) {
                        Updater.message = "Dieses Ger\u00e4t kann keine Apps installieren";
                    }
                });
            } catch (final Exception e) {
                Updater.message = "Update fehlgeschlagen: " + e.getMessage();
            } finally {
                Updater.busy = false;
                Updater.percent = -1;
            }
        });
    }
}
