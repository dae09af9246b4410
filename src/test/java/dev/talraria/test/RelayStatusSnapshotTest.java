/*
 * Checks how RelayStatusSnapshot is built from a sync's relay rows and how describe renders it.
 * snapshot parses a JSON array text and passes time zero and the incomplete flag to fromSync,
 * which returns null for reports it will not summarise. describe turns a snapshot, or null, into
 * the text of the relay dialog.
 */
package dev.talraria.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RelayStatusSnapshotTest {

    private static RelayStatusSnapshot snapshot(String rows, boolean incomplete) throws Exception {
        return RelayStatusSnapshot.fromSync(new JSONArray(rows), 0L, incomplete);
    }

    @Test
    public void fromSyncCountsRowsAndRefusesMalformedOrUnattemptedReports() throws Exception {
        // Null input, an empty array, or any row that is not an object makes the whole report
        // null.
        assertNull(RelayStatusSnapshot.fromSync(null, 0L, false));
        assertNull(snapshot("[]", false));
        assertNull(snapshot("[{\"url\":\"wss://a.example\",\"status\":\"connected\"},1]", false));
        // An incomplete sync needs a row with an integer last_attempt_unix; a fractional value
        // does not count, and neither does a connected ftp address.
        assertNull("an incomplete sync that tried no relay",
            snapshot("[{\"url\":\"wss://a.example\",\"status\":\"unknown\"},{\"url\":\"ftp://b\",\"status\":\"connected\"}]", true));
        assertNotNull(snapshot("[{\"url\":\"wss://a.example\",\"status\":\"unknown\",\"last_attempt_unix\":5}]", true));
        assertNull(snapshot("[{\"url\":\"wss://a.example\",\"status\":\"unknown\",\"last_attempt_unix\":5.5}]", true));

        // Rows are counted by status alone: the row with a numeric url still adds to connected,
        // which gives 2 connected of 3.
        RelayStatusSnapshot counted = snapshot("[{\"url\":\"wss://a.example\",\"status\":\"connected\"},"
            + "{\"url\":\"wss://b.example\",\"status\":\"offline\"},{\"url\":7,\"status\":\"connected\"}]", false);
        assertEquals(2, counted.connected);
        assertEquals(3, counted.total);
    }

    @Test
    public void describeNumbersRepeatedAddressesAndTellsIncompleteReads() throws Exception {
        // With no snapshot and an incomplete read, a notice about this read comes before the
        // no-record line.
        assertEquals("此次无法取得中继状态。\n暂无同步记录。", RelayStatusSnapshot.describe(null, true));
        // Host case is folded and the default port and path are dropped, so the first two rows
        // share an address and are numbered (1) and (2). An out-of-range port cannot be shown, and
        // an unknown status reads as having no record.
        String text = RelayStatusSnapshot.describe(snapshot("[{\"url\":\"wss://A.example:443/x\",\"status\":\"connected\"},"
            + "{\"url\":\"wss://a.example\",\"status\":\"connecting\"},{\"url\":\"ws://[::1]:8080\",\"status\":\"offline\"},"
            + "{\"url\":\"wss://b.example:99999\",\"status\":\"?\"}]", false), false);
        assertTrue(text, text.startsWith("上次成功同步 "));
        assertTrue(text, text.endsWith("\nwss://a.example（1） · 已连接\nwss://a.example（2） · 连接中"
            + "\nws://[::1]:8080 · 未连接\n地址无法显示 · 尚无状态记录"));
        // An incomplete snapshot changes the heading from a successful sync to an unfinished one.
        assertTrue(RelayStatusSnapshot.describe(snapshot("[{\"url\":\"wss://a.example\",\"status\":\"offline\"}]", true), false)
            .startsWith("上次同步未完成 "));
    }
}
