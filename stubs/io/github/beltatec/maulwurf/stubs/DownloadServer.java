/*
 * Stand-in for the download server: serves the folder stubs/cdn/ (or the folder in the system
 * property maulwurf.cdn.dir) over HTTP on loopback, and points Net.CDN at itself through the
 * system property maulwurf.cdn. Used by the tests and the start command only.
 */
package io.github.beltatec.maulwurf.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public final class DownloadServer {

    private DownloadServer() {
    }

    /** Starts once per JVM, before Net is first used; returns the base address. */
    public static synchronized String start() throws IOException {
        final String running = System.getProperty("maulwurf.cdn");
        if (running != null) return running;
        final HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            final File root = new File(System.getProperty("maulwurf.cdn.dir", "stubs/cdn"));
            final File file = new File(root, exchange.getRequestURI().getPath());
            final boolean found = file.isFile() && file.getCanonicalPath()
                    .startsWith(root.getCanonicalPath() + File.separator);
            final byte[] body = found ? Files.readAllBytes(file.toPath()) : new byte[0];
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        final String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        System.setProperty("maulwurf.cdn", base);
        return base;
    }
}
