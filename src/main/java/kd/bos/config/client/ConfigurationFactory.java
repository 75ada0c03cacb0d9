/*
 * Shares one Configuration whose getProperty reads JVM system properties on every call, so later
 * System.setProperty changes are seen.
 */
package kd.bos.config.client;

/**
 * 全局配置，读取 JVM 系统属性
 */
public class ConfigurationFactory {

    private static final Configuration GLOBAL = new Configuration();

    private ConfigurationFactory() {
    }

    public static Configuration getGlobalConfiguration() {
        return GLOBAL;
    }

    public static class Configuration {

        public String getProperty(String key) {
            return System.getProperty(key);
        }
    }
}
