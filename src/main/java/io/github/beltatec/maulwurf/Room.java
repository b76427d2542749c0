package io.github.beltatec.maulwurf;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Gemeinsames Postfach: Geräte senden Nachrichten unter ihrem Token, der Host
 * holt sie ab und veröffentlicht einen öffentlichen Zustand sowie eine Sicht
 * je Token.
 */
public final class Room {

    /** Höchstlänge einer Nachricht in Zeichen. */
    static final int MAX_EVENT = 2_000;

    /**
     * When full, the oldest message is dropped for each new one.
     */
    static final int MAX_INBOX = 500;

    /**
     * At most this many views are kept per publish.
     */
    static final int MAX_PLAYERS_TOKENS = 64;

    private final SecureRandom random = new SecureRandom();

    private final List<JSONObject> inbox = new ArrayList<>();

    private final Map<String, String> views = new HashMap<>();

    /**
     * Starts at 1, so take(0, …) returns everything, and lastSeq() of 0 means nothing has been
     * sent.
     */
    private long nextSeq = 1;

    /** Öffentlicher Zustand als JSON-Text. */
    private String pub = "null";

    /** Zufälliges Token aus 20 Zeichen ohne leicht verwechselbare Zeichen. */
    String newToken() {
        final StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 20; i++) {
            // The alphabet has exactly 32 characters, so nextInt(32) reaches each one evenly:
            // 32^20 = 2^100 possible tokens.
            sb.append("abcdefghijkmnpqrstuvwxyz23456789".charAt(random.nextInt(32)));
        }
        return sb.toString();
    }

    /** Prüft die Form eines Tokens. */
    static boolean validToken(final String token) {
        // Checks form only. Any 20 lowercase letters or digits pass, even if newToken never issued
        // them.
        return token != null && token.matches("[a-z0-9]{20}");
    }

    /**
     * Legt eine Nachricht ins Postfach. Ohne gültiges Token ist nur "join"
     * erlaubt und bekommt ein neues Token. Liefert das Token des Absenders
     * oder null.
     */
    public synchronized String send(final String token, final String body) {
        if (body == null || body.length() > MAX_EVENT) return null;
        final JSONObject msg;
        try {
            msg = new JSONObject(body);
        } catch (final JSONException e) {
            return null;
        }
        final String type = msg.optString("type", "");
        // A missing type becomes "" and is refused. Types must be 2 to 12 lowercase letters.
        if (!type.matches("[a-z]{2,12}")) return null;

        String from = token;
        if (!validToken(from)) {
            if (!type.equals("join")) return null;
            from = newToken();
        }

        // Removing before adding keeps the inbox at no more than MAX_INBOX entries.
        if (inbox.size() >= MAX_INBOX) inbox.remove(0);
        try {
            // These fields overwrite any seq, t or at the sender put in the body.
            msg.put("seq", nextSeq++);
            msg.put("t", from);
            msg.put("at", System.currentTimeMillis());
        } catch (final JSONException ignored) {
        }
        inbox.add(msg);
        notifyAll(); // Wartende Abholer wecken.
        return from;
    }

    /**
     * Entfernt alles bis afterSeq und wartet höchstens waitMs, bis neue
     * Nachrichten da sind.
     */
    public synchronized JSONArray take(final long afterSeq, final long waitMs)
            throws InterruptedException {
        // Removal is shared: acknowledged messages are gone for every caller, not just this one.
        inbox.removeIf(m -> m.optLong("seq") <= afterSeq);

        final long deadline = System.currentTimeMillis() + waitMs;
        while (inbox.isEmpty()) {
            final long left = deadline - System.currentTimeMillis();
            // The check comes before wait, because wait(0) would block with no time limit. A zero
            // or negative waitMs returns at once.
            if (left <= 0) break;
            // wait can return early or spuriously, so the loop recomputes the time left.
            wait(left);
        }
        final JSONArray out = new JSONArray();
        for (final JSONObject msg : inbox) out.put(msg);
        return out;
    }

    /** Die zuletzt vergebene Nummer. */
    public synchronized long lastSeq() {
        return nextSeq - 1;
    }

    /**
     * Übernimmt den vom Host veröffentlichten Zustand und die Sichten je Token.
     */
    public synchronized boolean publish(final String body) {
        try {
            final JSONObject in = new JSONObject(body);
            // A missing "pub" is stored as the text "null".
            final Object pubNew = in.opt("pub");
            final JSONObject viewsObj = in.optJSONObject("views");
            final Map<String, String> viewsNew = new HashMap<>();
            if (viewsObj != null) {
                final Iterator<String> keys = viewsObj.keys();
                // Keys that are not valid tokens are skipped without counting toward the limit.
                while (keys.hasNext() && viewsNew.size() < MAX_PLAYERS_TOKENS) {
                    final String tok = keys.next();
                    if (!validToken(tok)) continue;
                    final Object view = viewsObj.get(tok);
                    // A string keeps its quotes, so state() splices valid JSON.
                    viewsNew.put(tok, view instanceof String ? JSONObject.quote((String) view)
                            : String.valueOf(view));
                }
            }
            // Replaced only after the whole body has parsed, so a JSON error leaves the previous
            // state in place.
            pub = pubNew == null ? "null" : pubNew instanceof String
                    ? JSONObject.quote((String) pubNew) : pubNew.toString();
            views.clear();
            views.putAll(viewsNew);
            // Rises on every successful publish, even if nothing changed, and wakes every waiting
            // state call.
            version++;
            notifyAll(); // Wartende Abfragen wecken.
            return true;
        } catch (final JSONException e) {
            return false;
        }
    }

    /**
     * Starts at 0. A caller passing a knownVersion below the current value gets an answer at once.
     */
    private long version;

    /**
     * Wartet höchstens waitMs auf eine neuere Version und liefert den
     * öffentlichen Zustand samt der Sicht zum eigenen Token.
     */
    public synchronized String state(final String token, final long knownVersion, final long waitMs)
            throws InterruptedException {
        final long deadline = System.currentTimeMillis() + waitMs;
        while (version <= knownVersion) {
            final long left = deadline - System.currentTimeMillis();
            if (left <= 0) break;
            wait(left);
        }
        final String mine = validToken(token) ? views.get(token) : null;
        // pub and mine are inserted as raw text, so they must already be valid JSON.
        return "{\"v\":" + version + ",\"pub\":" + pub + ",\"mine\":"
                + (mine == null ? "null" : mine) + "}";
    }

    public synchronized long version() {
        return version;
    }
}
