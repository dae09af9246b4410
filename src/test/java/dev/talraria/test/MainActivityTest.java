/*
 * Drives MainActivity through its view tree with the Ui helpers, after Fixture has set up groups,
 * joins and messages from the command line. Each test taps buttons found by their labels, then
 * reads the status line or a dialog to check the outcome. Automatic sync is tested by advancing
 * the main looper's clock and then calling Ui.settle so pending work finishes before the
 * assertions.
 */
package dev.talraria.test;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The jobs of the file workflow's group and chat part, through the pdcn_cli stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Ui.find locates the group field by this string, so the field keeps it as its hint or label.
     */
    private static final String GROUP = "小写字母、数字或连字符";

    /**
     * Depends on layout order: the status line is the second text collected from the root, so
     * adding a text view above it shifts this index.
     */
    private static String status(MainActivity activity) {
        return Ui.texts(Ui.root(activity)).get(1);
    }

    @Test
    public void localGroupPickerFillsTheGroupAndTheLastActiveGroupIsRestored() throws Exception {
        Fixture.create("g-one", "One");
        Fixture.create("g-two", "Two");
        // With a null argument no group is preset, and the field shows android-test until the
        // picker fills it.
        MainActivity activity = Fixture.files(null);
        assertEquals("android-test", Ui.<TextView>find(Ui.root(activity), GROUP).getText().toString());
        Ui.tap(Ui.root(activity), "选择本机群组");
        Ui.choose("g-two");
        assertEquals("g-two", Ui.<TextView>find(Ui.root(activity), GROUP).getText().toString());
        Ui.tap(Ui.root(activity), "读取本机消息");
        assertEquals("本机没有消息。", status(activity));

        // A second activity restores g-two, which was picked and read in the first one, and its
        // status says the group was restored.
        MainActivity again = Fixture.files(null);
        assertEquals("g-two", Ui.<TextView>find(Ui.root(again), GROUP).getText().toString());
        assertEquals("已恢复上次使用的本机群组。可读取本机消息。", status(again));
    }

    @Test
    public void syncReportsMessagesAndRelayCountsAndRunsEveryThirtySeconds() throws Exception {
        Fixture.create("g-owner", "Team");
        Fixture.join("g-owner", "g-member");
        Fixture.cli("g-member", "send", "--", "hello owner");
        MainActivity activity = Fixture.files("g-owner");
        Ui.tap(Ui.root(activity), "同步群聊");
        // One message arrives from the member, and both relays configured for the group report
        // connected, giving 2/2.
        assertEquals("同步完成，收到 1 条消息。 中继已连接 2/2。", status(activity));
        assertTrue(Ui.showsPart(Ui.root(activity), "hello owner"));

        Ui.tap(Ui.root(activity), "开启自动同步");
        assertTrue(Ui.shows(Ui.root(activity), "关闭自动同步"));
        Fixture.cli("g-member", "send", "--", "tick");
        // Thirty seconds of looper time is one auto-sync interval, so the tick message shows only
        // if the timer fired.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(30));
        Ui.settle();
        assertTrue(Ui.showsPart(Ui.root(activity), "tick"));
    }

    @Test
    public void relayStatusDialogShowsTheLastSync() throws Exception {
        Fixture.create("g-owner", "Team");
        MainActivity activity = Fixture.files("g-owner");
        Ui.tap(Ui.root(activity), "中继状态");
        // Before any sync the dialog reports that there is no sync record yet.
        assertTrue(Ui.shows(Ui.dialogRoot(), "暂无同步记录。"));
        Ui.dialog().dismiss();
        // After a sync the same dialog shows the time of the last successful sync and one
        // connected row for each relay.
        Ui.tap(Ui.root(activity), "同步群聊");
        Ui.tap(Ui.root(activity), "中继状态");
        assertTrue(Ui.showsPart(Ui.dialogRoot(), "上次成功同步"));
        assertTrue(Ui.showsPart(Ui.dialogRoot(), "wss://relay.one · 已连接"));
        assertTrue(Ui.showsPart(Ui.dialogRoot(), "wss://relay.two · 已连接"));
    }

    @Test
    public void readsLocalMessagesAndReadsMore() throws Exception {
        Fixture.create("g-read", "Read");
        // Thirty-one messages are one more than the first read shows, so msg-01 appears only after
        // reading more.
        for (int index = 1; index <= 31; index++) Fixture.cli("g-read", "send", "--", String.format("msg-%02d", index));
        MainActivity activity = Fixture.files("g-read");
        Ui.tap(Ui.root(activity), "读取本机消息");
        assertEquals("本机消息 · g-read", status(activity));
        assertTrue(Ui.showsPart(Ui.root(activity), "msg-31"));
        assertFalse(Ui.showsPart(Ui.root(activity), "msg-01"));
        Ui.tap(Ui.root(activity), "读取更多本机消息");
        assertEquals("已读取本机消息。", status(activity));
        assertTrue(Ui.showsPart(Ui.root(activity), "msg-01"));
    }

    @Test
    public void sendsAMessage() throws Exception {
        Fixture.create("g-send", "Send");
        MainActivity activity = Fixture.files("g-send");
        // Sending with an empty field is refused with a prompt, and nothing is published.
        Ui.tap(Ui.root(activity), "发送消息");
        assertEquals("请先填写消息。", status(activity));
        Ui.type(Ui.root(activity), "写一条测试消息", "hello relays");
        Ui.tap(Ui.root(activity), "发送消息");
        assertEquals("消息已发布到中继。", status(activity));
        assertTrue(Ui.showsPart(Ui.root(activity), "hello relays\n发布已确认"));
        // A confirmed send clears the input field.
        assertEquals("", Ui.<TextView>find(Ui.root(activity), "写一条测试消息").getText().toString());
    }

    @Test
    public void membersDialogListsTheLocalMembers() throws Exception {
        Fixture.create("g-owner", "Team");
        // join returns the member's identity, which the dialog lists after the local label.
        String member = Fixture.join("g-owner", "g-member");
        MainActivity activity = Fixture.files("g-member");
        Ui.tap(Ui.root(activity), "本机成员");
        View dialog = Ui.dialogRoot();
        assertTrue(Ui.showsPart(dialog, "共 2 名成员"));
        assertTrue(Ui.showsPart(dialog, "本机 · " + member));
    }
}
