/*
 * Decides whether the current user gets the new portal home page. isSupportNewPortal combines a
 * global switch, which returns true, with a per-user check. That check reads a distributed cache
 * grouped by account and keyed by user. On a miss it queries the user's parameter config row and
 * caches the answer as a "true"/"false" string. If the user has no row, it falls back to whether
 * the tenant counts as new for the portal feature. removeNewPortalSetting drops a cached entry so
 * the next check reads the database again.
 */
package kd.bos.base.parameter;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.db.DBRoute;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.session.service.DBUtils;
import kd.bos.util.StringUtils;

public class ParameterService {
    // 门户表单ID
    public static final String oldPortalFormId = "pc_main_console";
    public static final String newPortalFormId = "home_page";

    // 缓存，以账号+用户为范围存放newportal
    private static DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory()
            .getDistributeSessionlessCache("new_portal", new DistributeCacheHAPolicy(true, true));
    
    /**
     * Groups cached entries by account, e.g. account "1001" gives type "portalsetting.1001".
     */
    private static String buildCacheType(String accountId) {
        return String.format("%s.%s", "portalsetting", accountId);
    }

    /**
     * Joins setting name and user, e.g. "newportal" and "42" give "newportal.42";
     * removeNewPortalSetting must be given key "newportal" to clear the entry that
     * isPersonalSettingNewPortal writes.
     */
    private static String buildCacheKey(String key, String userId) {
        return String.format("%s.%s", key, userId);
    }

    public static void removeNewPortalSetting(String accountId, String key, String userId) {
        cache.remove(buildCacheType(accountId), buildCacheKey(key, userId));
    }

    // 判定个人配置是否支持新门户
    public static boolean isSupportNewPortal() {
        // Since enableNewPortal returns true, the result is the per-user setting alone.
        return enableNewPortal() && isPersonalSettingNewPortal();
    }

    // 新门户对全部客户默认开启
    public static boolean enableNewPortal() {
        return true;
    }

    // 判定成员个人配置是否支持新门户
    private static boolean isPersonalSettingNewPortal() {
        // User and account both come from the request context of the calling thread.
        final RequestContext rc = RequestContext.get();
        final long userId = rc.getCurrUserId();
        return isPersonalSettingNewPortal(userId, rc.getAccountId());
    }

    // 判定成员个人配置是否支持新门户
    public static boolean isPersonalSettingNewPortal(final long userId, final String accountId) {
        boolean isSupport;
        String type = buildCacheType(accountId);
        String key = buildCacheKey("newportal", userId + "");
        // A cached "false" is still non-null, so negative answers are cached as well and the
        // database is queried only when no entry exists.
        String value = (String) cache.get(type, key);
        if (value != null) {
            isSupport = Boolean.parseBoolean(value);
        } else {
            final Account account = AccountUtils.getAccountById(accountId);
            isSupport = getPersonalSetting(userId, account);
            // The put passes no timeout, so the answer stays cached until removeNewPortalSetting
            // removes it.
            cache.put(type, key, String.valueOf(isSupport));
        }

        return isSupport;
    }

    private static boolean getPersonalSetting(final Long userId, final Account account) {
        // 查询语句，字段说明 fuserid 用户ID，fusenewportal 是否使用新门户
        String selectSql = "select fusenewportal from t_bas_user_paras_config where fuserid = ?";

        // 参数
        Object[] params = { userId };
        // 保存查询结果
        boolean useNewPortal = DBUtils.query(account, DBRoute.base, selectSql, params, rs -> {
            // Only the first matching row is read; a user with no row gets the tenant-level
            // default instead of false.
            if (rs.next()) {
                String newPortal = rs.getString("fusenewportal");
                return StringUtils.getBooleanValue(newPortal);
            }
            return TenantServiceUtils.isNewTenantOfNewPortal();
        });
        return useNewPortal;
    }
}
