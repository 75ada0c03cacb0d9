/*
 * Checks how Redis availability is reported. Calls on RedisSessionableCache against a dead URL
 * throw KDException redisNotAvailable with a JedisConnectionException cause, and the keepalive
 * probe then reports unavailable until the URL is restored. A second test drives
 * SessionCacheKeepListener directly to see how it counts failed checks. Properties are restored in
 * finally.
 */
package kd.bos.cache.redis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import kd.bos.cache.CacheConfigKeys;
import kd.bos.cache.database.SessionCacheKeepListener;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.testutil.SystemProperties;

import redis.clients.jedis.exceptions.JedisConnectionException;

/**
 * Redis 可用性：SessionCacheKeepListener 的探测结论，以及连不上时的 redisNotAvailable
 */
public class RedisHealthTest {

    private static final String DEAD_URL = "redis://127.0.0.1:1";

    /**
     * Polls every 100 ms for up to 12 seconds and returns whether the expected state was reached.
     */
    private static boolean waitAvailable(RedisSessionableCache cache, boolean expected) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 12000;
        while (cache.isAvailable() != expected && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
        }
        return cache.isAvailable() == expected;
    }

    private static void assertRedisNotAvailable(Runnable call) {
        try {
            call.run();
            fail("Redis is down, the call must fail");
        } catch (KDException e) {
            assertEquals(BosErrorCode.redisNotAvailable, e.getErrorCode());
            // The cause keeps the Jedis failure, not only the error code.
            assertTrue(e.getCause() instanceof JedisConnectionException);
        }
    }

    @Test
    public void probeTurnsOffWhenDownAndOnAgain() throws Exception {
        String key = CacheConfigKeys.getSessionableConfigKey();
        String url = System.getProperty(key);
        String tryTimes = System.getProperty("ha.redis.try.times");
        RedisSessionableCache cache = new RedisSessionableCache();
        // Precondition: Redis at the configured URL is reachable when the test starts.
        assertTrue(cache.isAvailable());
        System.setProperty(key, DEAD_URL);
        System.setProperty("ha.redis.try.times", "1");
        try {
            assertRedisNotAvailable(() -> cache.get("it-health", "k"));
            assertRedisNotAvailable(() -> cache.put("it-health", "k", "v"));
            // Entering pipelined mode fails the same way as data calls.
            assertRedisNotAvailable(cache::pipelinedMode);
            assertTrue("probe reports unavailable", waitAvailable(cache, false));
        } finally {
            System.setProperty(key, url);
            SystemProperties.setOrClear("ha.redis.try.times", tryTimes);
        }
        // After the URL is restored, the probe reports Redis available again without any call from
        // the test.
        assertTrue("probe reports available again", waitAvailable(cache, true));
    }

    @Test
    public void listenerCountsTryTimes() {
        String old = System.getProperty("ha.redis.try.times");
        System.setProperty("ha.redis.try.times", "2");
        try {
            // Overrides getUrl so that each check targets the closed port.
            SessionCacheKeepListener listener = new SessionCacheKeepListener() {
                @Override
                public String getUrl() {
                    return DEAD_URL;
                }
            };
            // With try times at 2, the first failed check still reports available and the second
            // reports unavailable.
            assertTrue(listener.isAvailable());
            assertFalse(listener.isAvailable());
            // notifyOnline resets the count, so the next check reports available again.
            listener.notifyOnline();
            assertTrue(listener.isAvailable());
        } finally {
            SystemProperties.setOrClear("ha.redis.try.times", old);
        }
    }
}
