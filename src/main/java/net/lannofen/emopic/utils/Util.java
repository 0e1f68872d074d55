/*
 * Two file helpers: a streaming MD5 of a file's bytes, and a thumbnail decoder. The decoder first
 * reads only the image bounds, then decodes at a reduced sample size, and finally scales, and
 * optionally crops, to the exact box.
 */
package net.lannofen.emopic.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;

public class Util {

    /**
     * Lowercase hex MD5 of the file's bytes; null on a read error.
     */
    public static String getMd5ByFile(File file) throws FileNotFoundException {
        InputStream in = new FileInputStream(file);
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] buf = new byte[8192];
            int n;
            // read returns -1 at end of stream, which ends the loop.
            while ((n = in.read(buf)) > 0) {
                md.update(buf, 0, n);
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : md.digest()) {
                // The & 0xff removes sign extension, and %02x pads, so byte 0x0a becomes "0a" and
                // every digest is 32 characters.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            // Read errors and a missing MD5 provider both give null. A missing file throws
            // earlier, from the constructor, before the try begins.
            return null;
        } finally {
            try {
                in.close();
            } catch (IOException e) {
            }
        }
    }

    public static String getMd5ByFilePath(String path) throws FileNotFoundException {
        return getMd5ByFile(new File(path));
    }

    /**
     * Decodes the image scaled to fit width x height; with crop it fills that box and is
     * center-cropped to it. Null when the file can't be decoded.
     */
    public static Bitmap extractThumbNail(String path, int height, int width, boolean crop) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, opts);
        int ow = opts.outWidth, oh = opts.outHeight;
        if (ow <= 0 || oh <= 0 || width <= 0 || height <= 0) {
            return null;
        }
        double sx = (double) width / ow, sy = (double) height / oh;
        // Example: a 1000x500 image into width 100, height 100 gives sx 0.1 and sy 0.2. Crop uses
        // 0.2 (200x100, then cut to 100x100); fit uses 0.1 (100x50).
        double f = crop ? Math.max(sx, sy) : Math.min(sx, sy);
        opts.inJustDecodeBounds = false;
        // With f 0.2 this asks for 5; the decoder rounds down to a power of two, so it decodes at
        // 1/4 and the result is still at least the target size.
        opts.inSampleSize = Math.max(1, (int) (1 / f));
        Bitmap bm = BitmapFactory.decodeFile(path, opts);
        if (bm == null) {
            return null;
        }
        // The size comes from the original dimensions, not the sampled bitmap, so the scaling step
        // always produces exactly ow*f by oh*f. Note that height comes before width in the
        // parameters.
        int w = Math.max(1, (int) Math.round(ow * f)), h = Math.max(1, (int) Math.round(oh * f));
        Bitmap scaled = Bitmap.createScaledBitmap(bm, w, h, true);
        if (crop && (w > width || h > height)) {
            // Crops around the center: in the example, x = (200 - 100) / 2 = 50, y = 0.
            scaled = Bitmap.createBitmap(scaled, Math.max(0, (w - width) / 2), Math.max(0, (h - height) / 2),
                    Math.min(width, w), Math.min(height, h));
        }
        return scaled;
    }
}
