/*
 * Reads configuration from system properties, optionally falling back to environment variables.
 */
package kd.bos.util;

/**
 * 系统属性读取
 */
public class SystemProperties {

    private SystemProperties() {
    }

    public static String get(String key) {
        return System.getProperty(key);
    }

    /**
     * 先读系统属性，没有时读同名环境变量
     */
    public static String getWithEnv(String key) {
        String value = System.getProperty(key);
        // A property set to an empty string still wins over the environment variable.
        return value != null ? value : System.getenv(key);
    }
}
