/*
 * Makes a string usable as a file name on FAT storage by swapping each refused character for '_',
 * one for one, so the length stays the same.
 */
package io.selronix.capture;

public class UtilJava {
    /**
     * Replaces the characters a FAT file system refuses (control characters, DEL and
     * {@code "*}{@code /:<>?\|}) with '_'.
     */
    public static String buildValidFatFilename(String name) {
        final StringBuilder res = new StringBuilder(name.length());
        for (int i = 0; i < name.length(); i++) {
            final char c = name.charAt(i);
            res.append(isValidFatFilenameChar(c) ? c : '_');
        }
        return res.toString();
    }

    private static boolean isValidFatFilenameChar(char c) {
        // 0x00 to 0x1f are control characters and 0x7f is DEL; for example, "a:b?.jpg" becomes
        // "a_b_.jpg".
        if (c <= 0x1f || c == 0x7f) return false;
        return "\"*/:<>?\\|".indexOf(c) < 0;
    }
}
