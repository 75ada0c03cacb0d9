/*
 * Converts a 64-bit Roaring bitmap to standard padded Base64 of its serialized bytes and back; the
 * output of seriablize is valid input for deseriablize.
 */
package kd.bos.framework.gray;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Base64;

import org.roaringbitmap.longlong.Roaring64NavigableMap;

/**
 * Roaring64NavigableMap 与文本互转：序列化字节再做 Base64
 */
public class RoaringUtils {

    public static String seriablize(Roaring64NavigableMap map) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            map.serialize(out);
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    public static Roaring64NavigableMap deseriablize(String str) throws IOException {
        Roaring64NavigableMap map = new Roaring64NavigableMap();
        // Surrounding whitespace such as a trailing newline is trimmed first; malformed Base64
        // throws IllegalArgumentException and null input throws NullPointerException.
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(str.trim())))) {
            map.deserialize(in);
        }
        return map;
    }
}
