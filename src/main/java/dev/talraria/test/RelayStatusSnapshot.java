/*
 * Builds a snapshot from a JSON array of relay objects and renders it as multiline status text.
 * fromSync maps each relay to a display label and a status, counts connected relays, and returns
 * null for malformed input. describe prints the observation time and one line per relay, numbering
 * labels that occur more than once. endpointLabel normalizes ws and wss URLs for display.
 */
package dev.talraria.test;

import java.net.URI;
import java.net.URISyntaxException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** Last sync relay rows, retained with their observation time. */
final class RelayStatusSnapshot {
    private enum Status {
        CONNECTED("已连接"), CONNECTING("连接中"), OFFLINE("未连接"), UNKNOWN("尚无状态记录");
        private final String label;
        Status(String label) { this.label = label; }
        /**
         * Compares the raw JSON value, so a non-string, unrecognized or missing status maps to
         * UNKNOWN.
         */
        static Status fromWire(Object value) {
            if ("connected".equals(value)) return CONNECTED;
            if ("connecting".equals(value)) return CONNECTING;
            if ("offline".equals(value)) return OFFLINE;
            return UNKNOWN;
        }
    }
    private static final class Row {
        final String label;
        final String status;
        Row(String label, String status) { this.label = label; this.status = status; }
    }

    final int connected;
    final int total;
    private final List<Row> rows;
    private final long observedAt;
    private final boolean incomplete;

    private RelayStatusSnapshot(List<Row> rows, int connected, long observedAt, boolean incomplete) {
        this.rows = rows;
        this.connected = connected;
        this.total = rows.size();
        this.observedAt = observedAt;
        this.incomplete = incomplete;
    }

    static RelayStatusSnapshot fromSync(JSONArray array, long observedAt, boolean incomplete) {
        // A missing or empty array, or any element that is not an object, yields no snapshot.
        if (array == null || array.length() == 0) return null;
        List<Row> rows = new ArrayList<>();
        int connected = 0;
        boolean attempted = false;
        for (int index = 0; index < array.length(); index++) {
            JSONObject relay = array.optJSONObject(index);
            if (relay == null) return null;
            Object statusValue = relay.opt("status");
            String label = endpointLabel(relay.opt("url"));
            Status status = Status.fromWire(statusValue);
            rows.add(new Row(label == null ? "地址无法显示" : label, status.label));
            if (status == Status.CONNECTED) connected += 1;
            // A relay counts as attempted when its URL can be displayed and it either has a known
            // status or reports unknown with a valid non-negative whole-second attempt time.
            if (label != null && (status != Status.UNKNOWN
                    || "unknown".equals(statusValue) && isAttemptTime(relay.opt("last_attempt_unix")))) attempted = true;
        }
        // An incomplete sync with no attempted relay is dropped, so describe falls back to its
        // no-record text.
        return incomplete && !attempted ? null : new RelayStatusSnapshot(rows, connected, observedAt, incomplete);
    }

    static String describe(RelayStatusSnapshot snapshot, boolean currentReadIncomplete) {
        StringBuilder message = new StringBuilder(currentReadIncomplete ? "此次无法取得中继状态。\n" : "");
        if (snapshot == null) return message.append("暂无同步记录。").toString();
        message.append(snapshot.incomplete ? "上次同步未完成 " : "上次成功同步 ")
                .append(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM)
                        .format(new Date(snapshot.observedAt)));
        Map<String, Integer> totals = new HashMap<>();
        Map<String, Integer> seen = new HashMap<>();
        for (Row row : snapshot.rows) totals.merge(row.label, 1, Integer::sum);
        for (Row row : snapshot.rows) {
            message.append('\n').append(row.label);
            if (totals.get(row.label) > 1) message.append('（').append(seen.merge(row.label, 1, Integer::sum)).append('）');
            message.append(" · ").append(row.status);
        }
        return message.toString();
    }

    private static String endpointLabel(Object value) {
        if (!(value instanceof String)) return null;
        try {
            URI uri = new URI((String) value);
            String scheme = uri.getScheme();
            String host = uri.getHost();
            int port = uri.getPort();
            boolean secure = "wss".equalsIgnoreCase(scheme);
            // Accepts only ws or wss with a host. Hosts containing a percent sign, such as scoped
            // IPv6 addresses, and ports above 65535 are rejected.
            if (!secure && !"ws".equalsIgnoreCase(scheme)
                    || host == null
                    || host.indexOf('%') >= 0
                    || port > 65_535) return null;
            String authority = host.toLowerCase(Locale.ROOT);
            if (authority.indexOf(':') >= 0 && !authority.startsWith("[")) authority = "[" + authority + "]";
            int defaultPort = secure ? 443 : 80;
            // Default ports are left out: wss on 443 or ws on 80 gets no suffix, while wss on port
            // 8443 gets :8443.
            return (secure ? "wss://" : "ws://") + authority + (port < 0 || port == defaultPort ? "" : ":" + port);
        } catch (URISyntaxException ignored) {
            return null;
        }
    }

    private static boolean isAttemptTime(Object value) {
        if (!(value instanceof Number)) return false;
        double seconds = ((Number) value).doubleValue();
        // The upper bound is 2^53 - 1, the largest integer a double holds exactly, and the floor
        // test rejects fractions.
        return seconds >= 0 && seconds <= 9_007_199_254_740_991d && seconds == Math.floor(seconds);
    }
}
