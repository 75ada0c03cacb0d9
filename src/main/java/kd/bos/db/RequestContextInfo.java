/*
 * Captures the thread's current RequestContext, creates one carrying the given tenant and account,
 * and returns an AutoCloseable that puts the captured context back with RequestContext.set.
 */
package kd.bos.db;

import kd.bos.context.RequestContext;

/** 按租户/账套临时绑定线程 RequestContext，关闭时恢复原上下文 */
public class RequestContextInfo {

    private final String tenantId;
    private final String accountId;

    public RequestContextInfo(String tenantId, String accountId) {
        this.tenantId = tenantId;
        this.accountId = accountId;
    }

    public AutoCloseable setupThreadRequestContext() {
        // Captured before create, so closing restores whatever was bound before this call.
        RequestContext previous = RequestContext.get();
        RequestContext rc = RequestContext.create();
        rc.setTenantId(tenantId);
        rc.setAccountId(accountId);
        return () -> RequestContext.set(previous);
    }
}
