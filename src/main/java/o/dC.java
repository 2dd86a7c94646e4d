/*
 * Writes each byte as two hex digits, high nibble first; masking with 0xf handles negative bytes.
 * For example, byte 0xAF gives "af", and an empty array gives "".
 */
package o;

/**
 * Digest bytes as text, loaded by name (ApkInfo): lower-case hex.
 */
public final class dC {

    public static String \u02ca(byte[] digest) {
        StringBuilder hex = new StringBuilder(digest.length * 2);
        for (byte b : digest) {
            hex.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return hex.toString();
    }
}
