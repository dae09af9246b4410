/*
 * Checks InvitationQrImage.read on PNG bytes drawn here with ZXing and Android graphics. It covers
 * an invitation QR in a large image and a QR holding other text. It also covers missing,
 * oversized, non-image and too-wide input, each refused with its own IOException message, which
 * refusal returns.
 */
package dev.talraria.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InvitationQrImageTest {

    /** A QR code of the text, drawn at the given module size on a white square of the given side. */
    private static byte[] qr(String text, int side, int module) throws Exception {
        // Asking for size 0 returns the matrix at its smallest size, one cell per module, which
        // the loop below scales up by module.
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 0, 0);
        Bitmap image = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(image);
        canvas.drawColor(Color.WHITE);
        Paint black = new Paint();
        for (int x = 0; x < matrix.getWidth(); x++) {
            for (int y = 0; y < matrix.getHeight(); y++) {
                // Each dark cell becomes a module-sized black square from the top left corner; the
                // rest of the square stays white.
                if (matrix.get(x, y)) canvas.drawRect(x * module, y * module, (x + 1) * module, (y + 1) * module, black);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 100, png);
        return png.toByteArray();
    }

    private static String refusal(InputStream input) {
        try {
            InvitationQrImage.read(input);
        } catch (IOException refused) {
            return refused.getMessage();
        }
        fail("read an invitation");
        return null;
    }

    @Test
    public void readsInvitationQrCodesAndDownsamplesLargeImages() throws Exception {
        String link = InvitationLink.create("{\"invitation\":{}}", Arrays.asList("wss://relay.example"));
        // A 3000-pixel image with 40-pixel modules must still decode to the exact link after being
        // reduced in size.
        assertEquals(link, InvitationQrImage.read(new ByteArrayInputStream(qr(link, 3000, 40))));
        // A readable QR code whose text is not an invitation link is refused.
        assertEquals("No valid PDCN invitation QR code was found.",
            refusal(new ByteArrayInputStream(qr("https://example.com/", 400, 8))));
    }

    @Test
    public void refusesMissingOversizedAndNonImageInput() throws Exception {
        assertEquals("The selected image is unavailable.", refusal(null));
        assertEquals("The selected image exceeds the read limit.",
            refusal(new ByteArrayInputStream(new byte[8 * 1024 * 1024 + 1])));
        assertEquals("Invalid image dimensions.", refusal(new ByteArrayInputStream("text".getBytes())));
        // An image 8193 pixels wide is refused on its dimensions, like bytes that are not an image
        // at all.
        Bitmap wide = Bitmap.createBitmap(8193, 1, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        wide.compress(Bitmap.CompressFormat.PNG, 100, png);
        assertEquals("Invalid image dimensions.", refusal(new ByteArrayInputStream(png.toByteArray())));
    }
}
