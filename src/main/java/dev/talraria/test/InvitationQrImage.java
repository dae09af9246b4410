/*
 * Turns a selected image stream into invitation link text. It reads at most 8 MiB into memory,
 * probes the dimensions, decodes an ARGB copy no larger than 2048 per side, copies its pixels, and
 * runs ZXing's QR reader on them. The decoded text is returned only if InvitationLink.parse
 * accepts it, and every failure surfaces as an IOException.
 */
package dev.talraria.test;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/** Bounds local image reading before QR decoding and invitation parsing. */
final class InvitationQrImage {

    private static final int MAX_IMAGE_BYTES = 8 * 1024 * 1024;
    private static final int MAX_SOURCE_SIDE = 8192;
    private static final int MAX_DECODE_SIDE = 2048;

    private InvitationQrImage() {}

    static String read(InputStream input) throws IOException {
        if (input == null) throw new IOException("The selected image is unavailable.");
        byte[] image = readImage(input);
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // With inJustDecodeBounds only outWidth and outHeight are filled, and they are
        // non-positive when the data cannot be decoded.
        BitmapFactory.decodeByteArray(image, 0, image.length, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0
            || bounds.outWidth > MAX_SOURCE_SIDE || bounds.outHeight > MAX_SOURCE_SIDE) {
            throw new IOException("Invalid image dimensions.");
        }
        BitmapFactory.Options decode = new BitmapFactory.Options();
        decode.inPreferredConfig = Bitmap.Config.ARGB_8888;
        decode.inSampleSize = 1;
        int largest = Math.max(bounds.outWidth, bounds.outHeight);
        // Doubles the sample size until the ceiling of largest/inSampleSize fits: 8192 goes
        // through 1, 2 and 4 and stops at 4 since 2048 is not above the limit, while 3000 stops at
        // 2 (1500).
        while ((largest + decode.inSampleSize - 1) / decode.inSampleSize > MAX_DECODE_SIDE) {
            decode.inSampleSize <<= 1;
        }
        Bitmap bitmap = BitmapFactory.decodeByteArray(image, 0, image.length, decode);
        if (bitmap == null) throw new IOException("The selected file is not a readable image.");
        int width;
        int height;
        int[] pixels;
        try {
            width = bitmap.getWidth();
            height = bitmap.getHeight();
            // Rechecked on the actual bitmap because the pixel array is sized from it, which caps
            // the array at 2048*2048 ints.
            if (width <= 0 || height <= 0 || width > MAX_DECODE_SIDE || height > MAX_DECODE_SIDE) {
                throw new IOException("Decoded image dimensions exceed the limit.");
            }
            pixels = new int[width * height];
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        } finally {
            // Recycled even when the check throws; the pixels were already copied out.
            bitmap.recycle();
        }
        try {
            RGBLuminanceSource source = new RGBLuminanceSource(width, height, pixels);
            String value = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source)))
                .getText();
            // Only validates; the parsed object is discarded and the raw text returned.
            InvitationLink.parse(value);
            return value;
        } catch (ReaderException | IllegalArgumentException e) {
            throw new IOException("No valid PDCN invitation QR code was found.");
        }
    }

    private static byte[] readImage(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        while (true) {
            int count = input.read(buffer);
            if (count == -1) return output.toByteArray();
            // The remaining-space check runs before writing, so the output never exceeds 8 MiB; a
            // zero-length read is treated as an error.
            if (count <= 0 || count > MAX_IMAGE_BYTES - output.size()) {
                throw new IOException("The selected image exceeds the read limit.");
            }
            output.write(buffer, 0, count);
        }
    }
}
