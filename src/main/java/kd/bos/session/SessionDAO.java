/*
 * Implementations hold one session id and expose string attribute reads and writes, expiry control
 * and removal; getSessionTimeout is a static helper that needs no instance.
 */
package kd.bos.session;

import java.util.Map;

/** 会话数据访问接口，一个实例绑定一个会话ID */
public interface SessionDAO {

    /** 会话超时（秒）：[租户ID_]session.timeout.seconds，默认 3600 */
    static int getSessionTimeout(String tenantId) {
        return SystemPropertyUtils.getInteger(tenantId, "session.timeout.seconds", 3600);
    }

    void touchSession();

    String getSessionId();

    String getAttribute(String key);

    String[] getAttributes(String[] keys);

    Map<String, String> getAttributesAsMap(String[] keys);

    void setAttribute(String key, String value);

    void setAttributes(Map<String, String> map);

    void remove();

    void expireAfter(int seconds);

    void removeByKeyPrefix(String keyPrefix);

    /** 登记会话ID，groupKey 一般为 tenantId@@@accountId */
    void initSessionId(String groupKey);

    void updateExpireTimeout();
}
