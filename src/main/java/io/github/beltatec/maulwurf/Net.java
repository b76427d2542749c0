package io.github.beltatec.maulwurf;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * HTTP-Zugriffe auf den Download-Server.
 */
final class Net {

    /** The system property maulwurf.cdn points tests and the start at the download stand-in. */
    static final String CDN = System.getProperty("maulwurf.cdn", "https://cdn.example/");

    /** Kennung der App bei Anfragen. */
    static final String USER_AGENT = "Maulwurf/1.0 (Android)";

    private Net() {
    }

    /** Öffnet eine Verbindung und verlangt den Status 200. */
    static HttpURLConnection open(final String url) throws IOException {
        final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // 10 s to connect, 30 s for each read.
        connection.setConnectTimeout(10_000);
        connection.setReadTimeout(30_000);
        connection.setInstanceFollowRedirects(true);
        connection.setRequestProperty("User-Agent", USER_AGENT);
        final int status = connection.getResponseCode();
        // Every status other than 200 fails, including 304 and 206, and the connection is closed
        // before throwing.
        if (status != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new IOException("Der Server antwortet mit " + status);
        }
        return connection;
    }

    /** Lädt eine Datei als UTF-8-Text. */
    static String text(final String url) throws IOException {
        final HttpURLConnection connection = open(url);
        try (InputStream in = connection.getInputStream()) {
            // Reads to the end of the stream with no size limit.
            return Storage.readAll(in);
        } finally {
            connection.disconnect();
        }
    }
}
