/*
 * Serves static pages and a small JSON API through a hand-written HTTP/1.1 loop. start binds a
 * server socket on a free port, and an accept thread hands each connection to its own daemon
 * worker. serve parses the request line, the headers and a Content-Length body, and handle routes
 * the path to the shared Room or to Files. Every reply goes through send with Connection: close,
 * so one socket carries one request. start must run before port or any request, because socket is
 * set there.
 */
package io.github.beltatec.maulwurf;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;

/**
 * Kleiner HTTP-Server für die Seiten und das Postfach. Jede Verbindung bekommt
 * einen eigenen Thread und wird nach einer Antwort geschlossen.
 */
final class WebServer {

    /** Liefert eine Datei zum Pfad ohne führenden Schrägstrich; null, wenn sie fehlt. */
    interface Files {
        /**
         * handle calls this only for paths outside /api/ that no route matched. A null result
         * becomes 404, and handle closes the returned stream after reading it.
         */
        InputStream open(String path) throws IOException;
    }

    /** Wie lange take und state auf Neues warten. */
    static final long WAIT = 20_000;

    /** Größter angenommener Request-Body in Bytes. */
    private static final int MAX_BODY = 1 << 20;

    private final Files files;
    private final String home;
    /**
     * Shared by all worker threads. handle forwards send, state, take and publish to it.
     */
    private final Room room;
    /**
     * Compared with the k query parameter. A missing k is null and never equals it, so take and
     * publish answer 403.
     */
    private final String key;
    /**
     * Set only by start. Calling port, or addresses through it, before start fails with a
     * NullPointerException.
     */
    private ServerSocket socket;

    WebServer(final Files files, final String home, final Room room, final String key) {
        this.files = files;
        this.home = home;
        this.room = room;
        this.key = key;
    }

    /** Im LAN erreichbar, wenn lan gilt, sonst nur über Loopback. Der Port wird frei gewählt. */
    void start(final boolean lan) {
        try {
            // Port 0 asks the system for any free port, and 50 is the backlog of waiting
            // connections. A null bind address listens on all interfaces.
            socket = new ServerSocket(0, 50, lan ? null : InetAddress.getLoopbackAddress());
        } catch (final IOException e) {
            throw new UncheckedIOException(e);
        }
        final Thread accept = new Thread(() -> {
            while (!socket.isClosed()) {
                try {
                    final Socket client = socket.accept();
                    // One thread per connection lets a long-polling take or state request block
                    // for up to WAIT without holding up other clients.
                    final Thread worker = new Thread(() -> serve(client), "http");
                    worker.setDaemon(true);
                    worker.start();
                } catch (final IOException ignored) {
                    // Closed socket or a failed accept: the loop condition decides.
                }
            }
        }, "http-accept");
        accept.setDaemon(true);
        accept.start();
    }

    int port() {
        return socket.getLocalPort();
    }

    private void serve(final Socket client) {
        try (Socket s = client) {
            // A silent client is dropped well after the longest wait.
            s.setSoTimeout((int) WAIT + 10_000);
            final InputStream in = new BufferedInputStream(s.getInputStream());
            // A request line such as "GET /api/state?t=x&v=3 HTTP/1.1" splits into method, target
            // and version. A line with fewer than two parts closes the socket without a reply.
            final String[] request = line(in).split(" ");
            if (request.length < 2) return;
            int length = 0;
            // Headers are read up to the blank line, and only Content-Length is kept, matched
            // case-insensitively. A later duplicate overwrites an earlier one. A non-numeric value
            // makes parseInt throw, and the catch below turns that into a silent close.
            for (String header = line(in); !header.isEmpty(); header = line(in)) {
                final int colon = header.indexOf(':');
                if (colon > 0 && header.substring(0, colon).trim().equalsIgnoreCase("Content-Length")) {
                    length = Integer.parseInt(header.substring(colon + 1).trim());
                }
            }
            final OutputStream out = s.getOutputStream();
            // A negative length, or one above 1 << 20 = 1,048,576 bytes, gets 400 before any body
            // byte is read.
            if (length < 0 || length > MAX_BODY) {
                send(out, 400, "text/plain", new byte[0], null);
                return;
            }
            final byte[] body = new byte[length];
            // read may return fewer bytes than asked for, so the loop repeats until all length
            // bytes are in. An early end of stream drops the request unanswered.
            for (int n = 0; n < length; ) {
                final int r = in.read(body, n, length - n);
                if (r < 0) return;
                n += r;
            }
            handle(request[0], request[1], new String(body, StandardCharsets.UTF_8), out);
        } catch (final IOException | RuntimeException | InterruptedException ignored) {
            // Die Verbindung ist ohnehin zu Ende.
        }
    }

    private void handle(final String method, final String target, final String body,
                        final OutputStream out) throws IOException, InterruptedException {
        final int q = target.indexOf('?');
        // Only the path is percent-decoded here. Turning + into %2B first keeps a literal plus,
        // which URLDecoder would otherwise read as a space: /a+b.txt stays /a+b.txt, while
        // /a%20b.txt becomes /a b.txt.
        final String path = URLDecoder.decode(
                (q < 0 ? target : target.substring(0, q)).replace("+", "%2B"), "UTF-8");
        final Map<String, String> query = query(q < 0 ? "" : target.substring(q + 1));
        final boolean post = method.equals("POST");
        final boolean host = key.equals(query.get("k"));
        final String json = "application/json; charset=utf-8";

        // Routes are tried in this order. The 403 branch sits before take and publish, so neither
        // runs without the key. A non-POST publish or send falls through to the file branch, where
        // every /api/ path is 404.
        if (path.equals("/")) {
            send(out, 302, "text/plain", new byte[0], home);
        } else if (path.equals("/api/send") && post) {
            // The t parameter, possibly null, and the raw body go to Room. A null token answers
            // 400; otherwise the token is wrapped as {"t":"..."}.
            final String token = room.send(query.get("t"), body);
            if (token == null) send(out, 400, "text/plain", new byte[0], null);
            else send(out, 200, json, utf8("{\"t\":\"" + token + "\"}"), null);
        } else if (path.equals("/api/state")) {
            // state needs no key. v goes through number, so a missing or unreadable value becomes
            // 0, and Room may hold the reply for up to WAIT milliseconds.
            send(out, 200, json, utf8(room.state(query.get("t"), number(query.get("v")), WAIT)), null);
        } else if ((path.equals("/api/take") || path.equals("/api/publish")) && !host) {
            send(out, 403, "text/plain", new byte[0], null);
        } else if (path.equals("/api/take")) {
            send(out, 200, json, utf8(room.take(number(query.get("after")), WAIT).toString()), null);
        } else if (path.equals("/api/publish") && post) {
            // 204 with an empty body when Room accepts the body, 400 when it refuses it.
            send(out, room.publish(body) ? 204 : 400, "text/plain", new byte[0], null);
        } else if (path.equals("/api/adressen")) {
            send(out, 200, json, utf8("{\"urls\":" + addresses() + "}"), null);
        } else {
            // substring(1) drops the leading slash, since Files takes paths without it.
            final InputStream file = path.startsWith("/api/") ? null : files.open(path.substring(1));
            if (file == null) {
                send(out, 404, "text/plain", utf8("Nicht gefunden"), null);
                return;
            }
            try (InputStream f = file) {
                // type picks the Content-Type from the extension. The whole file is read into
                // memory before send writes it.
                send(out, 200, type(path), Storage.readBytes(f), null);
            }
        }
    }

    /** Die Adressen, unter denen Telefone im LAN diesen Server erreichen. */
    private String addresses() throws IOException {
        final JSONArray urls = new JSONArray();
        for (final NetworkInterface nic : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            for (final InetAddress address : Collections.list(nic.getInetAddresses())) {
                // Only IPv4 site-local addresses (10/8, 172.16/12, 192.168/16) are listed, each
                // with this server's port. Loopback and IPv6 are skipped, and with no such
                // interface the result is [].
                if (address instanceof Inet4Address && address.isSiteLocalAddress()) {
                    urls.put("http://" + address.getHostAddress() + ":" + port() + "/");
                }
            }
        }
        return urls.toString();
    }

    private static void send(final OutputStream out, final int status, final String type,
                             final byte[] body, final String location) throws IOException {
        // Any status other than 200, 204, 302, 403 and 404 gets the reason Bad Request.
        final String reason = status == 200 ? "OK" : status == 204 ? "No Content"
                : status == 302 ? "Found" : status == 403 ? "Forbidden"
                : status == 404 ? "Not Found" : "Bad Request";
        // Content-Length tells the client where the body ends. no-store keeps long-poll answers
        // out of caches.
        final StringBuilder head = new StringBuilder("HTTP/1.1 ").append(status).append(' ')
                .append(reason).append("\r\nContent-Type: ").append(type)
                .append("\r\nContent-Length: ").append(body.length)
                .append("\r\nCache-Control: no-store\r\nConnection: close\r\n");
        if (location != null) head.append("Location: ").append(location).append("\r\n");
        out.write(utf8(head.append("\r\n").toString()));
        out.write(body);
        out.flush();
    }

    private static String type(final String path) {
        // Takes everything after the last dot, lowercased, so /tv.HTML gives html. Without a dot,
        // lastIndexOf is -1, the whole path becomes the extension, and it falls to
        // application/octet-stream.
        final String ext = path.substring(path.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        switch (ext) {
            case "html": return "text/html; charset=utf-8";
            case "js": return "text/javascript; charset=utf-8";
            case "css": return "text/css; charset=utf-8";
            case "json": return "application/json; charset=utf-8";
            case "png": return "image/png";
            case "txt": return "text/plain; charset=utf-8";
            default: return "application/octet-stream";
        }
    }

    /** Eine Zeile bis CRLF, als ISO-8859-1 gelesen. */
    private static String line(final InputStream in) throws IOException {
        final ByteArrayOutputStream line = new ByteArrayOutputStream();
        // Reads byte by byte up to LF and drops CR bytes wherever they appear. Bytes past 8,192
        // are still consumed but not kept, so an overlong line is cut short. End of stream before
        // LF throws, which serve treats as the end of the connection.
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c < 0) throw new IOException("Verbindung abgebrochen");
            if (c != '\r' && line.size() < 8_192) line.write(c);
        }
        return line.toString("ISO-8859-1");
    }

    private static Map<String, String> query(final String query) throws IOException {
        final Map<String, String> result = new HashMap<>();
        // Pairs without = or with an empty name (eq == 0) are skipped, and a repeated name keeps
        // its last value. An empty query splits into one empty pair and so yields an empty map.
        for (final String pair : query.split("&")) {
            final int eq = pair.indexOf('=');
            if (eq > 0) {
                result.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return result;
    }

    /** Eine Zahl aus der Anfrage; 0, wenn sie fehlt oder nicht lesbar ist. */
    private static long number(final String text) {
        try {
            // Long.parseLong(null) also throws NumberFormatException, so a missing parameter gives
            // 0 as well.
            return Long.parseLong(text);
        } catch (final NumberFormatException e) {
            return 0;
        }
    }

    private static byte[] utf8(final String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }
}
