/*
 * Checks the static display helpers of ChatMessageDisplay against fixed inputs under Robolectric.
 * It covers how a send disposition string maps to a SendStatus, when a sent message gets a
 * publication label, and which system messages count as member-join notices. The tests share only
 * the ID constant.
 */
package dev.talraria.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChatMessageDisplayTest {
    /**
     * A 64-character id in mixed case; the two-character "ab" id used below gets no label at all.
     */
    private static final String ID = "aB".repeat(32);

    @Test
    public void sendDispositionsMapToStatuses() {
        assertEquals(ChatMessageDisplay.SendStatus.CONFIRMED, ChatMessageDisplay.sendStatus("published"));
        assertEquals(ChatMessageDisplay.SendStatus.PENDING, ChatMessageDisplay.sendStatus("accepted_pending"));
        assertEquals(ChatMessageDisplay.SendStatus.ACCEPTED_UNKNOWN, ChatMessageDisplay.sendStatus("completion_unknown"));
        assertEquals(ChatMessageDisplay.SendStatus.UNKNOWN, ChatMessageDisplay.sendStatus(null));
    }

    @Test
    public void publicationIsConfirmedOnlyForSentChatMessagesWithAWholeEpoch() {
        // The last argument is the epoch as a number: null, the fraction 2.5 and 2^53, the first
        // double at which consecutive integers stop being exactly representable, all get the "no
        // confirmation yet" label rather than the confirmed one.
        assertEquals("发布已确认", ChatMessageDisplay.publicationStatus("sent", 9, ID, 3));
        assertEquals("", ChatMessageDisplay.publicationStatus("received", 9, ID, 3));
        assertEquals("", ChatMessageDisplay.publicationStatus("sent", 1, ID, 3));
        assertEquals("", ChatMessageDisplay.publicationStatus("sent", 9, "ab", 3));
        assertEquals("暂无发布确认", ChatMessageDisplay.publicationStatus("sent", 9, ID, null));
        assertEquals("暂无发布确认", ChatMessageDisplay.publicationStatus("sent", 9, ID, 2.5));
        assertEquals("暂无发布确认", ChatMessageDisplay.publicationStatus("sent", 9, ID, 9_007_199_254_740_992d));
    }

    @Test
    public void onlySystemMemberAddedMessagesAreJoinNotices() {
        assertTrue(ChatMessageDisplay.isMemberJoinNotice("system", "{\"system_type\":\"member_added\"}"));
        assertFalse(ChatMessageDisplay.isMemberJoinNotice("received", "{\"system_type\":\"member_added\"}"));
        assertFalse(ChatMessageDisplay.isMemberJoinNotice("system", "{\"system_type\":\"member_removed\"}"));
        // Text that is not JSON yields an empty activity type instead of an exception.
        assertEquals("", ChatMessageDisplay.groupActivityType("not json"));
        assertTrue(ChatMessageDisplay.isSharedHistory(true));
        // Only the Boolean true counts as shared history, so the string "true" is refused.
        assertFalse(ChatMessageDisplay.isSharedHistory("true"));
    }
}
