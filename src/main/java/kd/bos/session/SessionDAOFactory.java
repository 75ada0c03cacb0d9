/*
 * Builds a fresh DistributeCacheSessionDAO on each call, either for an explicit id or for the
 * global session id of the current RequestContext; nothing is cached.
 */
package kd.bos.session;

import kd.bos.context.RequestContext;
import kd.bos.session.impl.DistributeCacheSessionDAO;
import kd.bos.util.StringUtils;

/** SessionDAO 工厂，基于分布式缓存 */
public class SessionDAOFactory {

    /** 会话ID为空时返回 null */
    public static SessionDAO getSessionDAO(String sid) {
        return StringUtils.isEmpty(sid) ? null : new DistributeCacheSessionDAO(sid);
    }

    /** 当前上下文会话的 DAO，没有上下文或会话时返回 null */
    public static SessionDAO get() {
        RequestContext rc = RequestContext.get();
        return rc == null ? null : getSessionDAO(rc.getGlobalSessionId());
    }
}
