/*
 * Drives the launcher, MessengerActivity, through invitation and join flows between an owner group
 * and joiner groups on one device. Helpers issue a link for g-owner and make a joiner apply with
 * it through MessengerData. Tests then act in dialogs and menus found by their text, or call
 * MessengerData directly for the other side. The main looper is idled where automatic polling must
 * run.
 */
package dev.talraria.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The launcher's invitation and join jobs, between two local groups of one device. */
@RunWith(RobolectricTestRunner.class)
public class InvitationJobsTest {

    private static String link() throws Exception {
        Fixture.create("g-owner", "Team");
        // Creates g-owner and issues a link for it; several tests call this only to set up that
        // owner.
        return Fixture.data().invite(Fixture.data().group("g-owner"), 3600, 2).link;
    }

    /** A joiner that has applied with the link and whose request has reached the relays. */
    private static MessengerData.Group applied(String link) throws Exception {
        MessengerData.Group group = Fixture.data().apply(InvitationLink.parse(link), "Zoe", "");
        // advanceAdmission must report WAITING here, or the owner's inbox would have nothing to
        // approve.
        assertEquals(MessengerData.JoinProgress.WAITING, Fixture.data().advanceAdmission(group));
        return group;
    }

    @Test
    public void ownerMakesAPrivateInvitationLinkAndCopiesIt() throws Exception {
        Fixture.create("g-owner", "Team");
        MessengerActivity activity = Fixture.open("g-owner");
        Fixture.menu(activity, "邀请新成员");
        // 21 is outside the 1 to 20 range, so the dialog shows an error and stays open; 3 is then
        // accepted and shown as 0 of 3 used.
        Ui.type(Ui.dialogRoot(), "1 到 20", "21");
        Ui.positive();
        assertTrue(Ui.shows(Ui.dialogRoot(), "请输入 1 到 20 之间的整数。"));
        Ui.type(Ui.dialogRoot(), "1 到 20", "3");
        Ui.positive();
        assertTrue(Ui.showsPart(Ui.dialogRoot(), "已使用 0 / 3"));

        Ui.tap(Ui.dialogRoot(), "复制邀请链接");
        assertTrue(Ui.shows(Ui.dialogRoot(), "已复制邀请链接。"));
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copied text must parse back as a link carrying the group name and both relays from
        // Fixture.create.
        InvitationLink copied = InvitationLink.parse(clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Team", copied.groupName());
        assertEquals(Arrays.asList("wss://relay.one", "wss://relay.two"), copied.relays);

        Ui.tap(Ui.dialogRoot(), "分享邀请链接");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The share goes through a chooser, and the text inside it must equal the copied link.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(clipboard.getPrimaryClip().getItemAt(0).getText().toString(), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void ownerManagesAndRevokesInvitations() throws Exception {
        link();
        MessengerActivity activity = Fixture.open("g-owner");
        Fixture.menu(activity, "管理邀请");
        assertTrue(Ui.showsPart(Ui.dialogRoot(), "可使用 · "));
        // After confirming, the row reads as revoked and its revoke button is gone.
        Ui.tap(Ui.dialogRoot(), "撤销");
        Ui.positive();
        assertTrue(Ui.showsPart(Ui.dialogRoot(), "已撤销 · "));
        assertFalse(Ui.shows(Ui.dialogRoot(), "撤销"));
    }

    @Test
    public void ownerApprovesAJoinRequestFromTheInbox() throws Exception {
        MessengerData.Group joiner = applied(link());
        MessengerActivity activity = Fixture.open("g-owner");
        Fixture.menu(activity, "入群申请");
        assertTrue(Ui.shows(Ui.dialogRoot(), "Zoe"));
        Ui.tap(Ui.dialogRoot(), "同意加入");
        Ui.positive();
        assertTrue(Ui.shows(Ui.root(activity), "已同意加入。"));
        // The joiner's poll must return "joined", proving the approval delivered a Welcome.
        assertEquals("the Welcome was delivered", "joined", Fixture.cli(joiner.scope, "poll-assisted-welcome").getString("status"));
        Fixture.menu(activity, "入群申请");
        assertTrue(Ui.shows(Ui.dialogRoot(), "暂无新的入群申请。"));
    }

    @Test
    public void joinsWithALinkFromTheJoinDialogAndReportsAnInvalidLink() throws Exception {
        String link = link();
        MessengerActivity activity = Fixture.messenger();
        Ui.tap(Ui.root(activity), "加入群聊");
        Ui.type(Ui.dialogRoot(), "粘贴邀请链接", link);
        Ui.positive();
        Ui.type(Ui.dialogRoot(), "群内昵称", "Zoe");
        Ui.tap(Ui.dialogRoot(), "申请加入");
        assertTrue(Ui.shows(Ui.root(activity), "等待群主确认"));
        // The joiner group is the first one not owned; it must be assisted, not yet active, and
        // titled from the link.
        MessengerData.Group waiting = Fixture.data().groups().stream().filter(group -> !group.owner).findFirst().get();
        assertTrue(waiting.assisted && !waiting.active);
        assertEquals("Team", waiting.title);

        // Inserting "x" at the start of the payload keeps the link's form but stops it parsing, so
        // the launcher reports that no usable link exists.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link.replace("#pdcn-invite=", "#pdcn-invite=x")));
        MessengerActivity viewed = Fixture.start(MessengerActivity.class, view);
        assertTrue(Ui.shows(Ui.root(viewed), "没有可用的 PDCN 邀请链接。"));
    }

    @Test
    public void viewAndSendIntentsOpenTheInvitation() throws Exception {
        String link = link();
        Fixture.start(MessengerActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        // A viewed link opens the join dialog titled with the group name; a shared text link below
        // opens the same dialog.
        assertTrue(Ui.shows(Ui.dialogRoot(), "此昵称和头像仅用于这个群聊。"));
        assertEquals("Team", shadowOf(Ui.dialog()).getTitle().toString());
        Ui.dialog().dismiss();
        Fixture.start(MessengerActivity.class,
            new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, link));
        assertEquals("Team", shadowOf(Ui.dialog()).getTitle().toString());
    }

    @Test
    public void joinProgressReachesJoinedOnCheckAndRevokedOnAutomaticPolling() throws Exception {
        Fixture.create("g-owner", "Team");
        MessengerData.Group owner = Fixture.data().group("g-owner");
        // Two single-use invites, one for each joiner, so approving one and revoking the other can
        // be told apart.
        MessengerData.IssuedInvite first = Fixture.data().invite(owner, 3600, 1);
        MessengerData.IssuedInvite second = Fixture.data().invite(owner, 3600, 1);
        MessengerData.Group joiner = applied(first.link);
        MessengerData.Group late = applied(second.link);

        MessengerActivity activity = Fixture.open(joiner.scope);
        assertTrue(Ui.shows(Ui.root(activity), "等待群主确认"));
        for (MessengerData.Application application : Fixture.data().inbox(owner)) {
            // Only the application made with the first invite is approved; the late joiner's stays
            // pending.
            if (application.invite.equals(first.details.id)) assertTrue(Fixture.data().approve(owner, application));
        }
        // Checking progress after approval opens the chat, which shows the message field and the
        // ordinary member role.
        Ui.tap(Ui.root(activity), "查看进度");
        assertTrue("joined: the chat opens", Ui.shows(Ui.root(activity), "输入消息"));
        assertTrue(Ui.shows(Ui.root(activity), "普通成员"));

        Fixture.data().revoke(owner, second.details);
        MessengerActivity waiting = Fixture.open(late.scope);
        // Idling the main looper for 20 seconds lets automatic polling run, which records the
        // revocation both on screen and as verifiedAdmission.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(20));
        Ui.settle();
        assertTrue(Ui.shows(Ui.root(waiting), "邀请已被撤销"));
        assertEquals(MessengerData.JoinProgress.REVOKED, Fixture.data().group(late.scope).verifiedAdmission);
    }

    @Test
    public void fileWorkflowActionsOpenMainActivity() throws Exception {
        Fixture.create("g-owner", "Team");
        MessengerActivity activity = Fixture.open("g-owner");
        Fixture.menu(activity, "旧版文件操作");
        // The file operations menu item starts MainActivity for this group, and the group name
        // must appear there.
        Intent manual = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), manual.getComponent().getClassName());
        MainActivity files = Fixture.start(MainActivity.class, manual);
        assertTrue(Ui.shows(Ui.root(files), "g-owner"));

        activity.onBackPressed();
        Ui.settle();
        Ui.tap(Ui.root(activity), "使用邀请文件或二维码图片");
        // From the group list, the file entry opens MainActivity without any scope extra.
        assertFalse(shadowOf(activity).getNextStartedActivity().hasExtra(MainActivity.EXTRA_SCOPE));

        // An older link without inviter details goes to the file workflow as shared text.
        String older = InvitationLink.create("{\"ticket\":1}", Arrays.asList("wss://relay.one"));
        Ui.tap(Ui.root(activity), "加入群聊");
        Ui.type(Ui.dialogRoot(), "粘贴邀请链接", older);
        Ui.positive();
        // The dialog explains that this link needs the file workflow, and confirming sends the
        // link as shared text to MainActivity, which shows it.
        assertTrue(Ui.shows(Ui.dialogRoot(), "此链接需要通过文件方式核对邀请者和完成入群。"));
        Ui.positive();
        Intent shared = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals(older, shared.getStringExtra(Intent.EXTRA_TEXT));
        MainActivity staged = Fixture.start(MainActivity.class, shared);
        assertTrue(Ui.shows(Ui.root(staged), older));
    }
}
