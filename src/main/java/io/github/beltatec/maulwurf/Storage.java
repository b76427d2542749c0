/*
 * Keeps text and byte files under one app folder and writes each through a sibling file ending in
 * .tmp that is then renamed onto the target, instead of writing into the target directly. read,
 * write and writeBytes are synchronized on the instance, so they never overlap for one Storage.
 */
package io.github.beltatec.maulwurf;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Dateien im App-Ordner. Geschrieben wird erst in eine .tmp-Datei, die
 * danach an ihren Platz umbenannt wird.
 */
public final class Storage {

    private final File dir;

    public Storage(final File dir) {
        this.dir = dir;
        dir.mkdirs();
    }

    /**
     * Resolves name against the folder without any check; callers that take names from outside
     * check them first, as Bridge does with its key pattern and App.open with canonical paths.
     */
    public File file(final String name) {
        return new File(dir, name);
    }

    public synchronized String read(final String name) {
        final File file = file(name);
        // A missing file and an I/O error both give null.
        if (!file.isFile()) return null;
        try (InputStream in = new FileInputStream(file)) {
            return readAll(in);
        } catch (final IOException e) {
            return null;
        }
    }

    public synchronized void write(final String name, final String content) throws IOException {
        writeBytes(name, content.getBytes(StandardCharsets.UTF_8));
    }

    public synchronized void writeBytes(final String name, final byte[] content) throws IOException {
        final File file = file(name);
        final File parent = file.getParentFile();
        // Parent folders such as spiel/ are created on the first write.
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("Kein Speicherplatz");
        }
        final File temp = new File(file.getPath() + ".tmp");
        try (OutputStream out = new FileOutputStream(temp)) {
            out.write(content);
            out.flush();
        }
        // If the first rename fails, the target is deleted and the rename tried once more; only a
        // second failure throws, and the .tmp file stays behind.
        if (!temp.renameTo(file)) {
            // Klappt das Umbenennen nicht, das Ziel vorher löschen.
            file.delete();
            if (!temp.renameTo(file)) throw new IOException("Konnte " + name + " nicht speichern");
        }
    }

    /** Schreibt und übergeht Fehler. */
    public void writeQuietly(final String name, final String content) {
        try {
            write(name, content);
        } catch (final IOException ignored) {
        }
    }

    /** Die Zeilen einer Liste, leere fallen weg. */
    public List<String> lines(final String name) {
        final List<String> result = new ArrayList<>();
        final String content = read(name);
        if (content == null) return result;
        // Splitting on \n and trimming also drops a trailing \r, so "a\r\n\n b \n" gives ["a",
        // "b"].
        for (final String line : content.split("\n")) {
            final String trimmed = line.trim();
            if (!trimmed.isEmpty()) result.add(trimmed);
        }
        return result;
    }

    public void writeLines(final String name, final Iterable<String> items) {
        final StringBuilder sb = new StringBuilder();
        // Each item ends with a newline, so lines gives the items back without blank ones and
        // surrounding spaces.
        for (final String item : items) sb.append(item).append('\n');
        writeQuietly(name, sb.toString());
    }

    public static byte[] readBytes(final InputStream in) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Reads 16 KiB at a time until read returns zero or -1; the stream is not closed here, the
        // caller closes it.
        final byte[] buffer = new byte[16_384];
        int n;
        while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    public static String readAll(final InputStream in) throws IOException {
        return new String(readBytes(in), StandardCharsets.UTF_8);
    }
}
