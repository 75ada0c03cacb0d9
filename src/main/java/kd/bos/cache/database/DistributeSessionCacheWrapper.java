/*
 * Exposes one session-cache API over two stores: a Redis-backed cache and the database-backed
 * DbSessionableCache. Each method wraps the Redis call and the matching database call as two
 * lambdas and passes them to the inherited doLoop, whose return value becomes the method's result.
 * isAvailable reports the availability of the Redis cache only.
 */
package kd.bos.cache.database;

import java.util.List;
import java.util.Map;

import kd.bos.cache.DistributeSessionableCache;
import kd.bos.cache.SessionableCacheExt;
import kd.bos.cache.redis.RedisSessionableCache;

/**
 * <p>
 * 分布式缓存实现包装类
 */
public class DistributeSessionCacheWrapper extends CacheWrapper implements DistributeSessionableCache, SessionableCacheExt {
    /**
     * Static, so every wrapper instance shares this one Redis cache; the database side uses the
     * DbSessionableCache singleton.
     */
    private static final RedisSessionableCache defaultCache = new RedisSessionableCache();

    @Override
    public void put(final String sessionId, final String key, final String value) {
        // Both lambdas return null only because doLoop takes callables that produce a value; the
        // same shape repeats in every void method below.
        doLoop(() -> {
            defaultCache.put(sessionId, key, value);
            return null;
        }, () -> {
            DbSessionableCache.getInstance().put(sessionId, key, value);
            return null;
        });
    }

    public void put(final String sessionId, final Map<String, String> map) {
        doLoop(() -> {
            defaultCache.put(sessionId, map);
            return null;
        }, () -> {
            DbSessionableCache.getInstance().put(sessionId, map);
            return null;
        });
    }

    @Override
    public String get(final String sessionId, final String key) {
        // The first lambda reads Redis and the second reads the database. Both take the same
        // arguments, so either can serve the call.
        return doLoop(() -> defaultCache.get(sessionId, key), () -> DbSessionableCache.getInstance().get(sessionId, key));
    }

    @Override
    public List<String> get(String sessionId, String[] keys) {
        return doLoop(() -> defaultCache.get(sessionId, keys), () -> DbSessionableCache.getInstance().get(sessionId, keys));
    }

    public Map<String, String> getAll(final String sessionId) {
        return doLoop(() -> defaultCache.getAll(sessionId), () -> DbSessionableCache.getInstance().getAll(sessionId));
    }

    @Override
    public void remove(final String sessionId, final String key) {
        doLoop(() -> {
            defaultCache.remove(sessionId, key);
            return null;
        }, () -> {
            DbSessionableCache.getInstance().remove(sessionId, key);
            return null;
        });

    }

    @Override
    public void remove(String sessionId, String[] keys) {
        doLoop(() -> {
            defaultCache.remove(sessionId, keys);
            return null;
        }, () -> {
            DbSessionableCache.getInstance().remove(sessionId, keys);
            return null;
        });
    }

    public void remove(final String sessionId) {
        doLoop(() -> {
            defaultCache.remove(sessionId);
            return null;
        }, () -> {
            DbSessionableCache.getInstance().remove(sessionId);
            return null;
        });

    }

    @Override
    public boolean contains(final String sessionId, final String key) {
        // Both sides answer presence, but the database side treats an empty stored value as
        // absent.
        return doLoop(() -> defaultCache.contains(sessionId, key), () -> DbSessionableCache.getInstance().contains(sessionId, key));
    }

    public List<String> getKeys(final String sessionId) {
        return doLoop(() -> defaultCache.getKeys(sessionId), () -> DbSessionableCache.getInstance().getKeys(sessionId));
    }

    public List<String> getKeysWithPrefix(final String sessionId, final String prefix) {

        return doLoop(() -> defaultCache.getKeysWithPrefix(sessionId, prefix), () -> DbSessionableCache.getInstance().getKeysWithPrefix(sessionId, prefix));
    }

    @Override
    public void expireAfter(final String sessionId, final int second) {
        doLoop(() -> {
            defaultCache.expireAfter(sessionId, second);
            return null;
        }, () -> {
            DbSessionableCache.getInstance().expireAfter(sessionId, second);
            return null;
        });
    }

    public int getSessionCount() {

        // The database lambda always yields zero, so a result taken from that side reports no
        // sessions.
        return doLoop(() -> defaultCache.getSessionCount(), () -> DbSessionableCache.getInstance().getSessionCount());
    }

    public void addSessionId(final String sessionId, final String accountid) {

        // Both sides register the id for the account; the database side files it under a hashed
        // bucket key.
        doLoop(() -> {
            defaultCache.addSessionId(sessionId, accountid);
            return null;
        }, () -> {
            DbSessionableCache.getInstance().addSessionId(sessionId, accountid);
            return null;
        });
    }

    public void removeSessionId(final String... sessionId) {

        // The varargs array is passed unchanged to both lambdas.
        doLoop(() -> {
            defaultCache.removeSessionId(sessionId);
            return null;
        }, () -> {
            DbSessionableCache.getInstance().removeSessionId(sessionId);
            return null;
        });
    }


    public boolean existsSession(final String sessionId) {
        return doLoop(() -> defaultCache.existsSession(sessionId), () -> DbSessionableCache.getInstance().existsSession(sessionId));
    }

    @Override
    protected boolean isAvailable() {
        return defaultCache.isAvailable();
    }
}
