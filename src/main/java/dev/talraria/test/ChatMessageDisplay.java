/*
 * Turns raw, loosely typed message fields into display decisions: a send-result string maps to a
 * status, a system message body is parsed as JSON to detect member-added notices, and sent kind-9
 * messages with a 64-hex id get a publication label. Each check tests the type before casting, so
 * a wrong type gives the fallback value.
 */
package dev.talraria.test;

import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

final class ChatMessageDisplay {

    enum SendStatus { CONFIRMED, PENDING, ACCEPTED_UNKNOWN, FAILED, UNKNOWN }
    /**
     * 2^53 − 1, the largest integer a double holds exactly; a larger timestamp counts as
     * unconfirmed.
     */
    private static final double MAX_SAFE_INTEGER = 9_007_199_254_740_991d;
    private static final Pattern MESSAGE_ID =
        Pattern.compile("[0-9a-fA-F]{64}");

    private ChatMessageDisplay() {}

    static SendStatus sendStatus(Object result) {
        if ("published".equals(result)) return SendStatus.CONFIRMED;
        if ("accepted_pending".equals(result)) return SendStatus.PENDING;
        if ("completion_unknown".equals(result)) return SendStatus.ACCEPTED_UNKNOWN;
        return SendStatus.UNKNOWN;
    }

    static boolean isSharedHistory(Object value) {
        return Boolean.TRUE.equals(value);
    }

    static String groupActivityType(String body) {
        try {
            // optString yields "" when the key is absent, so a missing key and malformed JSON both
            // give "".
            return new JSONObject(body).optString("system_type");
        } catch (JSONException e) {
            return "";
        }
    }

    static boolean isMemberJoinNotice(Object messageType, Object body) {
        return "system".equals(messageType) && body instanceof String
            && "member_added".equals(groupActivityType((String) body));
    }

    static String publicationStatus(
        Object state, Object kind, Object messageId, Object publishedAt
    ) {
        // No label at all unless the message is sent, its kind is exactly 9 and the id is 64 hex
        // digits in either case.
        if (!"sent".equals(state) || !(kind instanceof Number)
            || ((Number) kind).doubleValue() != 9d
            || !(messageId instanceof String)
            || !MESSAGE_ID.matcher((String) messageId).matches()) {
            return "";
        }
        if (!(publishedAt instanceof Number)) return "暂无发布确认";
        double time = ((Number) publishedAt).doubleValue();
        // NaN also lands here, since Math.floor(NaN) != NaN; 1.5 and -1 are rejected too.
        if (time < 0d || time > MAX_SAFE_INTEGER || Math.floor(time) != time) {
            return "暂无发布确认";
        }
        return "发布已确认";
    }
}
