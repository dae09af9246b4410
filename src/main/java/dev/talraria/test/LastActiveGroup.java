/*
 * Remembers one group name in a file named last-active-group inside a directory that is fetched
 * lazily, writing through AtomicFile. Every entry point first checks the name against lowercase
 * letters, digits and hyphens, 1 to 48 characters long. save skips the write when the stored value
 * already matches, and forget deletes the file only if it holds the given name. Read, write and
 * directory errors are swallowed, so callers see null or no effect instead of exceptions.
 */
package dev.talraria.test;

import android.util.AtomicFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.function.Supplier;
import java.util.regex.Pattern;

/** Persists a validated group name in no-backup app storage. */
final class LastActiveGroup {
    private static final int MAX_NAME_LENGTH = 48;
    private static final Pattern NAME = Pattern.compile("[a-z0-9-]{1,48}");

    private final Supplier<File> noBackupDirectory;

    LastActiveGroup(Supplier<File> noBackupDirectory) {
        this.noBackupDirectory = noBackupDirectory;
    }

    static boolean isValid(String value) {
        return value != null && NAME.matcher(value).matches();
    }

    String load() {
        return load(marker());
    }

    void save(String name) {
        if (!isValid(name)) return;
        AtomicFile file = marker();
        if (file == null || name.equals(load(file))) return;
        try (FileOutputStream stream = file.startWrite()) {
            try {
                stream.write(name.getBytes(StandardCharsets.US_ASCII));
                file.finishWrite(stream);
            } catch (IOException | SecurityException error) {
                file.failWrite(stream);
            }
        } catch (IOException | SecurityException ignored) {
        }
    }

    void forget(String name) {
        if (!isValid(name)) return;
        AtomicFile file = marker();
        // load(null) returns null, so when no directory is available this does nothing.
        if (name.equals(load(file))) delete(file);
    }

    private AtomicFile marker() {
        try {
            File directory = noBackupDirectory.get();
            return directory == null ? null : new AtomicFile(new File(directory, "last-active-group"));
        } catch (SecurityException ignored) {
            return null;
        }
    }

    private static String load(AtomicFile file) {
        if (file == null) return null;
        // Reads at most 49 bytes, one more than the longest valid name. An overlong file then
        // yields a string that fails isValid and is deleted, instead of being cut down to a name
        // that looks valid.
        byte[] bytes = new byte[MAX_NAME_LENGTH + 1];
        int offset = 0;
        try (FileInputStream stream = file.openRead()) {
            while (offset < bytes.length) {
                int read = stream.read(bytes, offset, bytes.length - offset);
                if (read < 0) break;
                offset += read;
            }
        } catch (IOException | SecurityException ignored) {
            return null;
        }
        String value = new String(bytes, 0, offset, StandardCharsets.US_ASCII);
        if (isValid(value)) return value;
        delete(file);
        return null;
    }

    private static void delete(AtomicFile file) {
        try {
            file.delete();
        } catch (SecurityException ignored) {
        }
    }
}
