/*
 * Reversible, deterministic encoding for stored text: encode prefixes the URL-safe, unpadded
 * Base64 of the UTF-8 bytes, and decode reverses it only for prefixed input.
 */
package kd.bos.encrypt;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/** 存储数据的可逆文本编码：固定前缀 + URL 安全 Base64；同一输入编码结果恒定，解码对明文原样返回 */
public class Encrypters {

    private static final String PREFIX = "enc:";

    private Encrypters() {
    }

    public static String encode(String text) {
        if (text == null) {
            return null;
        }
        // Example: "ab" becomes "enc:YWI"; null stays null.
        return PREFIX + Base64.getUrlEncoder().withoutPadding().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    public static String decode(String text) {
        // Text without the prefix, including the empty string, comes back unchanged.
        if (text == null || !text.startsWith(PREFIX)) {
            return text;
        }
        try {
            return new String(Base64.getUrlDecoder().decode(text.substring(PREFIX.length())), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            // 不是本编码的文本，按明文返回
            return text;
        }
    }
}
