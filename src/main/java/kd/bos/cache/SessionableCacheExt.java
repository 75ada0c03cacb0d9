package kd.bos.cache;

import java.util.List;
import java.util.Map;

/**
 * 会话缓存的扩展操作：整个会话的读写，以及会话 id 登记表（sid -> 租户@@@账套）
 */
public interface SessionableCacheExt extends DistributeSessionableCache {

    void put(String sessionId, Map<String, String> map);

    Map<String, String> getAll(String sessionId);

    void remove(String sessionId);

    List<String> getKeys(String sessionId);

    List<String> getKeysWithPrefix(String sessionId, String prefix);

    int getSessionCount();

    void addSessionId(String sessionId, String accountId);

    void removeSessionId(String... sessionIds);

    boolean existsSession(String sessionId);
}
