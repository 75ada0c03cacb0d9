/*
 * Holds the names of the two system properties that hold Redis addresses: one for session storage
 * and one for the region caches. AbstractRedisSessionCache reads the named property again on each
 * connection.
 */
package kd.bos.cache;

/**
 * 缓存所用 Redis 地址的配置项名称（取值为系统属性）
 */
public class CacheConfigKeys {

    private static final String SESSIONABLE = "redis.serversForSession";

    private static final String SESSIONLESS = "redis.serversForCache";

    private CacheConfigKeys() {
    }

    /**
     * 会话缓存 Redis 地址的配置项名
     */
    public static String getSessionableConfigKey() {
        return SESSIONABLE;
    }

    /**
     * 无会话缓存（各 region）Redis 地址的配置项名
     */
    public static String getSessionlessConfigKey() {
        return SESSIONLESS;
    }
}
