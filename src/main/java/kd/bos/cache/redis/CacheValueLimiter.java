/*
 * Rejects a single cache value larger than a limit in MB, read from ConfigurationUtil on each
 * check. A violation throws KDException with the cacheLimit code used by CacheLimiter. The region
 * and the decoded key appear only in the message.
 */
package kd.bos.cache.redis;

import kd.bos.exception.KDException;
import kd.bos.util.ConfigurationUtil;

import redis.clients.jedis.util.SafeEncoder;

/**
 * 单个缓存值的大小限制，默认与 Redis 单值上限 512MB 一致
 */
public class CacheValueLimiter {

    /** 单个缓存值的大小上限，单位 MB */
    private static final String MAX_VALUE_SIZE = "cache.value.maxsize";
    private static final int MAX_VALUE_SIZE_DEFAULT = 512;

    private final String region;

    /**
     * @param region 缓存区域名，只用于报错信息，可为 null
     */
    public CacheValueLimiter(String region) {
        this.region = region;
    }

    public void checkByteValue(byte[] key, byte[] value) {
        if (value == null) {
            return;
        }
        // The default 512 MB gives 536,870,912 bytes; the multiplication is done in long to avoid
        // int overflow.
        long max = ConfigurationUtil.getInteger(MAX_VALUE_SIZE, MAX_VALUE_SIZE_DEFAULT) * 1024L * 1024L;
        // A value exactly at the limit passes; only a larger one throws.
        if (value.length > max) {
            // The key is decoded to text only for the message; a null key prints as "null".
            String name = key == null ? null : SafeEncoder.encode(key);
            throw new KDException(CacheLimiter.cacheLimit, "value of key " + name
                + (region == null ? "" : " in region " + region) + " has " + value.length
                + " bytes, over " + max + " (" + MAX_VALUE_SIZE + ")");
        }
    }
}
