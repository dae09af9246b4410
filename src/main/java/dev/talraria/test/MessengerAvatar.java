/*
 * Produces avatar visuals for messenger entries: a pastel fallback color chosen from an id's hash,
 * an uppercase first-character initial, and JPEG data URIs. thumbnail turns a user-picked content
 * URI into a small square JPEG data URI, and render decodes such a URI back into a Bitmap. The two
 * share the prefix and the 4096-character cap, and the 56, 40 and 32 pixel thumbnails all fit
 * render's limit of 64 by 64.
 */
package dev.talraria.test;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

final class MessengerAvatar {
    private static final String PREFIX = "data:image/jpeg;base64,";
    private static final int MAX_DATA_CHARS = 4096;
    private static final int MAX_FILE_BYTES = 10 * 1024 * 1024;
    private static final int[] COLORS = {0xffd5ece7, 0xfff6dbe8, 0xffe9defb, 0xffd6e6f7, 0xfffaead3, 0xffe4eccf, 0xfff8e0ca, 0xffdceeee};

    private MessengerAvatar() {}

    static int color(String id) {
        // floorMod keeps the index in 0..7 even when hashCode is negative; for example, a hash of
        // -3 maps to 5.
        return COLORS[Math.floorMod(id.hashCode(), COLORS.length)];
    }

    static String initial(String name) {
        String trimmed = name.trim();
        if (trimmed.isEmpty()) return "?";
        // Works by code point so a surrogate pair such as an emoji stays whole, and Locale.ROOT
        // keeps the uppercase mapping independent of the device language.
        return new String(Character.toChars(trimmed.codePointAt(0))).toUpperCase(Locale.ROOT);
    }

    static Bitmap render(String picture) {
        if (picture == null || !picture.startsWith(PREFIX) || picture.length() > MAX_DATA_CHARS) return null;
        try {
            byte[] bytes = Base64.decode(picture.substring(PREFIX.length()), Base64.NO_WRAP);
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            // The bounds-only decode reads the header without allocating pixels, so the size and
            // MIME type are checked before any full decode.
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
            return "image/jpeg".equals(bounds.outMimeType)
                    && bounds.outWidth > 0 && bounds.outWidth <= 64
                    && bounds.outHeight > 0 && bounds.outHeight <= 64
                    ? BitmapFactory.decodeByteArray(bytes, 0, bytes.length) : null;
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /** Decodes a SAF image, center-crops it, and returns a normalized JPEG data URI. */
    static String thumbnail(ContentResolver resolver, Uri selected) throws IOException {
        byte[] source;
        if (selected == null || !"content".equals(selected.getScheme())) throw new IOException();
        try (InputStream stream = resolver.openInputStream(selected);
             ByteArrayOutputStream raw = new ByteArrayOutputStream()) {
            if (stream == null) throw new IOException();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = stream.read(buffer)) != -1) {
                // Stops as soon as the total would pass 10 MiB, before the chunk is copied.
                if (raw.size() + read > MAX_FILE_BYTES) throw new IOException();
                raw.write(buffer, 0, read);
            }
            source = raw.toByteArray();
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(source, 0, source.length, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0
                || bounds.outWidth > 16_000 || bounds.outHeight > 16_000
                || !("image/jpeg".equals(bounds.outMimeType)
                || "image/png".equals(bounds.outMimeType)
                || "image/webp".equals(bounds.outMimeType))) throw new IOException();

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        int largestSide = Math.max(bounds.outWidth, bounds.outHeight);
        while (largestSide / options.inSampleSize > 512) options.inSampleSize *= 2;
        Bitmap decoded = BitmapFactory.decodeByteArray(source, 0, source.length, options);
        if (decoded == null) throw new IOException();
        try {
            int crop = Math.min(decoded.getWidth(), decoded.getHeight());
            // Takes a centered square of the shorter side. For example, 400 by 300 gives a crop
            // from x 50 to 350 and y 0 to 300.
            Rect cropRect = new Rect((decoded.getWidth() - crop) / 2,
                    (decoded.getHeight() - crop) / 2,
                    (decoded.getWidth() + crop) / 2,
                    (decoded.getHeight() + crop) / 2);
            // Tries each size from largest to smallest and returns the first whose URI fits
            // MAX_DATA_CHARS; if none fits, the IOException after the loop is thrown.
            int[] sizes = {56, 40, 32};
            for (int size : sizes) {
                Bitmap square = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
                try (ByteArrayOutputStream jpeg = new ByteArrayOutputStream()) {
                    Canvas canvas = new Canvas(square);
                    // Paints white first so that transparent areas of PNG or WebP sources come out
                    // white in the alpha-free JPEG.
                    canvas.drawColor(Color.WHITE);
                    canvas.drawBitmap(decoded, cropRect, new Rect(0, 0, size, size), new Paint(Paint.FILTER_BITMAP_FLAG));
                    if (square.compress(Bitmap.CompressFormat.JPEG, 74, jpeg)) {
                        String value = PREFIX + Base64.encodeToString(jpeg.toByteArray(), Base64.NO_WRAP);
                        if (value.length() <= MAX_DATA_CHARS) return value;
                    }
                } finally {
                    square.recycle();
                }
            }
            throw new IOException();
        } finally {
            decoded.recycle();
        }
    }
}
