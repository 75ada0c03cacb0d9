/*
 * Exercises ParameterService's new-portal flag for a random user id. The flag is read from
 * fusenewportal in t_bas_user_paras_config and the answer is cached as "true" or "false" in region
 * new_portal, under "portalsetting." plus the account and "newportal." plus the user id. The
 * cached answer is served until removeNewPortalSetting evicts it. When the user has no row, the
 * tenant default decides. cleanUp deletes the row, evicts the entry and clears the thread's
 * RequestContext, so each test starts without a row, a cached answer or a bound context.
 */
package kd.bos.base.parameter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.ThreadLocalRandom;

import org.junit.After;
import org.junit.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.db.DBRoute;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.session.service.DBUtils;

/**
 * 新门户个人设置：读 t_bas_user_paras_config，答案缓存在 region new_portal
 */
public class NewPortalSettingTest {

    private static final String ACCOUNT = "100001";

    /**
     * Drawn from 7,000,000,000 to 7,999,999,999 so that repeated or concurrent runs use distinct
     * users, and the insert does not clash with fixed ids.
     */
    private final long userId = 7_000_000_000L + ThreadLocalRandom.current().nextLong(1_000_000_000L);

    private final Account account = AccountUtils.getAccountById(ACCOUNT);

    private final DistributeSessionlessCache portalCache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("new_portal");

    private void sql(String sql, Object... params) {
        DBUtils.execute(account, DBRoute.base, sql, params);
    }

    @After
    public void cleanUp() {
        sql("delete from t_bas_user_paras_config where fuserid=?", userId);
        ParameterService.removeNewPortalSetting(ACCOUNT, "newportal", String.valueOf(userId));
        // noRowFallsBackToTenant binds a context to this thread; clearing it keeps that context
        // out of later tests.
        RequestContext.set(null);
    }

    @Test
    public void settingIsReadCachedAndEvicted() {
        sql("insert into t_bas_user_paras_config(fuserid, fusenewportal) values(?, ?)", userId, "0");
        assertFalse(ParameterService.isPersonalSettingNewPortal(userId, ACCOUNT));
        assertEquals("false", portalCache.get("portalsetting." + ACCOUNT, "newportal." + userId));

        sql("update t_bas_user_paras_config set fusenewportal=? where fuserid=?", "1", userId);
        // The row now says "1", but the cached "false" is still returned: the table is not read
        // again while the entry exists.
        assertFalse(ParameterService.isPersonalSettingNewPortal(userId, ACCOUNT));

        ParameterService.removeNewPortalSetting(ACCOUNT, "newportal", String.valueOf(userId));
        assertNull(portalCache.get("portalsetting." + ACCOUNT, "newportal." + userId));
        // Once the entry is evicted, the row is read again, and "1" gives true.
        assertTrue(ParameterService.isPersonalSettingNewPortal(userId, ACCOUNT));
    }

    /**
     * 无个人配置行时取租户默认（mc-data.json 中租户 ierp 为新门户后创建的新租户）
     */
    @Test
    public void noRowFallsBackToTenant() {
        // isSupportNewPortal takes no arguments, so the tenant, account and user it checks are
        // taken from this context, which must be filled first.
        RequestContext rc = RequestContext.create();
        rc.setTenantId(account.getTenantId());
        rc.setAccountId(ACCOUNT);
        rc.setUserId(String.valueOf(userId));
        assertTrue(ParameterService.isSupportNewPortal());
        assertEquals("true", portalCache.get("portalsetting." + ACCOUNT, "newportal." + userId));
    }
}
