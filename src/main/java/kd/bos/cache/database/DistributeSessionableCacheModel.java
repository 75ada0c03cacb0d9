/*
 * Maps a configured mode name, "redis" or "db", to a session-cache implementation built once per
 * constant when the enum initializes.
 */
package kd.bos.cache.database;

import kd.bos.cache.SessionableCacheExt;
import kd.bos.cache.redis.RedisSessionableCache;

/**
 * 分布式缓存模式  不支持扩展
 */
public enum DistributeSessionableCacheModel {
    REDIS("redis", new RedisSessionableCache()),
    /**
     * This instance is separate from the one DbSessionableCache.getInstance returns.
     */
    DATABASE("db",new DbSessionableCache());

    private final String name;
    private final SessionableCacheExt cache;

    DistributeSessionableCacheModel(String name, SessionableCacheExt cache) {
        this.name = name;
        this.cache = cache;
    }

    public static SessionableCacheExt getCache(String name) {
        for (DistributeSessionableCacheModel value : values()) {
            // Case-insensitive, so "DB" selects DATABASE; a null or unknown name matches nothing
            // and ends in the exception below.
            if (value.name.equalsIgnoreCase(name)) {
                return value.cache;
            }
        }
        throw new IllegalArgumentException("Unspor type");
    }
}
