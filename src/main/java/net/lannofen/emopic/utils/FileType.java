/*
 * Guesses an image format from up to the first 12 bytes of a file. It compares a prefix of those
 * bytes against known signatures and returns null when the file cannot be read or nothing matches.
 */
package net.lannofen.emopic.utils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class FileType {

    /**
     * The image extension told by the file's leading bytes; null when unknown or unreadable.
     */
    public static String getFileType(String path) {
        byte[] b = new byte[12];
        int n;
        try {
            InputStream in = new FileInputStream(path);
            try {
                n = in.read(b);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return null;
        }
        // ISO-8859-1 maps each byte to the char of the same value, so the escaped literals below
        // match raw byte values.
        String head = n > 0 ? new String(b, 0, n, StandardCharsets.ISO_8859_1) : "";
        if (head.startsWith("GIF8")) return "gif";
        if (head.startsWith("\u0089PNG")) return "png";
        if (head.startsWith("\u00ff\u00d8\u00ff")) return "jpg";
        if (head.startsWith("BM")) return "bmp";
        // n >= 12 is checked first, because substring(8, 12) would throw on a shorter read.
        if (head.startsWith("RIFF") && n >= 12 && head.substring(8, 12).equals("WEBP")) return "webp";
        return null;
    }
}
