/*
 * Static string helpers: emptiness and number checks, boolean parsing, and random alphanumeric
 * text from a shared SecureRandom.
 */
package kd.bos.util;

import java.security.SecureRandom;

/**
 * 字符串工具
 */
public class StringUtils {

    private static final char[] WORD_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789".toCharArray();
    private static final SecureRandom RANDOM = new SecureRandom();

    private StringUtils() {
    }

    public static boolean isEmpty(String str) {
        return str == null || str.isEmpty();
    }

    public static boolean isNotEmpty(String str) {
        return !isEmpty(str);
    }

    /**
     * 整数文本：可带正负号，其余全为数字；null 和空串为 false
     */
    public static boolean isNumericString(String str) {
        if (isEmpty(str)) {
            return false;
        }
        // A lone sign is rejected, so "-" and "+" give false while "+12" and "-007" give true.
        // Character.isDigit also accepts non-ASCII Unicode digits.
        int start = str.charAt(0) == '-' || str.charAt(0) == '+' ? 1 : 0;
        if (start == str.length()) {
            return false;
        }
        for (int i = start; i < str.length(); i++) {
            if (!Character.isDigit(str.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * 数字文本，允许小数点
     */
    public static boolean isNumeric(String str) {
        if (isEmpty(str)) {
            return false;
        }
        try {
            // After trimming, BigDecimal also accepts exponents and leading or trailing points: "
            // 1e5 ", "-.5" and "5." are numeric, but "1,000" is not.
            new java.math.BigDecimal(str.trim());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * 指定长度的随机字母数字串
     */
    public static String randomWord(int length) {
        char[] chars = new char[length];
        for (int i = 0; i < length; i++) {
            // Draws from 62 symbols. A length of 0 gives "", and a negative length throws
            // NegativeArraySizeException.
            chars[i] = WORD_CHARS[RANDOM.nextInt(WORD_CHARS.length)];
        }
        return new String(chars);
    }

    /**
     * 1/true/yes/y 为真，其余为假
     */
    public static boolean getBooleanValue(String str) {
        if (str == null) {
            return false;
        }
        String value = str.trim();
        // Matching is trimmed and case-insensitive, so " YES " and "Y" are true while "on" and "0"
        // are false.
        return "1".equals(value) || "true".equalsIgnoreCase(value) || "yes".equalsIgnoreCase(value) || "y".equalsIgnoreCase(value);
    }
}
