/*
 * Checks InvitationLink.create and parse: a created link must parse back to its ticket, relays,
 * group name and issuer. Malformed links must each fail with a specific IllegalArgumentException
 * message. Helpers build base64url payloads around a fixed ticket, and reason returns the message
 * of the expected rejection.
 */
package dev.talraria.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InvitationLinkTest {
    /**
     * A lowercase 64-character issuer key; TICKET embeds it together with the group name "Team".
     */
    private static final String ISSUER = "ab".repeat(32);
    private static final String TICKET = "{\"invitation\":{\"group_name\":\"Team\",\"issuer\":\"" + ISSUER + "\"}}";
    private static final String LOOPBACK = "http://127.0.0.1:8793/#pdcn-invite=";

    private static String encode(String json) {
        // Base64url without padding; a payload ending in "=" is refused below.
        return Base64.getUrlEncoder().withoutPadding().encodeToString(json.getBytes(StandardCharsets.UTF_8));
    }

    private static String payload(String relays) {
        // A version 1 payload with the ticket carried as a quoted JSON string and the given relay
        // array.
        return encode("{\"v\":1,\"ticket\":" + org.json.JSONObject.quote(TICKET) + ",\"relays\":" + relays + "}");
    }

    private static String reason(String input) {
        try {
            InvitationLink.parse(input);
        } catch (IllegalArgumentException rejected) {
            return rejected.getMessage();
        }
        fail("accepted " + input);
        // Unreachable after fail; needed only so the method compiles.
        return null;
    }

    @Test
    public void createdLinksParseBackWithTicketRelaysAndInviterFields() throws Exception {
        String link = InvitationLink.create(TICKET, Arrays.asList("wss://relay.example", "ws://[::1]:7000/path"));
        // Leading ideographic and ASCII spaces and a trailing newline are trimmed before parsing.
        InvitationLink parsed = InvitationLink.parse("\u3000 " + link + "\n");
        assertEquals(TICKET, parsed.ticket);
        assertEquals(Arrays.asList("wss://relay.example", "ws://[::1]:7000/path"), parsed.relays);
        assertEquals("Team", parsed.groupName());
        assertEquals(ISSUER, parsed.embeddedIssuer());

        // An https host with a port and an encoded path, a version written as 1.0, and a different
        // key order are all accepted.
        InvitationLink hosted = InvitationLink.parse("https://invite.example.com:8443/join/%41#pdcn-invite="
            + encode("{\"v\":1.0,\"relays\":[\"wss://10.0.0.1\"],\"ticket\":\"{\\\"invitation\\\":{\\\"issuer\\\":\\\""
            + ISSUER.toUpperCase() + "\\\"}}\"}"));
        // With no group_name in the ticket, groupName is null as well.
        assertNull("an uppercase issuer reads as absent", hosted.embeddedIssuer());
        assertNull(hosted.groupName());
    }

    @Test
    public void rejectsBadAddressesEncodingsJsonFieldsTicketsAndRelays() throws Exception {
        String good = payload("[\"wss://relay.example\"]");
        assertEquals("请输入完整的 PDCN 邀请链接。", reason(null));
        // One character over MAX_LINK_LENGTH is refused with the advice to use an invitation file.
        assertEquals("邀请链接过长，请使用邀请文件。", reason("x".repeat(InvitationLink.MAX_LINK_LENGTH + 1)));
        // Address cases: a path before the fragment on the loopback form, port 0, an empty host
        // label and a wrong fragment name.
        assertEquals("请输入有效的 PDCN 邀请链接。", reason("http://127.0.0.1:8793/join#pdcn-invite=" + good));
        assertEquals("请输入有效的 PDCN 邀请链接。", reason("http://127.0.0.1:0/#pdcn-invite=" + good));
        assertEquals("请输入有效的 PDCN 邀请链接。", reason("https://a..example/#pdcn-invite=" + good));
        assertEquals("请输入有效的 PDCN 邀请链接。", reason("http://127.0.0.1:8793/#other=" + good));
        // Payload cases: a bad base64url string, added padding, single-quoted JSON and a number
        // with a leading zero.
        assertEquals("邀请链接的内容格式无效。", reason(LOOPBACK + "QR"));
        assertEquals("邀请链接的内容格式无效。", reason(LOOPBACK + good + "="));
        assertEquals("邀请链接的内容格式无效。", reason(LOOPBACK + encode("{'v':1}")));
        assertEquals("邀请链接的内容格式无效。", reason(LOOPBACK + encode("{\"v\":01}")));
        // Field cases: version 2, an extra key and a missing ticket.
        assertEquals("邀请链接的版本或字段无效。", reason(LOOPBACK + encode("{\"v\":2,\"ticket\":\"{}\",\"relays\":[\"wss://a.b\"]}")));
        assertEquals("邀请链接的版本或字段无效。", reason(LOOPBACK + encode("{\"v\":1,\"ticket\":\"{}\",\"relays\":[\"wss://a.b\"],\"x\":1}")));
        assertEquals("邀请链接的版本或字段无效。", reason(LOOPBACK + encode("{\"v\":1,\"relays\":[\"wss://a.b\"]}")));
        // The ticket must be a JSON object; an array is refused.
        assertEquals("邀请票据的 JSON 格式无效。", reason(LOOPBACK + encode("{\"v\":1,\"ticket\":\"[1]\",\"relays\":[\"wss://a.b\"]}")));
        // A ticket holding a 16 KiB string is refused as too large.
        assertEquals("邀请票据过大，请使用邀请文件。", reason(LOOPBACK + encode("{\"v\":1,\"ticket\":\"{\\\"a\\\":\\\""
            + "x".repeat(16 * 1024) + "\\\"}\",\"relays\":[\"wss://a.b\"]}")));
        assertEquals("邀请链接需包含 1 至 8 个中继地址。", reason(LOOPBACK + payload("[]")));
        // Nine relays exceed the limit of eight; the count is refused even though all nine are the
        // same address.
        assertEquals("邀请链接需包含 1 至 8 个中继地址。", reason(LOOPBACK + payload(
            "[\"wss://a.b\",\"wss://a.b\",\"wss://a.b\",\"wss://a.b\",\"wss://a.b\",\"wss://a.b\",\"wss://a.b\",\"wss://a.b\",\"wss://a.b\"]")));
        // One relay each: wrong scheme, user info, an octet of 256, port 0, a zone id and a space.
        for (String relay : new String[] {"https://a.b", "wss://user@a.b", "wss://256.1.1.1", "wss://a.b:0", "wss://[::1%eth0]", "wss://a b"}) {
            assertEquals(relay, "邀请链接含有无效的中继地址。", reason(LOOPBACK + payload("[" + org.json.JSONObject.quote(relay) + "]")));
        }
        try {
            // Creating a link with no relays fails with the version or fields message, not the
            // relay count message.
            InvitationLink.create(TICKET, Collections.emptyList());
            fail("a link needs a relay");
        } catch (IllegalArgumentException expected) {
            assertEquals("邀请链接的版本或字段无效。", expected.getMessage());
        }
    }
}
