package io.github.beltatec.maulwurf;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Holt neue Wortlisten vom Download-Server und legt sie erst ab, wenn sie
 * ohne Fehler geprüft sind.
 */
final class WordUpdater {

    private static final String INDEX = "worte/index.json";

    /** Was die letzte Prüfung ergeben hat, für die Anzeige. */
    static volatile String status = "";

    private WordUpdater() {
    }

    /** Stand der gespeicherten Wortliste, 0 wenn keine da ist. */
    static int stored(final Storage storage) {
        final String index = storage.read(INDEX);
        return index == null ? 0 : Math.max(0, Words.version(index));
    }

    /**
     * Lädt eine neuere Wortliste, prüft sie und speichert sie, index.json zuletzt. Liefert den
     * neuen Stand, sonst den bisherigen.
     */
    static int check(final Storage storage, final int current) {
        try {
            final String index = Net.text(Net.CDN + INDEX);
            final int version = Words.version(index);
            if (version >= 0 && version <= current) {
                status = "Wörter sind aktuell (Stand " + current + ")";
                return current;
            }
            final Map<String, String> files = new LinkedHashMap<>();
            final Words words = Words.parse(index, name -> {
                final String body = Net.text(Net.CDN + "worte/" + name);
                files.put(name, body);
                return body;
            });
            final List<String> problems = Words.problems(words);
            if (!problems.isEmpty()) {
                status = "Wortliste abgelehnt: " + String.join("; ", problems);
                return current;
            }
            for (final Map.Entry<String, String> file : files.entrySet()) {
                storage.write("worte/" + file.getKey(), file.getValue());
            }
            storage.write(INDEX, index);
            status = "Wörter geladen (Stand " + words.version + ")";
            return words.version;
        } catch (final IOException e) {
            status = "Wörter nicht geladen: " + e.getMessage();
            return current;
        }
    }
}
