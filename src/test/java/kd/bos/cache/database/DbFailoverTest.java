/*
 * Points both Redis server settings at a closed local port and checks that the session wrapper and
 * an HA sessionless cache keep working from the database stores. In the first phase Redis still
 * counts as available and each call fails over on its own. In the second phase, once both
 * isAvailable() calls turn false, calls go straight to the database. Data written in the first
 * phase (the session attribute, the list and the counter) is still there in the second. The
 * finally block restores the URLs, waits up to 15 seconds for both to report available, and
 * removes the session and the three sessionless keys.
 */
package kd.bos.cache.database;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.util.HexUtils;

/**
 * With Redis unreachable by setting, the wrappers serve from the MariaDB stores: first through
 * redisNotAvailable past ha.redis.try.times, then through the keepalive probe's isAvailable().
 */
public class DbFailoverTest {

    private static final String SESSION_URL = "redis.serversForSession";
    private static final String CACHE_URL = "redis.serversForCache";

    @Test
    public void wrappersServeFromDatabaseWhileRedisIsUnreachable() throws Exception {
        DistributeSessionCacheWrapper sessions = new DistributeSessionCacheWrapper();
        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory()
                .getDistributeSessionlessCache("sqlstore-test", new DistributeCacheHAPolicy(true, true));
        String sid = "sqlstore-fo-" + System.nanoTime();
        String key = sid + "-k";
        // Field and value are hex strings of the bytes, the form the sessionless store is read
        // back in.
        String field = HexUtils.toHex("f".getBytes());
        String value = HexUtils.toHex("v".getBytes());
        String sessionUrl = System.getProperty(SESSION_URL);
        String cacheUrl = System.getProperty(CACHE_URL);
        System.setProperty(SESSION_URL, "redis://127.0.0.1:1");
        System.setProperty(CACHE_URL, "redis://127.0.0.1:1");
        try {
            // Redis still counts as available: each call fails over on redisNotAvailable
            sessions.put(sid, "attr", "db");
            assertEquals("db", sessions.get(sid, "attr"));
            // Reading DbSessionableCache directly shows that the value is in the database store.
            assertEquals("db", DbSessionableCache.getInstance().get(sid, "attr"));
            cache.put(key, field, value);
            // Polled rather than read once, since the write may not have reached the database yet.
            assertEquals(value, waitFor(() -> (String) cache.get(key, field)));
            cache.addList(key + "-l", new String[]{"a"});
            // Reading SessionLessExecutor directly shows that the list landed in the database.
            assertArrayEquals(new String[]{"a"}, SessionLessExecutor.instance.getList(key + "-l"));
            // A new counter starts at 1. The same counter gives 2 in the second phase, so its row
            // carries across the switch.
            assertEquals(1, cache.inc(key + "-c"));

            // after the probe reports Redis down, calls go to the database directly
            long end = System.currentTimeMillis() + 15_000;
            // Polls every 100 ms for up to 15 seconds until both report Redis down.
            while ((sessions.isAvailable() || cache.isAvailable()) && System.currentTimeMillis() < end) {
                Thread.sleep(100);
            }
            assertFalse(sessions.isAvailable());
            assertFalse(cache.isAvailable());
            assertTrue(sessions.contains(sid, "attr"));
            assertArrayEquals(new String[]{"a"}, cache.getList(key + "-l"));
            assertEquals(2, cache.inc(key + "-c"));
        } finally {
            System.setProperty(SESSION_URL, sessionUrl);
            System.setProperty(CACHE_URL, cacheUrl);
            long end = System.currentTimeMillis() + 15_000;
            // Waits for both to recover, so that later tests in the same JVM find Redis available.
            while ((!sessions.isAvailable() || !cache.isAvailable()) && System.currentTimeMillis() < end) {
                Thread.sleep(100);
            }
            DbSessionableCache.getInstance().remove(sid);
            SessionLessExecutor.instance.remove(new String[]{key, key + "-l", key + "-c"});
        }
    }

    /** void writes reach the database asynchronously */
    private static String waitFor(Callable<String> read) throws Exception {
        String result = read.call();
        // At most 51 reads about 50 ms apart (roughly 2.5 seconds), stopping at the first
        // non-empty result. If all reads are empty, the last result is returned.
        for (int i = 0; (result == null || result.isEmpty()) && i < 50; i++) {
            Thread.sleep(50);
            result = read.call();
        }
        return result;
    }
}
