/*
 * Keeps a bounded list of recently used entries in memory and mirrors it to a UTF-8 text file, one
 * entry per line, newest first. Subclasses convert between an entry and its line through
 * fromString and toString. The constructor calls fromString while loading, before any subclass
 * field initializers have run. Every pushEntry and popEntry rewrites the whole file through save.
 * I/O failures are thrown as UncheckedIOException.
 */
package com.inet.lib.io;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * A list of the most recently used entries, for example the last opened files. The newest entry is the first. The list
 * is kept in a text file with one entry per line.
 */
public abstract class MRU {

    /**
     * The file that keeps the list
     */
    private final File file;

    /**
     * The maximum count of entries
     */
    private final int numEntries;

    /**
     * The entries, the newest first
     */
    private final List<Object> entries = new ArrayList<>();

    /**
     * Create a list with at most 10 entries.
     *
     * @param file the file that keeps the list
     */
    public MRU(@Nonnull File file) {
        this(file, 10);
    }

    /**
     * Create a list and read the entries from the file if it exists.
     *
     * @param file the file that keeps the list
     * @param numEntries the maximum count of entries
     */
    public MRU(@Nonnull File file, int numEntries) {
        this.file = file;
        this.numEntries = numEntries;
        // A missing file gives an empty list; the file is created on the first save.
        if (file.isFile()) {
            try {
                for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                    // entries that are no longer valid are dropped
                    Object entry = line.isEmpty() ? null : fromString(line);
                    // Empty lines never reach fromString. Once numEntries entries are loaded,
                    // later lines are ignored, so a 15-line file with a limit of 10 keeps its
                    // first 10 lines, which are the newest.
                    if (entry != null && entries.size() < numEntries) {
                        entries.add(entry);
                    }
                }
            } catch (IOException ex) {
                throw new UncheckedIOException(ex);
            }
        }
    }

    /**
     * Get the entries.
     *
     * @return the entries, the newest first
     */
    @Nonnull
    public Object[] getMRUEntries() {
        // toArray returns a new array, so changing it does not change the list.
        return entries.toArray();
    }

    /**
     * Add an entry as the newest. An equal entry is moved to the front, the oldest entry drops out if the list is full.
     *
     * @param newEntry the entry
     */
    public void pushEntry(@Nonnull Object newEntry) {
        // remove relies on the entry's equals. Pushing an entry equal to the third one moves it to
        // index 0 instead of adding a duplicate.
        entries.remove(newEntry);
        entries.add(0, newEntry);
        // Example: a limit of 10 with 10 entries plus a new one makes 11, and the last, oldest
        // entry is dropped.
        while (entries.size() > numEntries) {
            entries.remove(entries.size() - 1);
        }
        save();
    }

    /**
     * Remove the newest entry.
     *
     * @return the entry or null if the list is empty
     */
    public Object popEntry() {
        if (entries.isEmpty()) {
            return null;
        }
        // Index 0 holds the newest entry. The file is rewritten at once, so the next start no
        // longer shows the popped entry.
        Object entry = entries.remove(0);
        save();
        return entry;
    }

    /**
     * Write the list to the file.
     */
    private void save() {
        List<String> lines = new ArrayList<>();
        for (Object entry : entries) {
            lines.add(toString(entry));
        }
        try {
            // The absolute file is used so that a bare relative name still has a parent directory.
            // The directories are created before the write.
            File parent = file.getAbsoluteFile().getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            // Files.write with no options creates or truncates the file, so afterwards it holds
            // exactly the current entries.
            Files.write(file.toPath(), lines, StandardCharsets.UTF_8);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    /**
     * Create an entry from its text in the file.
     *
     * @param s the text
     * @return the entry or null if it is no longer valid
     */
    protected abstract Object fromString(String s);

    /**
     * Create the text of an entry for the file.
     *
     * @param o the entry
     * @return the text, in a single line
     */
    protected abstract String toString(Object o);
}
