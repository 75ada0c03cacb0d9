/*
 * Tells whether the current tenant counts as new for the new-portal feature by passing a fixed
 * release date and first development version to the platform tenant service.
 */
package kd.bos.base.parameter;

import kd.bos.newfeature.TenantService;

public class TenantServiceUtils {
    // 新门户发布日期
    private static final String NEW_PORTAL_RELEASE_DATE = "2022-06-18";
    
    // 当前第1开发迭代版本
    private static final String FIRST_DEV_VERSION = "5.0.001";

    /**
     * 判定当前租户是否为新门户特性下的新租户
     * @return 是否新租户
     */
    public static boolean isNewTenantOfNewPortal(){
        return TenantService.isNewTenantByFeatureOFCosmic(NEW_PORTAL_RELEASE_DATE, FIRST_DEV_VERSION);
    }
}
