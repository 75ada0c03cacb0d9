/*
 * Builds AppStarter instances from an appId-to-class-name mapping. The mapping is a Properties
 * object seeded from the appstarter.config system property and then overlaid by the bundled
 * appstarter.properties resource, so when an appId is in both, the resource's class name wins.
 * Each public lookup walks the mapping and instantiates each matched class through its no-arg
 * constructor. Any class that fails is logged and skipped, so callers get only the starters that
 * could be built.
 */
package kd.bos.framework.lifecycle.appstart;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 用于获取实现了AppStarter接口的类列表
 */

public class AppStarterInstanceManager {

    private static Log log = LogFactory.getLog(AppStarterInstanceManager.class);

    // 允许添加可选的参数配置项
    // -Dappstarter.config=[AppId]=[AppStarter class],[AppId]=[AppStarter class]
    private static Map<String, String> parseAppstarterConfig() {
        // Entries are separated by comma or semicolon and each is written as appId=className; e.g.
        // "a=x.A;b=x.B" yields {a→x.A, b→x.B}.
        String appstarterConfig = System.getProperty("appstarter.config");
        Map<String, String> map = new HashMap(16);
        if (appstarterConfig == null) {
            return map;
        }
        String[] starters = appstarterConfig.split(",|;");
        for (String starter : starters) {
            String[] result = starter.split("=");
            // A later duplicate appId replaces the earlier class name.
            map.put(result[0], result[1]);
        }
        return map;
    }

    private static Properties get() {
        Properties p = new Properties();
        p.putAll(parseAppstarterConfig());

        try (InputStream in = AppStarterInstanceManager.class
                .getResourceAsStream("/kd/bos/framework/lifecycle/appstart/appstarter.properties")) {
            // Loading after putAll means resource entries override system-property entries for the
            // same appId.
            p.load(in);
        } catch (IOException e) {
            log.error("Can't load /kd/bos/framework/lifecycle/appstart/appstarter.properties", e);
        }
        return p;
    }

    private static AppStarter createByClass(String className) {
        try {
            // The class needs an accessible no-arg constructor; a class that is not an AppStarter
            // fails at the cast, which the callers' catch of Exception also logs and skips.
            return (AppStarter) Class.forName(className).newInstance();
        } catch (InstantiationException | IllegalAccessException | NoClassDefFoundError | ClassNotFoundException e) {
            throw new KDException(BosErrorCode.cannotLoadBeanClass, "Can't create AppStarter by " + className, e);
        }
    }

    /**
     * 通过appids过滤classpath中的App实例
     */
    public static List<AppStarter> getAppStarter(String[] appids) {
        Properties p = get();

        List<AppStarter> ls = new ArrayList();
        for (String appid : appids) {
            // AppIds without a mapping are skipped silently; the result follows the order of
            // appids and repeats a starter when an appId is repeated.
            String className = p.getProperty(appid);
            if (className != null) {
                try {
                    ls.add(createByClass(className));
                } catch (Exception e) {
                    log.warn("Can't create AppStarter by class: " + className, e);
                }
            }
        }
        return ls;
    }

    /**
     * 获取所有App实例
     */
    public static List<AppStarter> getAppStarter() {
        Properties p = get();
        List<AppStarter> ls = new ArrayList();
        for (String appid : p.stringPropertyNames()) {
            String className = p.getProperty(appid);
            if (className != null) {
                try {
                    ls.add(createByClass(className));
                } catch (Exception e) {
                    log.warn("Can't create AppStarter by className: " + className, e);
                }
            }
        }
        return ls;
    }
}
