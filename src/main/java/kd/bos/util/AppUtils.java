/*
 * Checks a set of application ids against a comma-separated system property.
 */
package kd.bos.util;

import java.util.Arrays;
import java.util.List;

/**
 * 应用部署判断
 */
public class AppUtils {

    private AppUtils() {
    }

    /**
     * 给定应用中有任一个属于独立部署的应用（系统属性 deploy.alone.appIds，逗号分隔）时为 true；null 为 false
     */
    public static boolean isDeployAloneApps(String[] appIds) {
        String alone = System.getProperty("deploy.alone.appIds");
        if (appIds == null || alone == null) {
            return false;
        }
        List<String> ids = Arrays.asList(appIds);
        // Property entries are trimmed and blank ones skipped, but appIds are compared exactly as
        // given. With deploy.alone.appIds=" fi, ,hr", {"hr"} gives true and {" hr"} gives false.
        for (String aloneId : alone.split(",")) {
            if (!aloneId.trim().isEmpty() && ids.contains(aloneId.trim())) {
                return true;
            }
        }
        return false;
    }
}
