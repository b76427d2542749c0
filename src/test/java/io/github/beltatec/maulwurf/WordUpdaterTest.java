/*
 * Tests word-list loading through WordUpdater and Words: the full update path via App.checkSoon, a
 * list refused for its problems, each message that Words.problems gives, and the closeness rule in
 * Words.tooClose. INDEX describes one category, obst, in obst.json. The tests feed it either from
 * a temporary folder served by the download server or from an in-memory loader. A refused list
 * must leave storage unchanged, which is checked by the absence of the obst file.
 */
package io.github.beltatec.maulwurf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import io.github.beltatec.maulwurf.stubs.DownloadServer;

/** Job 8: word lists from the download server, and the rules that refuse a list. */
@RunWith(RobolectricTestRunner.class)
public class WordUpdaterTest {

    /**
     * Version 2 is above the current stand 1 passed to check, so check does not stop early as up
     * to date.
     */
    private static final String INDEX = "{\"version\":2,\"pakete\":[{\"id\":\"basis\"}],"
            + "\"kategorien\":[{\"id\":\"obst\",\"name\":\"Obst\",\"datei\":\"obst.json\",\"paket\":\"basis\"}]}";

    @Before
    public void start() throws Exception {
        DownloadServer.start();
    }

    @Test
    public void checkStoresTheWordsAndTheServerServesThem() throws Exception {
        // checkSoon queues the check on App.background. settle waits for it before the stand and
        // the served worte/ file are read.
        App.checkSoon(true);
        MainActivityTest.settle();
        assertEquals(1, App.wordsVersion);
        assertEquals(1, WordUpdater.stored(App.storage));
        assertTrue(WebServerTest.http("GET", "/worte/tiere.json", null).startsWith("200"));
    }

    @Test
    public void aListWithAProblemIsRefusedAndTheOldWordsStay() throws Exception {
        final File dir = Files.createTempDirectory("cdn").toFile();
        new File(dir, "worte").mkdirs();
        Files.writeString(new File(dir, "worte/index.json").toPath(), INDEX);
        Files.writeString(new File(dir, "worte/obst.json").toPath(),
                "{\"worte\":[{\"id\":\"obs-001\",\"w\":\"Apfel\",\"t\":\"Baum\"}]}");
        // The download server reads this property on each request, so it serves the temporary
        // folder from now on. Clearing it in finally gives the default folder back to the other
        // tests.
        System.setProperty("maulwurf.cdn.dir", dir.getPath());
        try {
            // obst holds one word, so the list fails the at-least-10 rule. check returns the
            // current stand 1 and writes none of the files.
            assertEquals(1, WordUpdater.check(App.storage, 1));
        } finally {
            System.clearProperty("maulwurf.cdn.dir");
        }
        assertTrue(WordUpdater.status, WordUpdater.status.contains("obst: weniger als 10 Wörter"));
        assertNull(App.storage.read("worte/obst.json"));
    }

    @Test
    public void problemsNameEachBrokenRule() throws Exception {
        // The loader returns the same three words for any file name. They hit one rule each: a
        // repeated id, the id x-1 outside the abc-001 pattern, a blank hint, Strasse against
        // Straße, and a hint that is itself a word.
        final List<String> problems = Words.problems(Words.parse(INDEX, name ->
                "{\"worte\":[{\"id\":\"obs-001\",\"w\":\"Straße\",\"t\":\"Birne\"},"
                        + "{\"id\":\"obs-001\",\"w\":\"Strasse\",\"t\":\"Weg\"},"
                        + "{\"id\":\"x-1\",\"w\":\"Birne\",\"t\":\" \"}]}"));
        assertTrue(problems.contains("obst: weniger als 10 Wörter"));
        assertTrue(problems.contains("obs-001: ID doppelt"));
        assertTrue(problems.contains("x-1: ID nicht im Format abc-001"));
        assertTrue(problems.contains("x-1: Tippwort fehlt"));
        assertTrue(problems.contains("obs-001: Wort „Strasse“ gibt es schon als obs-001"));
        assertTrue(problems.contains("obs-001: Tippwort „Birne“ ist selbst ein Wort (x-1)"));
    }

    @Test
    public void tooCloseCatchesContainedAndSharedBeginnings() {
        // The pairs cover a contained word, a shared beginning (Fahrrad and Fahrt), pairs that
        // must not be flagged (Eimer and Ei, Fahne and Fahrt), and ß against ss.
        assertTrue(Words.tooClose("Eisbär", "Eis"));
        assertTrue(Words.tooClose("Kaffee", "Kaffeebohne"));
        assertTrue(Words.tooClose("Fahrrad", "Fahrt"));
        assertFalse(Words.tooClose("Eimer", "Ei"));
        assertFalse(Words.tooClose("Fahne", "Fahrt"));
        assertTrue(Words.tooClose("Straßenbahn", "Strasse"));
    }
}
