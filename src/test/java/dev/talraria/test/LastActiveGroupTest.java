/*
 * Checks LastActiveGroup, which keeps one group name in a file named last-active-group inside a
 * directory that a supplier hands it. The first test drives save, load and forget through the
 * object, including a supplier that returns null. The second test writes the file directly and
 * checks that load deletes bad contents instead of trimming them.
 */
package dev.talraria.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LastActiveGroupTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void savesLoadsAndForgetsOnlyValidNames() throws Exception {
        File directory = folder.getRoot();
        LastActiveGroup last = new LastActiveGroup(() -> directory);
        // A name with a space and capitals is refused, so load still returns null.
        last.save("Not Valid");
        assertNull(last.load());
        last.save("g-one");
        // Forty-nine characters is one over the 48 that the second test accepts, so this save
        // leaves g-one stored.
        last.save("x".repeat(49));
        assertEquals("g-one", last.load());
        // forget clears the stored name only when it matches the given one.
        last.forget("g-two");
        assertEquals("a newer choice survives forgetting another group", "g-one", last.load());
        last.forget("g-one");
        assertNull(last.load());

        // With no directory, save and load run without throwing and nothing is kept.
        LastActiveGroup nowhere = new LastActiveGroup(() -> null);
        nowhere.save("g-one");
        assertNull(nowhere.load());
    }

    @Test
    public void overLongOrInvalidFilesAreDeletedNotCut() throws Exception {
        File marker = new File(folder.getRoot(), "last-active-group");
        LastActiveGroup last = new LastActiveGroup(folder::getRoot);
        // Each bad content must make load return null and remove the file: too long, uppercase, or
        // empty.
        for (String stored : new String[] {"a".repeat(49), "G-ONE", ""}) {
            Files.write(marker.toPath(), stored.getBytes());
            assertNull(stored, last.load());
            assertFalse(marker.exists());
        }
        // Forty-eight characters is the longest length shown to load intact.
        Files.write(marker.toPath(), "a".repeat(48).getBytes());
        assertEquals("a".repeat(48), last.load());
    }
}
