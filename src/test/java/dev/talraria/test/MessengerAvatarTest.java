/*
 * Checks both directions of MessengerAvatar. render turns a stored data URI into a bitmap only for
 * small JPEG payloads. thumbnail reads a picked image through a ContentResolver and produces such
 * a URI from the image's centre square. image builds noise-filled pictures of a chosen size and
 * format, dataUri adds a JPEG data URI prefix whatever the real format, and refused asserts that
 * thumbnail throws IOException.
 */
package dev.talraria.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MessengerAvatarTest {

    private static byte[] image(int width, int height, Bitmap.CompressFormat format, long seed) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Random random = new Random(seed);
        // Every pixel gets a random colour with alpha forced to opaque; the fixed seed makes the
        // bytes the same on every run.
        for (int x = 0; x < width; x++) for (int y = 0; y < height; y++) bitmap.setPixel(x, y, 0xff000000 | random.nextInt());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bitmap.compress(format, 90, bytes);
        return bytes.toByteArray();
    }

    private static Paint paint(int color) {
        Paint paint = new Paint();
        paint.setColor(color);
        return paint;
    }

    private static String dataUri(byte[] bytes) {
        return "data:image/jpeg;base64," + Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    private static void refused(ContentResolver resolver, Uri uri) {
        try {
            MessengerAvatar.thumbnail(resolver, uri);
            fail("accepted " + uri);
        } catch (IOException expected) {
        }
    }

    @Test
    public void renderShowsOnlySmallJpegDataUris() {
        assertNotNull(MessengerAvatar.render(dataUri(image(8, 8, Bitmap.CompressFormat.JPEG, 1))));
        // One side of 65 pixels is enough for refusal, while 8×8 passes.
        assertNull(MessengerAvatar.render(dataUri(image(65, 8, Bitmap.CompressFormat.JPEG, 1))));
        // PNG bytes under a JPEG prefix are refused, so the decoded content is checked, not just
        // the prefix.
        assertNull(MessengerAvatar.render(dataUri(image(8, 8, Bitmap.CompressFormat.PNG, 1))));
        // Invalid base64, a PNG prefix, and 4096 base64 characters are each refused.
        assertNull(MessengerAvatar.render("data:image/jpeg;base64,!!!"));
        assertNull(MessengerAvatar.render("data:image/png;base64,AAAA"));
        assertNull(MessengerAvatar.render("data:image/jpeg;base64," + "A".repeat(4096)));
        // initial skips leading spaces and keeps a whole emoji rather than half of it; blank input
        // gives a question mark.
        assertEquals("😀", MessengerAvatar.initial("  😀x"));
        assertEquals("?", MessengerAvatar.initial(" "));
    }

    @Test
    public void thumbnailKeepsTheCentreSquareAndRefusesOtherSources() throws Exception {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // The image is red with a green band from x=50 to 250, so the centre 200×200 square is all
        // green and any red in the result would mean the sides were kept.
        Bitmap wide = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        wide.eraseColor(Color.RED);
        new Canvas(wide).drawRect(50, 0, 250, 200, paint(Color.GREEN));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        wide.compress(Bitmap.CompressFormat.PNG, 100, png);
        Bitmap shown = MessengerAvatar.render(MessengerAvatar.thumbnail(resolver, Ui.serve("wide.png", png.toByteArray())));
        assertEquals(56, shown.getWidth());
        // The samples are near the left edge, the middle and the right edge of the 56-pixel
        // result, at half height.
        for (int x : new int[] {1, 28, 54}) {
            int pixel = shown.getPixel(x, 28);
            assertTrue("the centre square is kept at x=" + x, Color.green(pixel) > 200 && Color.red(pixel) < 60);
        }

        // A file Uri, bytes that are not an image, a source over 10 MiB, and a BMP header are each
        // refused.
        refused(resolver, Uri.parse("file:///sdcard/face.png"));
        refused(resolver, Ui.serve("text.png", "not an image".getBytes()));
        refused(resolver, Ui.serve("huge.png", new byte[10 * 1024 * 1024 + 1]));
        refused(resolver, Ui.serve("bitmap.bmp", new byte[] {'B', 'M'}));
    }
}
