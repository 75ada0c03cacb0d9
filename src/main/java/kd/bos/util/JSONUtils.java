/*
 * Parses JSON text into objects with two shared, reused ObjectMapper instances: one strict, and
 * one that ignores unknown properties.
 */
package kd.bos.util;

import java.io.IOException;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

/** JSON 文本转对象（Jackson） */
public class JSONUtils {

    /**
     * Keeps Jackson's default settings, so a JSON property that the target class lacks makes
     * readValue throw.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final ObjectMapper LENIENT = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private JSONUtils() {
    }

    /** ignoreUnknown 为 true 时忽略目标类没有的属性；整数按 Integer 返回（超出范围时为 Long） */
    public static <T> T cast(String json, Class<T> clazz, boolean ignoreUnknown) throws IOException {
        return (ignoreUnknown ? LENIENT : MAPPER).readValue(json, clazz);
    }

    /** paramClasses 为 clazz 的泛型参数，如 (ConcurrentHashMap.class, String.class, ConcurrentHashMap.class) */
    public static <T> T cast(String json, Class<T> clazz, Class<?>... paramClasses) throws IOException {
        if (paramClasses == null || paramClasses.length == 0) {
            return MAPPER.readValue(json, clazz);
        }
        // constructParametricType builds, for example, Map<String, Integer> from (Map.class,
        // String.class, Integer.class), so entries are converted to those types instead of the
        // untyped defaults. This overload always uses the strict mapper.
        return MAPPER.readValue(json, MAPPER.getTypeFactory().constructParametricType(clazz, paramClasses));
    }
}
