/*
 * Exercises MessengerActivity end to end: the group list, the language switch, the new-group form
 * and its checks, chat history paging, sending with its failed and uncertain outcomes, sync
 * timing, the profile editor with the system image picker, and member removal. createInApp fills
 * the new-group dialog in a fresh activity, leaving the created group open. Other tests create
 * groups through Fixture and open them directly. Stored state carries over between activity
 * instances in a test, so a second activity shows what was remembered. Failures are forced by
 * replacing or moving files under the fixture home during a send.
 */
package dev.talraria.test;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The jobs of the launcher activity, driven as a user would through the pdcn_cli stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MessengerActivityTest {

    /**
     * Creates a group through the dialog as a user would and returns the activity showing that
     * group's chat; callers read the stored group back through Fixture.data().
     */
    private static MessengerActivity createInApp(String title, String nickname) {
        MessengerActivity activity = Fixture.messenger();
        Ui.tap(Ui.root(activity), "新建群聊");
        Ui.type(Ui.dialogRoot(), "群名称", title);
        Ui.type(Ui.dialogRoot(), "群内昵称", nickname);
        Ui.positive();
        return activity;
    }

    @Test
    public void groupListShowsGroupsAndReopensTheLastActiveGroup() throws Exception {
        MessengerActivity first = Fixture.messenger();
        assertTrue(Ui.shows(Ui.root(first), "还没有群聊。创建一个，或打开朋友发来的邀请链接。"));
        createInApp("Family", "Ann");

        // A new instance reopens the group that createInApp left open, which the message input
        // hint shows. Going back then reveals the list with Family and the owner badge.
        MessengerActivity again = Fixture.messenger();
        assertTrue("the last group reopens", Ui.shows(Ui.root(again), "输入消息"));
        again.onBackPressed();
        Ui.settle();
        assertTrue(Ui.shows(Ui.root(again), "Family"));
        assertTrue(Ui.shows(Ui.root(again), "群主"));
    }

    @Test
    public void languageSwitchesEveryLabelAndIsRemembered() {
        MessengerActivity activity = Fixture.messenger();
        Ui.tap(Ui.root(activity), "English");
        assertTrue(Ui.shows(Ui.root(activity), "New group"));
        assertTrue(Ui.shows(Ui.root(activity), "Join a group"));
        // A fresh activity offers the Chinese button, showing that the English choice was stored.
        assertTrue(Ui.shows(Ui.root(Fixture.messenger()), "中文"));
    }

    @Test
    public void newGroupIsCreatedAndOpenedWhileBadFormsShowTheirErrors() throws Exception {
        MessengerActivity activity = Fixture.messenger();
        Ui.tap(Ui.root(activity), "新建群聊");
        // Submitting the empty form keeps the dialog open and shows the validation message.
        Ui.positive();
        assertTrue(Ui.shows(Ui.dialogRoot(), "请填写群名称和 1–32 个字符的昵称。"));

        Ui.type(Ui.dialogRoot(), "群名称", "Family");
        Ui.type(Ui.dialogRoot(), "群内昵称", "Ann");
        Ui.tap(Ui.dialogRoot(), "中继设置");
        // Nine addresses separated by spaces are read as nine relays, one over the limit of eight
        // in the error.
        Ui.type(Ui.dialogRoot(), "每行一个中继地址", "wss://1.example wss://2.example wss://3.example "
            + "wss://4.example wss://5.example wss://6.example wss://7.example wss://8.example wss://9.example");
        Ui.positive();
        assertTrue(Ui.shows(Ui.dialogRoot(), "请选择 1–8 个中继。"));

        // The same address given twice becomes a single relay, as the stored list checked below
        // shows.
        Ui.type(Ui.dialogRoot(), "每行一个中继地址", "wss://1.example\nwss://1.example");
        Ui.positive();
        assertTrue(Ui.shows(Ui.root(activity), "Family"));
        assertTrue(Ui.shows(Ui.root(activity), "输入消息"));
        MessengerData.Group group = Fixture.data().groups().get(0);
        assertEquals("Ann", group.nickname);
        assertTrue(group.owner && group.active);
        assertEquals(java.util.Collections.singletonList("wss://1.example"), group.relays);
    }

    @Test
    public void historyShowsTheNewestThirtyAndLoadsEarlierMessages() throws Exception {
        Fixture.create("g-history", "History");
        // With 31 messages, m1 stays hidden until the earlier page is loaded, and after that no
        // older page is offered.
        for (int index = 1; index <= 31; index++) Fixture.cli("g-history", "send", "--", "m" + index);
        MessengerActivity activity = Fixture.open("g-history");
        assertTrue(Ui.shows(Ui.root(activity), "m31"));
        assertFalse(Ui.shows(Ui.root(activity), "m1"));
        Ui.tap(Ui.root(activity), "查看更早的消息");
        assertTrue(Ui.shows(Ui.root(activity), "m1"));
        assertFalse(Ui.shows(Ui.root(activity), "查看更早的消息"));
    }

    @Test
    public void sendPublishesTextAndFailedOrUncertainSendsCanBeRestored() throws Exception {
        MessengerActivity activity = createInApp("Family", "Ann");
        String scope = Fixture.data().groups().get(0).scope;
        Ui.type(Ui.root(activity), "输入消息", "hello");
        Ui.tap(Ui.root(activity), "发送");
        assertTrue(Ui.shows(Ui.root(activity), "hello"));
        assertTrue(Ui.shows(Ui.root(activity), "已发布到中继。"));
        // The sender line starts with the nickname followed by a separator.
        assertTrue(Ui.showsPart(Ui.root(activity), "Ann · "));

        // 16 KiB plus one character is refused as too long.
        Ui.type(Ui.root(activity), "输入消息", "x".repeat(16 * 1024 + 1));
        Ui.tap(Ui.root(activity), "发送");
        assertTrue(Ui.shows(Ui.root(activity), "消息太长。"));

        // The profile cannot be staged: the send never starts and the text comes back.
        Path exchange = Paths.get(Fixture.home(), "exchange", scope);
        // Deleting and recreating leaves an empty regular file at the scope's exchange path.
        Files.delete(exchange);
        Files.createFile(exchange);
        Ui.type(Ui.root(activity), "输入消息", "lost");
        Ui.tap(Ui.root(activity), "发送");
        assertTrue(Ui.shows(Ui.root(activity), "发送失败，发送内容已保留。"));
        // The failed text returns to the input field, where it is found by its own content.
        assertEquals("lost", Ui.<TextView>find(Ui.root(activity), "lost").getText().toString());
        // Text typed while a failing send runs is kept; the failed text waits behind its button.
        Ui.find(Ui.root(activity), "发送").performClick();
        // The new text is typed before Ui.settle, so it lands while the failing send is still
        // pending.
        Ui.<TextView>find(Ui.root(activity), "输入消息").setText("newer");
        Ui.settle();
        Ui.tap(Ui.root(activity), "恢复未发送的消息");
        // Restoring puts the newer text first, then a blank line, then the failed text.
        assertEquals("newer\n\nlost", Ui.<TextView>find(Ui.root(activity), "newer\n\nlost").getText().toString());
        // Removing the file lets later sends stage again.
        Files.delete(exchange);
        Ui.<TextView>find(Ui.root(activity), "newer\n\nlost").setText("");

        // The relays lose the group mid-send: the outcome is uncertain and kept for review.
        Path relay = Files.list(Paths.get(Fixture.home(), "relays")).findFirst().get();
        Path aside = relay.resolveSibling("aside");
        // The first relay entry is hidden only during the tap, so the send cannot be confirmed,
        // but the relay state is back in place afterwards.
        Files.move(relay, aside);
        Ui.type(Ui.root(activity), "输入消息", "maybe");
        Ui.tap(Ui.root(activity), "发送");
        Files.move(aside, relay);
        assertTrue(Ui.shows(Ui.root(activity), "暂时无法确认是否发送。请先同步。"));
        // Reviewing the pending message and accepting it puts it in the chat and removes the
        // review button.
        Ui.tap(Ui.root(activity), "核对待确认的消息");
        assertTrue(Ui.shows(Ui.dialogRoot(), "maybe"));
        Ui.positive();
        assertTrue(Ui.shows(Ui.root(activity), "maybe"));
        assertFalse(Ui.shows(Ui.root(activity), "核对待确认的消息"));
    }

    @Test
    public void syncNowAndAutomaticSyncBringOtherMembersMessages() throws Exception {
        Fixture.create("g-owner", "Team");
        Fixture.join("g-owner", "g-member");
        MessengerActivity activity = Fixture.open("g-owner");
        Fixture.cli("g-member", "send", "--", "from member");
        Fixture.menu(activity, "立即同步");
        assertTrue(Ui.shows(Ui.root(activity), "from member"));

        Fixture.cli("g-member", "send", "--", "second");
        // Twenty seconds of looper time is one automatic sync interval in this activity.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(20));
        Ui.settle();
        assertTrue("the 20 s automatic sync", Ui.shows(Ui.root(activity), "second"));

        Fixture.menu(activity, "暂停自动同步");
        assertTrue(Ui.shows(Ui.root(activity), "已暂停自动同步。"));
        Fixture.cli("g-member", "send", "--", "third");
        // While sync is paused, even 40 seconds, two intervals, brings no new message.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(40));
        Ui.settle();
        assertFalse(Ui.shows(Ui.root(activity), "third"));
        Fixture.menu(activity, "开启自动同步");
        assertTrue(Ui.shows(Ui.root(activity), "自动同步已开启。"));
    }

    @Test
    public void groupProfileSavesNicknameAndPictureFromTheImagePicker() throws Exception {
        MessengerActivity activity = createInApp("Family", "Ann");
        Fixture.menu(activity, "编辑群内资料");
        Ui.type(Ui.dialogRoot(), "群内昵称", "Bea");
        Ui.tap(Ui.dialogRoot(), "选择头像");
        // The picker request is recorded instead of launched, and its result is delivered by hand
        // below.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());

        // A red 300×200 image, which is not square, checks that the saved avatar renders at 56×56.
        Bitmap image = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 100, png);
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
            new Intent().setData(Ui.serve("face.png", png.toByteArray())));
        Ui.settle();
        assertTrue("the picture can be removed once chosen", Ui.shows(Ui.dialogRoot(), "移除"));
        Ui.positive();

        MessengerData.Group group = Fixture.data().groups().get(0);
        assertEquals("Bea", group.nickname);
        Bitmap avatar = MessengerAvatar.render(group.avatar);
        assertNotNull(avatar);
        assertEquals(56, avatar.getWidth());
        assertEquals(56, avatar.getHeight());
    }

    @Test
    public void ownerRemovesAMemberAndTheRemovedMemberSeesItHasLeft() throws Exception {
        Fixture.create("g-owner", "Team");
        String member = Fixture.join("g-owner", "g-member");
        // A profile file sent with the member's message gives the name Bob, which the members
        // dialog takes from the history.
        File profile = new File(Fixture.home(), "bob.json");
        Files.write(profile.toPath(), "{\"displayName\":\"Bob\"}".getBytes());
        Fixture.cli("g-member", "send", "--profile-file", profile.getPath(), "--", "hi");

        MessengerActivity activity = Fixture.open("g-owner");
        Fixture.menu(activity, "立即同步");
        Ui.tap(Ui.root(activity), "成员");
        assertTrue(Ui.shows(Ui.dialogRoot(), "共 2 名成员"));
        assertTrue("names come from the history", Ui.shows(Ui.dialogRoot(), "Bob"));
        Ui.tap(Ui.dialogRoot(), "移除");
        Ui.positive();
        assertTrue(Ui.shows(Ui.root(activity), "成员已移除。"));
        // After removal the member's own report lists no members.
        assertEquals("[]", Fixture.cli("g-member", "members-report").getJSONArray("members").toString());
        assertFalse(member.isEmpty());

        // Back on the list, opening the entry marked as an ordinary member shows that the member's
        // copy of the group has left.
        activity.onBackPressed();
        Ui.settle();
        Ui.tap(Ui.root(activity), "普通成员");
        assertTrue(Ui.shows(Ui.root(activity), "你已离开这个群聊"));
    }
}
