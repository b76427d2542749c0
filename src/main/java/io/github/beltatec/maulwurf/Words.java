/*
 * Loads a word list from an index JSON plus one JSON file per category, and checks it for
 * consistency. parse reads the index's version, pack ids and category entries, fetches each
 * category file through the caller's Files reader and builds immutable Word and Category objects.
 * problems then walks the result and collects German messages instead of throwing, so all faults
 * can be reported at once. normalize folds case, accents and punctuation, so the duplicate and
 * similarity checks compare spellings loosely.
 */
package io.github.beltatec.maulwurf;

import java.io.IOException;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Die Wortlisten
 * Wort selber und zum Raten
 */
public final class Words {

    public final int version;
    public final List<String> packs;
    public final List<Category> categories;
    private Words(int version,
            List<String> packs,
            List<Category> categories)
    {
        this.version = version;
        // Both lists are wrapped read-only; parse keeps no other reference to the lists it passes
        // in.
        this.packs = Collections.unmodifiableList(packs);
        this.categories = Collections.unmodifiableList(categories);
    }

    /** Anzahl der Worte gesamt */
    public int size() {
        int n = 0;
        // Recounted on every call; nothing is cached.
        for (Category category : categories) n += category.words.size();
        return n;
    }

    /** Ein Wort mit ID und Tippwort */
    public static final class Word {

        public final String id;  

        public final String word;


        public final String tip;
        Word(String id, String word, String tip) {
            this.id = id; this.word = word; this.tip = tip;
        }
    }

    /** Einheit von Worten */
    public static final class Category {

        public final String id;  

        public final String name;

        public final String file;

        public final String pack;
        public final List<Word> words;
        Category(String id, String name, String file, String pack,
                 List<Word> words) {
            this.id = id; this.name = name; this.file = file; this.pack = pack;
            this.words = Collections.unmodifiableList(words);
        }
    }

    /** Liest eine Datei der Wortliste; null, wenn sie fehlt. */
    public interface Files {
        String read(String name) throws IOException;
    }

    /** Format der Wort-IDs, z. B. abc-001 */
    static final Pattern ID = Pattern.compile("[a-z]{3}-\\d{3}");
    /** Dateiname für ein Worte-JSON */
    static final Pattern FILE = Pattern.compile("[a-z0-9-]+\\.json");

    /** Version aus dem Index, -1 wenn nicht lesbar */
    public static int version(String json) {
        try {
            // optInt gives -1 when the key is missing or not numeric, and the catch turns any
            // parse failure into -1 too, so callers never see an exception.
            return new JSONObject(json).optInt("version", -1);
        } catch (Exception ignored) {
            return -1;
        }
    }


    /**
     * Missing "version" or "kategorien", or a missing id, name, w or t, raises a JSONException,
     * which is rethrown below as IOException; "pakete" is optional and leaves packs empty, which
     * problems reports.
     */
    public static Words parse(String json, Files files) throws IOException {
        try {
            JSONObject index = new JSONObject(json);
            int version = index.getInt("version");
            List<String> packs = new ArrayList<>();
            JSONArray pakete = index.optJSONArray("pakete");
            if (pakete != null) {
                for (int i = 0; i < pakete.length(); i++)
                    packs.add(pakete.getJSONObject(i).getString("id"));
            }
            JSONArray kategorien = index.getJSONArray("kategorien");
            List<Category> categories = new ArrayList<>();
            for (int k = 0; k < kategorien.length(); k++) {
                JSONObject kat = kategorien.getJSONObject(k);
                String datei = kat.getString("datei");
                // The name is checked before it reaches the reader, so only lowercase letters,
                // digits and hyphens before ".json" get through: "tiere.json" passes, "../x.json"
                // does not.
                if (!FILE.matcher(datei).matches())
                    throw new IOException("Ungültiger Dateiname: " + datei);
                String body = files.read(datei);
                // Follows the Files contract, where null means the file is missing.
                if (body == null)
                    throw new IOException("Datei fehlt: " + datei);
                JSONArray worte = new JSONObject(body).getJSONArray("worte");
                List<Word> list = new ArrayList<>();
                for (int i = 0; i < worte.length(); i++) {
                    JSONObject w = worte.getJSONObject(i);
                    // Word and tip are trimmed, so blank entries become empty and are caught by
                    // problems; the id is kept as written.
                    list.add(new Word(w.getString("id"),
                            w.getString("w").trim(), w.getString("t").trim()));
                }
                // "paket" defaults to "", which fails the pack check in problems unless "" is
                // itself a listed pack.
                categories.add(new Category(kat.getString("id"),
                        kat.getString("name"), datei,
                        kat.optString("paket", ""), list));
            }
            return new Words(version, packs, categories);
        } catch (JSONException e) {
            throw new IOException("Wortliste im falschen Format: "
                    + e.getMessage(), e);
        }
    }

    /** Konsistenz-Checks */
    public static List<String> problems(Words words) {
        List<String> problems = new ArrayList<>();
        if (words.categories.isEmpty()) problems.add("Keine Kategorien");
        if (words.packs.isEmpty()) problems.add("Keine Pakete");
        // Comparing set size to list size detects duplicates but yields one message however many
        // there are.
        if (new HashSet<>(words.packs).size() != words.packs.size())
            problems.add("Paket doppelt");

        // Shared across all categories, so word IDs must be unique in the whole list, not just per
        // category.
        Set<String> seenIds = new HashSet<>();

        Set<String> seenCategories = new HashSet<>();
        // Maps a normalized word to the ID that last stored it; "Bär" and "bar" both normalize to
        // "bar" and collide.
        Map<String, String> seenWords = new HashMap<>();
        for (Category kategorie : words.categories) {
            if (!seenCategories.add(kategorie.id))
                problems.add("Kategorie doppelt: " + kategorie.id);

            // Each category needs at least ten entries.
            if (kategorie.words.size() < 10)
                problems.add(kategorie.id + ": weniger als 10 Wörter");
            if (!words.packs.contains(kategorie.pack))
                problems.add(kategorie.id + ": Paket „" + kategorie.pack
                        + "“ steht nicht in index.json");
            for (Word eintrag : kategorie.words) {
                if (!ID.matcher(eintrag.id).matches())
                    problems.add(eintrag.id + ": ID nicht im Format abc-001");

                if (!seenIds.add(eintrag.id))
                    problems.add(eintrag.id + ": ID doppelt");
                if (eintrag.word.isEmpty())
                    problems.add(eintrag.id + ": Wort fehlt");
                if (eintrag.tip.isEmpty())
                    problems.add(eintrag.id + ": Tippwort fehlt");
                // Lengths count UTF-16 chars of the trimmed text.
                if (eintrag.word.length() > 30)
                    problems.add(eintrag.id + ": Wort zu lang (höchstens 30 Zeichen)");
                if (eintrag.tip.length() > 20)
                    problems.add(eintrag.id + ": Tippwort zu lang (höchstens 20 Zeichen)");

                //Doppelte Worte
                String first = seenWords.put(normalize(eintrag.word), eintrag.id);
                if (first != null)
                    problems.add(eintrag.id + ": Wort „" + eintrag.word
                            + "“ gibt es schon als " + first);
                if (tooClose(eintrag.word, eintrag.tip))
                    problems.add(eintrag.id + ": Tippwort „" + eintrag.tip
                            + "“ steckt im Wort „" + eintrag.word + "“");
            }
        }
        //Tippwörter, die selbst als Wort vorkommen
        for (Category kategorie : words.categories) {
            // Runs as a separate pass because seenWords must hold every word first; a tip matching
            // a word in a later category would otherwise be missed. A tip equal to its own word is
            // reported here with its own ID.
            for (Word eintrag : kategorie.words) {
                String first = seenWords.get(normalize(eintrag.tip));
                if (first != null)
                    problems.add(eintrag.id + ": Tippwort „" + eintrag.tip
                            + "“ ist selbst ein Wort (" + first + ")");
            }
        }
        return problems;
    }

    /** true, wenn Wort und Tippwort sich zu ähnlich sind. */
    static boolean tooClose(String word, String tip) {
        // Spaces are dropped so "Eis bär" and "Eisbär" compare equal.
        String w = normalize(word).replace(" ", "");
        String t = normalize(tip).replace(" ", "");
        if (w.isEmpty() || t.isEmpty()) return false;
        // Containment only counts when the contained part has at least three chars: word
        // "Schneemann", tip "Schnee" gives true.
        if (t.length() >= 3 && w.contains(t)) return true;
        if (w.length() >= 3 && t.contains(w)) return true;
        // Counts the shared prefix: "wasserfall" and "wasserhahn" share "wasser", 6 ≥ 4, so true;
        // "haus" and "hand" share 2, so false.
        int same = 0;
        while (same < w.length() && same < t.length()
                && w.charAt(same) == t.charAt(same)) same++;
        return same >= 4;
    }

    /** Vergleichsform: klein, ohne Akzente und Sonderzeichen. */
    static String normalize(String text) {
        // ß is replaced before NFD, since NFD does not split it into letters.
        String s = text.toLowerCase(Locale.GERMAN)
                .replace("ß", "ss");
        // NFD splits "ä" into "a" plus a combining mark, which \p{M} then removes.
        s = Normalizer.normalize(s, Normalizer.Form.NFD)
                .replaceAll("\\p{M}", "");
        // Anything outside a-z, digits and space is dropped, runs of spaces are collapsed and the
        // ends trimmed: "Zug-Brücke!" becomes "zugbrucke".
        return s.replaceAll("[^a-z0-9 ]", "").replaceAll(" +", " ").trim();
    }
}
