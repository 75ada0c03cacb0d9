/*
 * Converts between byte arrays and hex text with two characters per byte.
 */
package kd.bos.util;

/**
 * 字节与十六进制文本互转；输出固定为小写，null 原样返回 null
 */
public final class HexUtils {

    private static final char[] DIGITS = "0123456789abcdef".toCharArray();

    private HexUtils() {
    }

    public static String toHex(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        char[] chars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // The byte is sign-extended before the shift, so the mask is needed. For 0xAB (-85),
            // -85 >> 4 is -6, and -6 & 0xf is 10, giving 'a'; the low nibble 0xb gives 'b'.
            chars[2 * i] = DIGITS[(bytes[i] >> 4) & 0xf];
            chars[2 * i + 1] = DIGITS[bytes[i] & 0xf];
        }
        return new String(chars);
    }

    /**
     * 大小写均可；长度为奇数或含非十六进制字符时抛出 IllegalArgumentException
     */
    public static byte[] fromHex(String hex) {
        if (hex == null) {
            return null;
        }
        if (hex.length() % 2 != 0) {
            throw new IllegalArgumentException("hex text of odd length: " + hex.length());
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            int high = Character.digit(hex.charAt(2 * i), 16);
            int low = Character.digit(hex.charAt(2 * i + 1), 16);
            if (high < 0 || low < 0) {
                // The reported index is the character position in hex, not the byte index.
                throw new IllegalArgumentException("not a hex digit at " + (high < 0 ? 2 * i : 2 * i + 1));
            }
            // For "Ab", high is 10 and low is 11, and (10 << 4) | 11 = 171, which the cast stores
            // as the byte -85.
            bytes[i] = (byte) ((high << 4) | low);
        }
        return bytes;
    }
}
