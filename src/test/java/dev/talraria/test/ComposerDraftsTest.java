/*
 * Exercises ComposerDrafts, which keeps each scope's composer text and the text of sends that
 * failed or ended uncertain. Every case builds its Submission through submit, which mirrors a
 * send: text typed, composer cleared, then the cleared text recorded. A failure puts text back
 * only into an empty composer and otherwise queues it as unsent. Uncertain text is held apart from
 * unsent text, and remove drops all of it for the scope.
 */
package dev.talraria.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ComposerDraftsTest {

    /** What the chat does on send: the composer is cleared, then the submission is recorded. */
    private static ComposerDrafts.Submission submit(ComposerDrafts drafts, String text) {
        drafts.update("g", text);
        drafts.update("g", "");
        // afterClear is called only once the composer already reads empty, in the same order as
        // the chat.
        return drafts.afterClear("g", text);
    }

    @Test
    public void failedTextReturnsToAnUntouchedComposerOrWaitsAsUnsent() {
        ComposerDrafts drafts = new ComposerDrafts();
        ComposerDrafts.Submission first = submit(drafts, "a");
        assertTrue(drafts.failed(first));
        assertEquals("a", drafts.text("g"));
        assertFalse("a second failure of the same text does not overwrite", drafts.failed(first));
        assertEquals("a", drafts.takeUnsent("g"));

        ComposerDrafts.Submission second = submit(drafts, "b");
        drafts.update("g", "typed meanwhile");
        // The composer now holds other typing, so failed refuses to overwrite it and "b" waits as
        // unsent instead.
        assertFalse(drafts.failed(second));
        ComposerDrafts.Submission third = submit(drafts, "c");
        drafts.update("g", "x");
        drafts.failed(third);
        assertTrue(drafts.hasUnsent("g"));
        // Queued texts come back in submission order, joined by a blank line: "b" then "c" gives
        // "b\n\nc"; taking them empties the queue.
        assertEquals("b\n\nc", drafts.takeUnsent("g"));
        assertFalse(drafts.hasUnsent("g"));
    }

    @Test
    public void uncertainTextIsKeptApartAndDroppedWithItsScope() {
        ComposerDrafts drafts = new ComposerDrafts();
        drafts.uncertain(submit(drafts, "x"));
        ComposerDrafts.Submission stale = submit(drafts, "y");
        drafts.uncertain(stale);
        assertEquals("x\n\ny", drafts.uncertainText("g"));
        assertFalse(drafts.hasUnsent("g"));
        assertEquals("x\n\ny", drafts.takeUncertain("g"));
        assertEquals("", drafts.uncertainText("g"));

        // After the scope is removed, the stale submission has nowhere to go: neither uncertain
        // nor failed stores its text, and every read stays empty.
        drafts.remove("g");
        drafts.uncertain(stale);
        assertFalse(drafts.failed(stale));
        assertEquals("", drafts.uncertainText("g"));
        assertEquals("", drafts.text("g"));
    }
}
