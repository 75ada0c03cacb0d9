/*
 * Reads typed values from system properties with defaults, and keeps per-key listener lists that
 * observeBoolean and observeChange append to.
 */
package kd.bos.util;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * 配置读取；配置即系统属性，不监视外部变化，observe 只登记监听
 */
public class ConfigurationUtil {

    private static final Map<String, List<ConfigurationChangeListener>> LISTENERS = new ConcurrentHashMap<>();

    private ConfigurationUtil() {
    }

    public static boolean getBoolean(String key, boolean def) {
        String value = System.getProperty(key);
        // A missing or blank value gives def. Anything else goes through Boolean.parseBoolean, so
        // only "true" in any case is true and "yes" is false.
        return value == null || value.trim().isEmpty() ? def : Boolean.parseBoolean(value.trim());
    }

    public static int getInteger(String key, int def) {
        String value = System.getProperty(key);
        if (value == null) {
            return def;
        }
        try {
            // The value is trimmed first, so " 12 " gives 12. "", "1.5" and values beyond int
            // range throw NumberFormatException and give def.
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /**
     * 先以当前值回调一次，再登记监听
     */
    public static void observeBoolean(String key, boolean def, Consumer<Boolean> consumer) {
        consumer.accept(getBoolean(key, def));
        // A null new value maps back to def; any other value is converted with String.valueOf and
        // then parseBoolean.
        observeChange(key, (k, v) -> consumer.accept(v == null ? def : Boolean.parseBoolean(String.valueOf(v))));
    }

    public static void observeChange(String key, ConfigurationChangeListener listener) {
        // CopyOnWriteArrayList lets listeners be added while the list is being iterated. Adding
        // the same listener twice keeps both entries.
        LISTENERS.computeIfAbsent(key, k -> new CopyOnWriteArrayList<>()).add(listener);
    }
}
