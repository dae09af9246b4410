/*
 * Drives MainActivity, the file-based join screen, through Robolectric with real groups set up by
 * Fixture. Helpers create an invitation link for g-owner, build QR images and Welcome files, and
 * wrap shares in intents. Each test taps buttons and types into fields, which Ui finds by their
 * visible text or hint. It then checks the status line and, through the command runner, the local
 * group state. Shares sent to the launcher must be forwarded to MainActivity before they are
 * handled.
 */
package dev.talraria.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The file workflow's invitation, request and Welcome jobs, and the shares it takes in. */
@RunWith(RobolectricTestRunner.class)
public class FileWorkflowTest {
    /**
     * The hint of the invitation link field; Ui.type and field locate that field by this text.
     */
    private static final String LINK = "粘贴完整的 PDCN 邀请链接";

    /** An invitation link with fixed content, so that every run reads the same QR picture. */
    private static String fixedLink() throws Exception {
        return InvitationLink.create("{\"invitation\":{}}", Arrays.asList("wss://relay.example"));
    }

    private static String invitationLink() throws Exception {
        // The owner group gets the two relays set by Fixture.create, which the loaded link later
        // fills into the relay field.
        Fixture.create("g-owner", "Team");
        MessengerData data = new MessengerData(RuntimeEnvironment.getApplication());
        return data.invite(data.group("g-owner"), 3600, 2).link;
    }

    private static String status(MainActivity activity) {
        // The status line is the second text in the view tree (index 1); every status assertion
        // depends on that layout.
        return Ui.texts(Ui.root(activity)).get(1);
    }

    private static String field(MainActivity activity, String hint) {
        return Ui.<TextView>find(Ui.root(activity), hint).getText().toString();
    }

    private static byte[] qr(String text) throws Exception {
        // Encoding at 400 by 400 makes each matrix cell match one pixel, so the loop sets every
        // pixel black or white directly.
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 400, 400);
        Bitmap image = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 400; x++) {
            for (int y = 0; y < 400; y++) image.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 100, png);
        return png.toByteArray();
    }

    /** Prepares a join for g-join and has the owner approve it, as its desktop side does. */
    private static byte[] welcome(String link) throws Exception {
        // The ticket is written to a file for prepare-private-join, with the issuer key taken from
        // the link. The owner's approval then turns the request into the Welcome bytes that the
        // app will import.
        InvitationLink parsed = InvitationLink.parse(link);
        File ticket = new File(Fixture.home(), "ticket.json");
        Files.write(ticket.toPath(), parsed.ticket.getBytes(StandardCharsets.UTF_8));
        String request = new File(Fixture.home(), "request.json").getPath();
        String welcome = new File(Fixture.home(), "welcome.json").getPath();
        Fixture.cli("g-join", "prepare-private-join", "--invite", ticket.getPath(),
            "--issuer", parsed.embeddedIssuer(), "--output", request);
        Fixture.cli("g-owner", "approve-private-join", request, "--output", welcome);
        return Files.readAllBytes(Paths.get(welcome));
    }

    private static Intent shared(String type, Uri uri) {
        // A share like another app's: the file Uri goes in EXTRA_STREAM with read permission
        // granted.
        return new Intent(Intent.ACTION_SEND).setType(type).putExtra(Intent.EXTRA_STREAM, uri)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    /** A share arrives at the launcher, which hands it to the file workflow. */
    private static MainActivity receive(Intent share) {
        MessengerActivity launcher = Fixture.start(MessengerActivity.class, share);
        // The launcher must hand the share on rather than handle it; the forwarded intent is then
        // used to start MainActivity.
        Intent forwarded = shadowOf(launcher).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), forwarded.getComponent().getClassName());
        return Fixture.start(MainActivity.class, forwarded);
    }

    @Test
    public void importsAnInvitationFileThroughTheDocumentPicker() throws Exception {
        String ticket = InvitationLink.parse(invitationLink()).ticket;
        MainActivity activity = Fixture.files("g-join");
        Ui.tap(Ui.root(activity), "导入邀请文件");
        // The picked document is served as a Uri; the import must copy the ticket byte for byte
        // into exchange/g-join/invitation.json.
        Ui.pick(activity, Intent.ACTION_OPEN_DOCUMENT, Ui.serve("ticket.json", ticket.getBytes(StandardCharsets.UTF_8)));
        assertEquals("邀请已导入。请填写已核对的邀请者公钥和中继地址，再导出入群请求。", status(activity));
        assertEquals(ticket, new String(Files.readAllBytes(
            Paths.get(Fixture.home(), "exchange", "g-join", "invitation.json")), StandardCharsets.UTF_8));
    }

    @Test
    public void readsTheInvitationQrFromAPickedImage() throws Exception {
        String link = fixedLink();
        MainActivity activity = Fixture.files("g-join");
        Ui.tap(Ui.root(activity), "从图片读取邀请二维码");
        Ui.pick(activity, Intent.ACTION_OPEN_DOCUMENT, Ui.serve("qr.png", qr(link)));
        // Reading the image only fills the link field; the link is not loaded until the user taps
        // load.
        assertEquals("已填入图片中的邀请链接。请点「加载邀请链接」，再另行核对邀请者公钥。", status(activity));
        assertEquals(link, field(activity, LINK));
    }

    @Test
    public void loadsAnInvitationLinkAndReportsAnInvalidOne() throws Exception {
        String link = invitationLink();
        MainActivity activity = Fixture.files("g-join");
        // A plain URL without the invitation fragment is refused, and then the real link loads and
        // shows the two relays one per line.
        Ui.type(Ui.root(activity), LINK, "https://example.com/");
        Ui.tap(Ui.root(activity), "加载邀请链接");
        assertEquals("请输入有效的 PDCN 邀请链接。", status(activity));
        Ui.type(Ui.root(activity), LINK, link);
        Ui.tap(Ui.root(activity), "加载邀请链接");
        assertEquals("邀请链接已加载。请填写已另行核对的邀请者公钥，再生成入群请求。", status(activity));
        assertEquals("wss://relay.one\nwss://relay.two", field(activity, "每行填一个 wss:// 地址"));
    }

    @Test
    public void preparesExportsReexportsAndSharesAJoinRequest() throws Exception {
        String link = invitationLink();
        MainActivity activity = Fixture.files("g-join");
        Ui.type(Ui.root(activity), LINK, link);
        Ui.tap(Ui.root(activity), "加载邀请链接");
        // Exporting before an issuer key is entered is refused with a request to fill in the key
        // and relays.
        Ui.tap(Ui.root(activity), "生成并导出入群请求");
        assertEquals("请填写已核对的邀请者公钥和中继地址。", status(activity));
        Ui.type(Ui.root(activity), LINK, link);
        Ui.tap(Ui.root(activity), "加载邀请链接");
        // The issuer key embedded in the link stands for a key the user checked separately.
        Ui.type(Ui.root(activity), "填写已另行核对的公钥", InvitationLink.parse(link).embeddedIssuer());
        Ui.tap(Ui.root(activity), "生成并导出入群请求");
        ByteArrayOutputStream exported = new ByteArrayOutputStream();
        Uri target = Ui.receive("pdcn-request.json", exported);
        // Answering the create-document pick with target makes the app write the request into
        // exported.
        Ui.pick(activity, Intent.ACTION_CREATE_DOCUMENT, target);
        assertEquals("入群请求已保存。请把文件私下发回群主。", status(activity));
        JSONObject request = new JSONObject(exported.toString("UTF-8")).getJSONObject("request");
        // Exporting the request leaves the joining group in the pending state.
        assertEquals("pending", Fixture.cli("g-join", "describe-local-group").getString("state"));

        Ui.tap(Ui.root(activity), "分享已导出的入群请求");
        // The share goes through a chooser; the real share intent is its EXTRA_INTENT and must
        // point at the exported file.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(target, share.getParcelableExtra(Intent.EXTRA_STREAM));

        Ui.tap(Ui.root(activity), "重新导出入群请求");
        ByteArrayOutputStream again = new ByteArrayOutputStream();
        Ui.pick(activity, Intent.ACTION_CREATE_DOCUMENT, Ui.receive("again.json", again));
        // Re-export must write the same request object as the first export, not a newly prepared
        // one.
        assertEquals(request.toString(), new JSONObject(again.toString("UTF-8")).getJSONObject("request").toString());
    }

    @Test
    public void importsAWelcomeJoinsAndPublishesTheJoinReceipt() throws Exception {
        String link = invitationLink();
        // The owner posts before the join, so after syncing, the joiner must see this message
        // marked as shared pre-join history.
        Fixture.cli("g-owner", "send", "--", "before you came");
        byte[] welcome = welcome(link);
        MainActivity activity = Fixture.files("g-join");
        Ui.tap(Ui.root(activity), "导入 Welcome 并入群");
        Ui.pick(activity, Intent.ACTION_OPEN_DOCUMENT, Ui.serve("welcome.json", welcome));
        assertEquals("已入群。请同步群聊，向群主发送入群回执。", status(activity));
        // The join receipt waits for the first sync and shows as published to the relays once the
        // sync has run.
        assertTrue(Ui.shows(Ui.root(activity), "入群回执：等待首次同步"));
        Ui.tap(Ui.root(activity), "同步群聊");
        assertTrue(Ui.shows(Ui.root(activity), "入群回执：已发布到中继"));
        assertTrue(Ui.showsPart(Ui.root(activity), "before you came\n共享的入群前消息"));
    }

    @Test
    public void sharedLinkImageAndWelcomeAreStagedImportedOrCancelled() throws Exception {
        String link = invitationLink();
        // Text shared straight to MainActivity only stages the link in its field; loading it needs
        // a group and a tap.
        Intent text = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
            .setAction(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, link);
        MainActivity linked = Fixture.start(MainActivity.class, text);
        assertEquals("已填入分享的邀请链接。请选择本机群组，再点「加载邀请链接」。", status(linked));
        assertEquals(link, field(linked, LINK));

        // A shared PNG is received but not read until the user taps to read the shared QR code.
        MainActivity image = receive(shared("image/png", Ui.serve("shared.png", qr(fixedLink()))));
        assertEquals("已接收分享的 PNG 图片。请选择本机群组，再点「读取分享的二维码」。", status(image));
        Ui.tap(Ui.root(image), "读取分享的二维码");
        assertEquals(fixedLink(), field(image, LINK));

        Uri welcome = Ui.serve("welcome.json", welcome(link));
        MainActivity cancelled = receive(shared("application/json", welcome));
        assertEquals("已接收分享的 Welcome。请选择本机群组，再点「导入分享的 Welcome」核验并入群。", status(cancelled));
        // Cancelling drops the staged Welcome without importing it.
        Ui.tap(Ui.root(cancelled), "取消分享的 Welcome");
        assertEquals("已取消分享的 Welcome。", status(cancelled));

        // The same Welcome Uri is shared again; this time the local group name is typed before
        // importing, and the group becomes active.
        MainActivity joined = receive(shared("application/json", welcome));
        Ui.type(Ui.root(joined), "小写字母、数字或连字符", "g-join");
        Ui.tap(Ui.root(joined), "导入分享的 Welcome");
        assertEquals("已入群。请同步群聊，向群主发送入群回执。", status(joined));
        assertEquals("active", Fixture.cli("g-join", "describe-local-group").getString("state"));
    }
}
