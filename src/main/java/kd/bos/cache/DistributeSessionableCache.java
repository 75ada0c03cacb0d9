/*
 * Stores attributes per session, keyed first by session id and then by attribute name. In
 * RedisSessionableCache each session is one Redis hash, so expireAfter sets the lifetime of all
 * its attributes together.
 */
package kd.bos.cache;

import java.util.List;

/**
 * 会话缓存：每个会话 id 对应一组属性（Redis 中为一个 hash）
 */
public interface DistributeSessionableCache {

    void put(String sessionId, String key, String value);

    String get(String sessionId, String key);

    List<String> get(String sessionId, String[] keys);

    void remove(String sessionId, String key);

    void remove(String sessionId, String[] keys);

    boolean contains(String sessionId, String key);

    /**
     * 会话的全部属性在 second 秒后过期
     */
    void expireAfter(String sessionId, int second);
}
