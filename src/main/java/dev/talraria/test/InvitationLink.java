/*
 * Builds and parses invitation links of the form address + "#pdcn-invite=" + unpadded base64url of
 * a JSON object with exactly the keys v (1), ticket and relays. parse trims the input, checks the
 * address, decodes the payload canonically, pre-scans the JSON tokens in strictReader, and reads
 * them with JsonReader, rejecting duplicate or unknown keys. It then checks that the ticket is one
 * JSON object. create applies the same ticket and relay checks and targets the loopback address on
 * port 8793.
 */
package dev.talraria.test;

import android.util.JsonReader;
import android.util.JsonToken;

import java.io.IOException;
import java.io.StringReader;
import java.net.IDN;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Strictly bounds and parses PDCN invitation links. */
final class InvitationLink {

    private static final String FRAGMENT = "#pdcn-invite=";
    private static final int MAX_RELAYS = 8;
    /**
     * Counted in chars of the untrimmed input, before any other work.
     */
    static final int MAX_LINK_LENGTH = 131_072;
    private static final int MAX_RELAY_BYTES = 2048;
    private static final int MAX_TICKET_BYTES = 16 * 1024;
    private static final Pattern LOOPBACK =
        Pattern.compile("http://127\\.0\\.0\\.1:([0-9]{1,5})/?");
    /**
     * A host of up to 253 letters, digits, dots and hyphens, an optional port, and an optional
     * path of unreserved or sub-delimiter characters and %XX escapes; '?' is not allowed, so
     * queries fail.
     */
    private static final Pattern HOSTED = Pattern.compile(
        "https://([a-z0-9.-]{1,253})(?::([0-9]{1,5}))?(?:/(?:[a-z0-9._~!$&'()*+,;=:@/-]|%[0-9a-f]{2})*+)?",
        Pattern.CASE_INSENSITIVE);
    /**
     * One DNS label: 1–63 chars, with no leading or trailing hyphen.
     */
    private static final Pattern HOST_LABEL = Pattern.compile(
        "[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?", Pattern.CASE_INSENSITIVE);
    private static final Pattern BASE64URL = Pattern.compile("[A-Za-z0-9_-]+");
    /**
     * Group 1 is the authority, which ends at the first slash, backslash, ? or #; a path may
     * follow, but a query, fragment or backslash fails the match.
     */
    private static final Pattern RELAY =
        Pattern.compile("wss?://([^/\\\\?#]+)(?:/[^\\\\?#]*)?", Pattern.CASE_INSENSITIVE);
    /**
     * JSON's literal and number grammar: no leading '+', no leading zeros such as 01, and a
     * fraction or exponent needs digits.
     */
    private static final Pattern JSON_ATOM = Pattern.compile(
        "true|false|null|-?(?:0|[1-9][0-9]*+)(?:\\.[0-9]++)?(?:[eE][+-]?[0-9]++)?");

    final String ticket;
    final List<String> relays;

    private InvitationLink(String ticket, List<String> relays) {
        this.ticket = ticket;
        this.relays = Collections.unmodifiableList(relays);
    }

    String groupName() {
        return invitationField("group_name");
    }

    String embeddedIssuer() {
        String value = invitationField("issuer");
        // Accepts only lowercase hex; an uppercase issuer yields null.
        return value == null || !value.matches("[0-9a-f]{64}") ? null : value;
    }

    private String invitationField(String key) {
        try {
            // Reparsed on each call. A ticket with no object under "invitation" throws
            // JSONException and gives null, as do absent, non-string or blank values.
            Object value = new JSONObject(ticket).getJSONObject("invitation").opt(key);
            return value instanceof String && !((String) value).trim().isEmpty()
                ? (String) value : null;
        } catch (JSONException e) {
            return null;
        }
    }

    static String create(String ticket, List<String> relays) throws JSONException {
        validateTicket(ticket);
        if (relays.isEmpty() || relays.size() > MAX_RELAYS) throw fieldsError();
        for (String relay : relays) if (!validRelay(relay)) throw fieldsError();
        JSONObject value = new JSONObject()
            .put("v", 1).put("ticket", ticket).put("relays", new JSONArray(relays));
        // Unpadded URL-safe Base64, the only form decode accepts.
        return "http://127.0.0.1:8793/" + FRAGMENT + Base64.getUrlEncoder()
            .withoutPadding().encodeToString(value.toString().getBytes(StandardCharsets.UTF_8));
    }

    static InvitationLink parse(String input) {
        if (input == null) throw new IllegalArgumentException("请输入完整的 PDCN 邀请链接。");
        if (input.length() > MAX_LINK_LENGTH) throw new IllegalArgumentException("邀请链接过长，请使用邀请文件。");
        // Trims with linkWhitespace, which also covers Unicode space separators, the BOM and the
        // line and paragraph separators that String.trim leaves.
        int start = 0;
        int end = input.length();
        while (start < end && linkWhitespace(input.charAt(start))) start++;
        while (end > start && linkWhitespace(input.charAt(end - 1))) end--;
        String candidate = input.substring(start, end);
        int marker = candidate.indexOf('#');
        if (marker < 0 || !candidate.startsWith(FRAGMENT, marker)) throw addressError();
        if (!validAddress(candidate.substring(0, marker))) throw addressError();
        String json = decode(candidate.substring(marker + FRAGMENT.length()));
        String ticket = null;
        List<String> relays = null;
        // Records that v was seen, so a second v is rejected like a duplicate ticket or relays
        // key.
        boolean version = false;
        try (JsonReader reader = strictReader(json)) {
            reader.beginObject();
            while (reader.hasNext()) switch (reader.nextName()) {
                case "v":
                    // nextDouble compares numerically, so 1, 1.0 and 1e0 all pass.
                    if (version || reader.peek() != JsonToken.NUMBER
                        || reader.nextDouble() != 1d) throw fieldsError();
                    version = true;
                    break;
                case "ticket":
                    if (ticket != null || reader.peek() != JsonToken.STRING) throw fieldsError();
                    ticket = reader.nextString();
                    break;
                case "relays":
                    if (relays != null) throw fieldsError();
                    relays = readRelays(reader);
                    break;
                default:
                    throw fieldsError();
            }
            reader.endObject();
            // END_DOCUMENT rules out anything after the closing brace.
            if (!version || ticket == null || relays == null
                || reader.peek() != JsonToken.END_DOCUMENT) throw fieldsError();
        } catch (IOException | IllegalStateException | NumberFormatException e) {
            throw formatError();
        }
        // The ticket string must itself be a single JSON object within the size limit.
        validateTicket(ticket);
        return new InvitationLink(ticket, relays);
    }

    private static boolean validAddress(String address) {
        Matcher loopback = LOOPBACK.matcher(address);
        if (loopback.matches()) return validPort(loopback.group(1));
        Matcher hosted = HOSTED.matcher(address);
        if (!hosted.matches() || hosted.group(2) != null && !validPort(hosted.group(2))) return false;
        // Limit -1 keeps empty labels, so "a..b" or a trailing dot fails HOST_LABEL.
        for (String label : hosted.group(1).split("\\.", -1)) {
            if (!HOST_LABEL.matcher(label).matches()) return false;
        }
        return true;
    }

    private static String decode(String value) {
        // Rejects '=' padding, the standard '+' and '/' characters, and an empty payload before
        // decoding.
        if (!BASE64URL.matcher(value).matches()) throw formatError();
        try {
            byte[] bytes = Base64.getUrlDecoder().decode(value);
            // Re-encoding must reproduce the input, which rejects non-zero trailing bits: "QR"
            // decodes to one byte that re-encodes as "QQ".
            if (!Base64.getUrlEncoder().withoutPadding().encodeToString(bytes).equals(value)) {
                throw formatError();
            }
            // A fresh decoder reports malformed UTF-8 instead of substituting replacement
            // characters.
            return StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes)).toString();
        } catch (CharacterCodingException | IllegalArgumentException e) {
            throw formatError();
        }
    }

    private static void validateTicket(String value) {
        // UTF-8 length is never below the char count, so the cheap check rejects oversized strings
        // before they are encoded.
        if (value.length() > MAX_TICKET_BYTES
            || value.getBytes(StandardCharsets.UTF_8).length > MAX_TICKET_BYTES) {
            throw new IllegalArgumentException("邀请票据过大，请使用邀请文件。");
        }
        if (!StandardCharsets.UTF_8.newEncoder().canEncode(value)) throw ticketError();
        // strictReader's formatError is an IllegalArgumentException, so the catch reports it as
        // ticketError.
        try (JsonReader reader = strictReader(value)) {
            if (reader.peek() != JsonToken.BEGIN_OBJECT) throw ticketError();
            // Walks the whole object; the next peek then rejects any second value.
            reader.skipValue();
            if (reader.peek() != JsonToken.END_DOCUMENT) throw ticketError();
        } catch (IOException | IllegalStateException | IllegalArgumentException e) {
            throw ticketError();
        }
    }

    private static List<String> readRelays(JsonReader reader) throws IOException {
        if (reader.peek() != JsonToken.BEGIN_ARRAY) throw fieldsError();
        List<String> relays = new ArrayList<>();
        reader.beginArray();
        while (reader.hasNext()) {
            // Checked before each element is read, so a ninth relay fails; an empty array fails
            // after the loop.
            if (relays.size() == MAX_RELAYS) throw relayCountError();
            if (reader.peek() != JsonToken.STRING) throw relayError();
            String relay = reader.nextString();
            if (!validRelay(relay)) throw relayError();
            relays.add(relay);
        }
        reader.endArray();
        if (relays.isEmpty()) throw relayCountError();
        return relays;
    }

    private static boolean validRelay(String relay) {
        if (relay.length() > MAX_RELAY_BYTES) return false;
        if (relay.getBytes(StandardCharsets.UTF_8).length > MAX_RELAY_BYTES
            || !StandardCharsets.UTF_8.newEncoder().canEncode(relay)) return false;
        for (int i = 0; i < relay.length(); i++) {
            char value = relay.charAt(i);
            // Control characters, DEL or any linkWhitespace anywhere in the relay reject it.
            if (value < 0x20 || value == 0x7f || linkWhitespace(value)) return false;
        }
        Matcher matcher = RELAY.matcher(relay);
        if (!matcher.matches()) return false;
        String authority = matcher.group(1);
        if (authority.indexOf('@') >= 0) return false;
        try {
            if (authority.startsWith("[")) {
                int end = authority.indexOf(']');
                // Bracketed IPv6 allows no '%' zone index and only an optional :port after ']',
                // and URI must find a host in it.
                return end > 0 && authority.indexOf('%') < 0
                    && validRelayPort(authority.substring(end + 1))
                    && URI.create("ws://" + authority).getHost() != null;
            }
            int colon = authority.indexOf(':');
            String host = colon < 0 ? authority : authority.substring(0, colon);
            // Example: "relay.example:443" gives host "relay.example" and the port text ":443",
            // which validRelayPort expects with its colon.
            if (host.isEmpty() || colon >= 0 && !validRelayPort(authority.substring(colon))) return false;
            // URI.create and IDN.toASCII throw IllegalArgumentException on illegal input, and the
            // catch turns that into false.
            String ascii = IDN.toASCII(URI.create("ws://" + host).getAuthority());
            return ascii.matches("[A-Za-z0-9_.-]+") && validIpOrDomain(ascii);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }
    private static boolean validRelayPort(String port) {
        return port.isEmpty() || port.charAt(0) == ':' && validPort(port.substring(1));
    }

    private static boolean validPort(String value) {
        if (value.isEmpty()) return false;
        int port = 0;
        for (int i = 0; i < value.length(); i++) {
            char digit = value.charAt(i);
            if (digit < '0' || digit > '9') return false;
            port = port * 10 + digit - '0';
            // Stops as soon as the value passes 65535, so long digit strings cannot overflow.
            // Leading zeros are allowed, and 0 is rejected.
            if (port > 65535) return false;
        }
        return port != 0;
    }

    private static boolean validIpOrDomain(String authority) {
        String host = authority.endsWith(".")
            ? authority.substring(0, authority.length() - 1) : authority;
        String[] labels = host.split("\\.", -1);
        String last = labels[labels.length - 1];
        if (!last.matches("[0-9]+") && !last.matches("0[xX][0-9a-fA-F]*")) return !host.isEmpty();
        if (labels.length > 4) return false;
        for (int i = 0; i < labels.length; i++) {
            long value = ipv4Number(labels[i]);
            long maximum = i == labels.length - 1 ? 1L << (8 * (5 - labels.length)) : 256L;
            if (value < 0 || value >= maximum) return false;
        }
        return true;
    }

    private static long ipv4Number(String label) {
        if (!label.matches("[0-9]+|0[xX][0-9a-fA-F]*")) return -1;
        boolean hex = label.startsWith("0x") || label.startsWith("0X");
        // The prefix 0x means hex and another leading zero means octal: "010" is 8, "0x1F" is 31,
        // and "09" fails because 9 is not an octal digit.
        int radix = hex ? 16 : label.length() > 1 && label.startsWith("0") ? 8 : 10;
        String digits = hex ? label.substring(2) : label;
        long value = 0;
        for (int i = 0; i < digits.length(); i++) {
            int digit = Character.digit(digits.charAt(i), radix);
            value = value * radix + digit;
            // Values above 2^32-1 are rejected as they accumulate, which keeps them within a long.
            if (digit < 0 || value > 0xffff_ffffL) return -1;
        }
        return value;
    }

    /**
     * Tokenizes the text before JsonReader sees it: delimiters are skipped, strings go through
     * jsonStringEnd, and anything else must be a JSON_ATOM that ends at a delimiter or at the end
     * of the text. Nesting is left to JsonReader. Example: "01" matches the atom "0", but '1' is
     * not a delimiter, so formatError is thrown.
     */
    private static JsonReader strictReader(String json) {
        Matcher atom = JSON_ATOM.matcher(json);
        for (int i = 0; i < json.length(); ) {
            char value = json.charAt(i);
            if (jsonDelimiter(value)) {
                i++;
            } else if (value == '"') {
                i = jsonStringEnd(json, i + 1);
            } else {
                atom.region(i, json.length());
                if (!atom.lookingAt() || atom.end() < json.length()
                    && !jsonDelimiter(json.charAt(atom.end()))) throw formatError();
                i = atom.end();
            }
        }
        return new JsonReader(new StringReader(json));
    }

    private static int jsonStringEnd(String json, int i) {
        while (i < json.length()) {
            char value = json.charAt(i++);
            if (value == '"') return i;
            if (value < 0x20) throw formatError();
            if (value == '\\') {
                if (i == json.length()) break;
                char escaped = json.charAt(i++);
                if (escaped == 'u') {
                    if (json.length() - i < 4) break;
                    for (int digit = 0; digit < 4; digit++) {
                        if ("0123456789abcdefABCDEF".indexOf(json.charAt(i++)) < 0) throw formatError();
                    }
                } else if ("\"\\/bfnrt".indexOf(escaped) < 0) {
                    throw formatError();
                }
            }
        }
        throw formatError();
    }

    private static boolean jsonDelimiter(char value) {
        return "{}[],: \n\r\t".indexOf(value) >= 0;
    }

    private static boolean linkWhitespace(char value) {
        return value >= 0x09 && value <= 0x0d || value == 0xfeff
            || value == '\u2028' || value == '\u2029'
            || Character.getType(value) == Character.SPACE_SEPARATOR;
    }

    private static IllegalArgumentException addressError() {
        return new IllegalArgumentException("请输入有效的 PDCN 邀请链接。");
    }

    private static IllegalArgumentException formatError() {
        return new IllegalArgumentException("邀请链接的内容格式无效。");
    }

    private static IllegalArgumentException fieldsError() {
        return new IllegalArgumentException("邀请链接的版本或字段无效。");
    }

    private static IllegalArgumentException ticketError() {
        return new IllegalArgumentException("邀请票据的 JSON 格式无效。");
    }

    private static IllegalArgumentException relayCountError() {
        return new IllegalArgumentException("邀请链接需包含 1 至 8 个中继地址。");
    }

    private static IllegalArgumentException relayError() {
        return new IllegalArgumentException("邀请链接含有无效的中继地址。");
    }
}
