/*
 * Session storage on Redis. A session's attributes are one hash under "Session-" plus the id. A
 * separate registry of session ids is split over 16 hashes named from the cluster name plus 0 to
 * 15, and consistent hashing of the id picks the hash. Per-session calls go through call, so in
 * pipelined mode they queue and return null or false. The count and id listing use execute and
 * always run at once.
 */
package kd.bos.cache.redis;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.cache.CacheConfigKeys;
import kd.bos.cache.SessionableCacheExt;
import kd.bos.instance.Instance;

/**
 * Redis 会话缓存：每个会话一个 hash 存属性；会话 id 登记表按一致性哈希分成若干 hash（sid -> 租户@@@账套）
 */
public class RedisSessionableCache extends AbstractRedisSessionCache implements SessionableCacheExt {

    private static final String SESSION_KEY_PREFIX = "Session-";

    /** 登记表的桶数 */
    private static final int SESSION_ID_SPLITS = 16;

    private static final List<String> SESSION_ID_KEYS = new ArrayList<>(SESSION_ID_SPLITS);

    private static final ConsistentHashingBucket SESSION_ID_BUCKET;

    /** getPartSessionIdsWithAccountId 轮流读取的下一个桶 */
    private static final AtomicInteger NEXT_PART = new AtomicInteger();

    static {
        // The cluster name is part of the registry key, so clusters sharing one Redis keep
        // separate registries.
        String prefix = "allsessionidswithtenant" + Instance.getClusterName();
        for (int i = 0; i < SESSION_ID_SPLITS; i++) {
            SESSION_ID_KEYS.add(prefix + i);
        }
        // The same id always hashes to the same bucket in every JVM, which lets addSessionId and
        // removeSessionId find the same hash independently.
        SESSION_ID_BUCKET = new ConsistentHashingBucket(SESSION_ID_KEYS);
    }

    public RedisSessionableCache() {
        super(CacheConfigKeys.getSessionableConfigKey());
    }

    private static String key(String sessionId) {
        return SESSION_KEY_PREFIX + sessionId;
    }

    @Override
    public void put(String sessionId, String key, String value) {
        call(j -> j.hset(key(sessionId), key, value), p -> p.hset(key(sessionId), key, value));
    }

    public void put(String sessionId, Map<String, String> map) {
        if (map == null || map.isEmpty()) {
            return;
        }
        // Redis HSET needs at least one field, so an empty or null map returns before calling
        // Redis.
        call(j -> j.hset(key(sessionId), map), p -> p.hset(key(sessionId), map));
    }

    @Override
    public String get(String sessionId, String key) {
        return call(j -> j.hget(key(sessionId), key), p -> p.hget(key(sessionId), key));
    }

    @Override
    public List<String> get(String sessionId, String[] keys) {
        // HMGET needs at least one field, so an empty array returns an empty list without calling
        // Redis.
        if (keys.length == 0) {
            return new ArrayList<>();
        }
        return call(j -> j.hmget(key(sessionId), keys), p -> p.hmget(key(sessionId), keys));
    }

    public Map<String, String> getAll(String sessionId) {
        return call(j -> j.hgetAll(key(sessionId)), p -> p.hgetAll(key(sessionId)));
    }

    @Override
    public void remove(String sessionId, String key) {
        call(j -> j.hdel(key(sessionId), key), p -> p.hdel(key(sessionId), key));
    }

    @Override
    public void remove(String sessionId, String[] keys) {
        // HDEL needs at least one field, so an empty array is skipped.
        if (keys.length == 0) {
            return;
        }
        call(j -> j.hdel(key(sessionId), keys), p -> p.hdel(key(sessionId), keys));
    }

    public void remove(String sessionId) {
        call(j -> j.del(key(sessionId)), p -> p.del(key(sessionId)));
    }

    @Override
    public boolean contains(String sessionId, String key) {
        // A pipelined call queues HEXISTS and returns false, because null is not Boolean.TRUE.
        return Boolean.TRUE.equals(call(j -> j.hexists(key(sessionId), key), p -> p.hexists(key(sessionId), key)));
    }

    public List<String> getKeys(String sessionId) {
        return getKeysWithPrefix(sessionId, null);
    }

    /**
     * prefix 为空时返回全部属性名
     */
    public List<String> getKeysWithPrefix(String sessionId, String prefix) {
        // Only the direct path filters by prefix; the pipelined path queues a plain HKEYS, whose
        // later result holds every attribute name.
        return call(j -> withPrefix(j.hkeys(key(sessionId)), prefix), p -> p.hkeys(key(sessionId)));
    }

    /**
     * seconds 不大于 0 时会话立即删除
     */
    @Override
    public void expireAfter(String sessionId, int second) {
        call(j -> j.expire(key(sessionId), second), p -> p.expire(key(sessionId), second));
    }

    /**
     * 登记表中的会话数，不受管道模式影响
     */
    public int getSessionCount() {
        // Sums HLEN over all 16 registry hashes on one connection; the values are not read as one
        // snapshot.
        return execute(j -> {
            long count = 0;
            for (String bucket : SESSION_ID_KEYS) {
                count += j.hlen(bucket);
            }
            return (int) count;
        });
    }

    /**
     * 登记表中的全部会话 id，不受管道模式影响
     */
    public Set<String> getSessionIds() {
        return execute(j -> {
            Set<String> ids = new HashSet<>();
            for (String bucket : SESSION_ID_KEYS) {
                ids.addAll(j.hkeys(bucket));
            }
            return ids;
        });
    }

    /**
     * 轮流返回登记表的一个桶：sid -> 租户@@@账套；管道模式下为一个排队结果
     */
    public Map<String, String> getPartSessionIdsWithAccountId() {
        // floorMod keeps the index in 0..15 after the counter wraps negative (-1 gives 15); all
        // threads share the counter, so 16 calls in total cover the registry once.
        String bucket = SESSION_ID_KEYS.get(Math.floorMod(NEXT_PART.getAndIncrement(), SESSION_ID_SPLITS));
        return call(j -> j.hgetAll(bucket), p -> p.hgetAll(bucket));
    }

    public void addSessionId(String sessionId, String accountId) {
        // The bucket depends only on the session id, so removeSessionId later finds the same hash.
        String bucket = SESSION_ID_BUCKET.getBucket(sessionId);
        call(j -> j.hset(bucket, sessionId, accountId), p -> p.hset(bucket, sessionId, accountId));
    }

    /**
     * 管道模式下每个 id 排队一个结果
     */
    public void removeSessionId(String... sessionIds) {
        call(j -> {
            // Direct mode sends one HDEL per id on the same borrowed connection.
            for (String sessionId : sessionIds) {
                j.hdel(SESSION_ID_BUCKET.getBucket(sessionId), sessionId);
            }
            return null;
        }, p -> {
            for (String sessionId : sessionIds) {
                p.hdel(SESSION_ID_BUCKET.getBucket(sessionId), sessionId);
            }
        });
    }

    /**
     * 会话属性是否还在（过期即不在）；管道模式下排队一个 Boolean 结果
     */
    public boolean existsSession(String sessionId) {
        return Boolean.TRUE.equals(call(j -> j.exists(key(sessionId)), p -> p.exists(key(sessionId))));
    }

    public void syncAndClose() {
        endPipeline();
    }

    /**
     * Shared with RedisSessionlessCache. A null or empty prefix keeps every name; prefix "a" on
     * [ab, ba] gives [ab].
     */
    static List<String> withPrefix(Collection<String> names, String prefix) {
        List<String> result = new ArrayList<>(names.size());
        for (String name : names) {
            if (prefix == null || prefix.isEmpty() || name.startsWith(prefix)) {
                result.add(name);
            }
        }
        return result;
    }
}
