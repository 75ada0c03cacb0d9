/*
 * Reads this node's deployment settings from JVM system properties on each call, so nothing is
 * cached and a changed property takes effect on the next read.
 */
package kd.bos.instance;

/**
 * 本节点的部署信息，均取自系统属性
 */
public class Instance {

    private Instance() {
    }

    public static String getClusterName() {
        return System.getProperty("clusterName", "cosmic");
    }

    /**
     * 监控中心暂停本节点服务时为 true
     */
    public static boolean isPausedServiceByMonitor() {
        // Boolean.getBoolean is true only when the property equals "true" ignoring case; an absent
        // or other value gives false, as for the flags below.
        return Boolean.getBoolean("instance.pausedServiceByMonitor");
    }

    public static boolean isWebMserviceInOne() {
        return Boolean.getBoolean("webmserviceinone");
    }

    public static boolean isAppSplit() {
        return Boolean.getBoolean("appSplit");
    }

    public static boolean isLightWeightDeploy() {
        return Boolean.getBoolean("lightweightdeploy");
    }

    /**
     * 本节点部署的应用，逗号分隔；未配置时为 null
     */
    public static String[] getDeployedAppIds() {
        return split(System.getProperty("deploy.appIds"));
    }

    /**
     * 本节点提供服务的应用，逗号分隔；未配置时为 null
     */
    public static String[] getAppIds() {
        return split(System.getProperty("appIds"));
    }

    private static String[] split(String value) {
        if (value == null || value.trim().isEmpty()) {
            return null;
        }
        // Trims first, then splits on commas with surrounding spaces, so " a , b " gives [a, b]; a
        // trailing comma is dropped, but "a,,b" keeps an empty middle entry.
        return value.trim().split("\\s*,\\s*");
    }
}
