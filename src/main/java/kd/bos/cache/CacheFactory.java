/*
 * A single shared factory hands out sessionless caches by region. The plain lookup keeps one
 * RedisSessionlessCache per region name in a concurrent map, so all callers of a region share one
 * object. The policy-aware lookup builds a new DistributeSessionlessCacheWrapper on each call when
 * failover and database backup are both enabled. Otherwise it returns the shared Redis cache.
 */
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.cache.database.DistributeSessionlessCacheWrapper;
import kd.bos.cache.redis.RedisSessionlessCache;

/**
 * 缓存工厂：按 region 提供无会话分布式缓存
 */
public abstract class CacheFactory {

    private static final CacheFactory COMMON = new CommonCacheFactory();

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    /**
     * region 的 Redis 缓存（不带备库）
     */
    public abstract DistributeSessionlessCache getDistributeSessionlessCache(String region);

    /**
     * 策略要求数据库备库时返回带故障切换的包装，否则同 getDistributeSessionlessCache(region)
     */
    public abstract DistributeSessionlessCache getDistributeSessionlessCache(String region, DistributeCacheHAPolicy policy);

    private static class CommonCacheFactory extends CacheFactory {

        private final Map<String, DistributeSessionlessCache> caches = new ConcurrentHashMap<>();

        @Override
        public DistributeSessionlessCache getDistributeSessionlessCache(String region) {
            // computeIfAbsent builds the cache at most once per region; ConcurrentHashMap rejects
            // null keys, so a null region throws NullPointerException.
            return caches.computeIfAbsent(region, RedisSessionlessCache::new);
        }

        @Override
        public DistributeSessionlessCache getDistributeSessionlessCache(String region, DistributeCacheHAPolicy policy) {
            // A null policy, or either flag false, falls through to the shared Redis cache.
            if (policy != null && policy.isHaEnable() && policy.isDbBackup()) {
                return new DistributeSessionlessCacheWrapper(region);
            }
            return getDistributeSessionlessCache(region);
        }
    }
}
