/*
 * Tests the invitation and admission flow in MessengerData, along with welcome retries, invitation
 * bounds, sending, and nickname rules. Relay state is edited on disk as a case needs. Before each
 * test, Fixture creates group g-owner and a MessengerData is made on the application context.
 * Helpers read or seed the owner's queued welcomes in the messenger shared preferences. They also
 * read and rewrite the first JSON file under the relays directory, which lets a test add malformed
 * requests, change limits, or force expiry.
 */
package dev.talraria.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** MessengerData's own rules, with the pdcn_cli stand-in's relay state edited where a case needs it. */
@RunWith(RobolectricTestRunner.class)
public class MessengerDataTest {
    private MessengerData data;
    private MessengerData.Group owner;

    /**
     * Runs before each test, so every test starts with a newly created owner group.
     */
    @Before
    public void owner() throws Exception {
        data = new MessengerData(RuntimeEnvironment.getApplication());
        Fixture.create("g-owner", "Team");
        owner = data.group("g-owner");
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("messenger", Context.MODE_PRIVATE);
    }

    /**
     * Overwrites the whole profile-g-owner preference with only a welcomes object, discarding
     * anything else stored there.
     */
    private static void welcomes(JSONObject queued) throws Exception {
        prefs().edit().putString("profile-g-owner", new JSONObject().put("welcomes", queued).toString()).commit();
    }

    /**
     * Throws when the stored profile has no welcomes object, since getJSONObject requires one.
     */
    private static JSONObject queued() throws Exception {
        return new JSONObject(prefs().getString("profile-g-owner", "{}")).getJSONObject("welcomes");
    }

    /**
     * Takes the first .json entry that Files.list yields; that order is unspecified, so the
     * helpers only make sense while one such file exists.
     */
    private static Path relayFile() throws Exception {
        try (java.util.stream.Stream<Path> files = Files.list(Paths.get(Fixture.home(), "relays"))) {
            return files.filter(file -> file.toString().endsWith(".json")).findFirst().get();
        }
    }

    private static JSONObject relay() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(relayFile()), StandardCharsets.UTF_8));
    }

    private static void relay(JSONObject value) throws Exception {
        Files.write(relayFile(), value.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Applies through a parsed link with an empty third argument, and asserts that the first
     * admission step leaves the joiner waiting.
     */
    private MessengerData.Group applied(String link, String nickname) throws Exception {
        MessengerData.Group group = data.apply(InvitationLink.parse(link), nickname, "");
        assertEquals(MessengerData.JoinProgress.WAITING, data.advanceAdmission(group));
        return group;
    }

    private static Set<String> invites(List<MessengerData.Application> applications) {
        Set<String> result = new HashSet<>();
        for (MessengerData.Application application : applications) result.add(application.invite);
        return result;
    }

    @Test
    public void inboxPollsThreeInvitesPerCallInTurnAndKeepsOnlySoundRequests() throws Exception {
        // Four invites of two uses each, with one application made on each.
        for (int index = 0; index < 4; index++) applied(data.invite(owner, 3600, 2).link, "J" + index);
        List<MessengerData.Application> first = data.inbox(owner);
        List<MessengerData.Application> second = data.inbox(owner);
        // Each call polls three distinct invites, and together the two calls cover all four.
        assertEquals(3, invites(first).size());
        assertEquals(3, invites(second).size());
        Set<String> all = invites(first);
        all.addAll(invites(second));
        assertEquals("the fourth invite is polled on the next call", 4, all.size());

        MessengerData.Application kept = first.get(0);
        JSONObject state = relay();
        JSONArray requests = state.getJSONArray("requests");
        // Two bad requests on the kept invite: a short request id with an empty JSON object, and a
        // 64-character id with an empty request string.
        for (String[] bad : new String[][] {{"zz", kept.invite, "{}"}, {"ab".repeat(32), kept.invite, ""}}) {
            requests.put(new JSONObject().put("requestId", bad[0]).put("inviteId", bad[1]).put("request", bad[2])
                .put("displayName", "bad").put("approved", false));
        }
        relay(state.put("requests", requests));
        // A welcome queued under invite:id marks the kept application as handled, so inbox must
        // hide it as well.
        welcomes(new JSONObject().put(kept.invite + ":" + kept.id, true));
        // Two calls let the rotation reach the kept invite, whichever three are polled first.
        for (int call = 0; call < 2; call++) {
            for (MessengerData.Application application : data.inbox(owner)) {
                assertFalse("queued or malformed requests are left out",
                    application.id.equals(kept.id) || application.nickname.equals("bad"));
            }
        }
    }

    @Test
    public void aQueuedWelcomeIsRetriedUntilDeliveredAndItsKeyDropped() throws Exception {
        MessengerData.IssuedInvite invite = data.invite(owner, 3600, 2);
        MessengerData.Group joiner = applied(invite.link, "Zoe");
        MessengerData.Application application = data.inbox(owner).get(0);
        Path request = Paths.get(Fixture.home(), "request.json");
        Files.write(request, application.request.getBytes(StandardCharsets.UTF_8));
        Fixture.cli("g-owner", "approve-private-join", request.toString());
        // Seeds the real invite id with a value that is not a request id, plus the keys x:y and
        // bad, which match no issued invite.
        welcomes(new JSONObject().put(invite.details.id, "not-a-request-id").put("x:y", true).put("bad", true));

        // Approval from the command line alone does not admit the joiner; it keeps waiting until
        // the owner's retry.
        assertEquals(MessengerData.JoinProgress.WAITING, data.advanceAdmission(joiner));
        data.retryWelcome(owner);
        // retryWelcome delivers the welcome and drops the real invite's key despite its wrong
        // value, and leaves the other keys in place.
        assertFalse(queued().has(invite.details.id));
        assertTrue("keys of no known form stay", queued().has("x:y") && queued().has("bad"));
        assertEquals(MessengerData.JoinProgress.JOINED, data.advanceAdmission(data.group(joiner.scope)));
    }

    @Test
    public void admissionEndsJoinedFullExpiredOrUnavailable() throws Exception {
        // The owner's own group counts as joined at once.
        assertEquals(MessengerData.JoinProgress.JOINED, data.advanceAdmission(owner));
        String single = data.invite(owner, 3600, 1).link;
        MessengerData.Group accepted = applied(single, "A");
        MessengerData.Group refused = applied(single, "B");
        // Applying the same single-use link twice returns the same group, not a second
        // application.
        assertEquals("the same link is applied once", accepted.scope, refused.scope);

        MessengerData.IssuedInvite one = data.invite(owner, 3600, 1);
        MessengerData.Group first = applied(one.link, "A");
        JSONObject ticket = new JSONObject(InvitationLink.parse(one.link).ticket);
        // A copy of the ticket with an extra field gives a second link to the same invite, so two
        // applicants compete for its one use.
        ticket.put("copy", 2);
        MessengerData.Group second = applied(InvitationLink.create(ticket.toString(), owner.relays), "B");
        for (MessengerData.Application application : data.inbox(owner)) {
            // Only A's application on that invite is approved, which spends its single use, so B
            // then sees the invite as full.
            if (application.nickname.equals("A") && application.invite.equals(one.details.id)) data.approve(owner, application);
        }
        assertEquals(MessengerData.JoinProgress.JOINED, data.advanceAdmission(data.group(first.scope)));
        assertEquals(MessengerData.JoinProgress.FULL, data.advanceAdmission(data.group(second.scope)));
        assertEquals(MessengerData.JoinProgress.FULL, data.group(second.scope).verifiedAdmission);

        MessengerData.IssuedInvite late = data.invite(owner, 3600, 1);
        JSONObject state = relay();
        // An expires_at of 1 puts the invite's expiry long in the past.
        state.getJSONObject("invites").getJSONObject(late.details.id).put("expires_at", 1);
        relay(state);
        MessengerData.Group expired = data.apply(InvitationLink.parse(late.link), "C", "");
        assertEquals(MessengerData.JoinProgress.EXPIRED, data.advanceAdmission(expired));
        assertEquals(MessengerData.JoinProgress.EXPIRED, data.group(expired.scope).verifiedAdmission);

        MessengerData.Group waiting = data.apply(InvitationLink.parse(data.invite(owner, 3600, 1).link), "D", "");
        // With the relay file moved away the relay cannot be polled, yet the stored FULL and
        // EXPIRED results still come back.
        Files.move(relayFile(), relayFile().resolveSibling("gone"));
        assertEquals(MessengerData.JoinProgress.UNAVAILABLE, data.advanceAdmission(waiting));
        assertEquals("a stored terminal state needs no relay", MessengerData.JoinProgress.FULL,
            data.advanceAdmission(data.group(second.scope)));
        assertEquals("an expiry outlasts a failed poll", MessengerData.JoinProgress.EXPIRED,
            data.advanceAdmission(data.group(expired.scope)));
    }

    @Test
    public void invitationsOutsideTheirBoundsFailTheListingAndOnlyRevocableOnesAreRevoked() throws Exception {
        MessengerData.IssuedInvite invite = data.invite(owner, 3600, 2);
        assertEquals(1, data.invitations(owner).invites.size());
        // Each pair puts the invite outside its bounds, 21 maximum uses or 3 used of 2, and
        // listing must then throw.
        for (int[] uses : new int[][] {{21, 0}, {2, 3}}) {
            JSONObject state = relay();
            state.getJSONObject("invites").getJSONObject(invite.details.id).put("max_uses", uses[0]).put("used_uses", uses[1]);
            relay(state);
            try {
                data.invitations(owner);
                fail("listed " + uses[0] + "/" + uses[1]);
            } catch (IOException expected) {
            }
        }
        // A hand-built invite in the full state that revoke must refuse.
        MessengerData.Invite spent = new MessengerData.Invite(invite.details.id, 1, 2, 2, "full", false);
        try {
            data.revoke(owner, spent);
            fail("revoked an invitation that is not revocable");
        } catch (IOException expected) {
        }
    }

    @Test
    public void sendCarriesAProfileTagOnlyWithANicknameAndNicknamesAreChecked() throws Exception {
        // Before a nickname is set, a send carries no tags, as the first history entry shows.
        assertEquals(ChatMessageDisplay.SendStatus.CONFIRMED, data.send(owner, "plain"));
        String avatar = "data:image/jpeg;base64,AAAA";
        MessengerData.Group named = data.update(owner, "Ann", avatar);
        assertEquals(ChatMessageDisplay.SendStatus.CONFIRMED, data.send(named, "named"));
        JSONArray messages = data.history(named, 30).getJSONArray("messages");
        assertEquals("[]", messages.getJSONObject(0).getJSONArray("tags").toString());
        // After update, the message carries one pdcn-profile-v1 tag holding the nickname and the
        // avatar.
        assertEquals(new JSONArray().put(new JSONArray().put("pdcn-profile-v1").put("Ann").put(avatar)).toString(),
            messages.getJSONObject(1).getJSONArray("tags").toString());

        // nickname trims spaces and accepts 32 emoji, so it counts characters rather than UTF-16
        // units. It refuses 33 characters, a bidirectional override, a line break, and blank
        // input.
        assertEquals("Ann", MessengerData.nickname("  Ann "));
        assertEquals("😀".repeat(32), MessengerData.nickname("😀".repeat(32)));
        assertNull(MessengerData.nickname("x".repeat(33)));
        assertNull(MessengerData.nickname("a\u202Eb"));
        assertNull(MessengerData.nickname("a\nb"));
        assertNull(MessengerData.nickname(" "));
    }
}
