/*
 * Resolves application group names and the gray-upgrade switch from system properties, reading
 * them fresh on each call.
 */
package kd.bos.instance;

/**
 * 应用分组：灰度升级开关、各应用的主分组和本节点注册的分组，均取自系统属性
 */
public class AppGroup {

    private static final String DEFAULT_GROUP = "defaultGroup";

    private AppGroup() {
    }

    public static boolean isGrayUpgrade() {
        // True only when the property is "true", ignoring case.
        return Boolean.getBoolean("appgroup.grayupgrade");
    }

    /**
     * 依次取 {@code appgroup.main.<appId>}、appgroup.main，都没有时为 defaultGroup
     */
    public static String getMainAppGroup(String appId) {
        // Example: with only appgroup.main=g1 set, every appId maps to g1.
        return System.getProperty("appgroup.main." + appId, System.getProperty("appgroup.main", DEFAULT_GROUP));
    }

    /**
     * 本节点注册应用时用的分组：appgroup.current，没有时为该应用的主分组
     */
    public static String getRegistyAppGroup(String appId) {
        return System.getProperty("appgroup.current", getMainAppGroup(appId));
    }
}
