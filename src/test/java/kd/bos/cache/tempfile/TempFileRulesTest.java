/*
 * Tests the rules of the Redis temp-file stores. Each test turns one rule on through a system
 * property, keeps the old value from System.setProperty, and hands it back to
 * SystemProperties.setOrClear in finally. The rules cover the timeout cap, the chunk size of the
 * split store, per-request caps on cache calls and written bytes, and the largest single value.
 * The per-request caps apply only inside inRequest, which runs the body through
 * ThreadLifeCycleFilter, and the tests check that calls outside a request pass. Refusals are
 * recognised by assertCacheLimit.
 */
package kd.bos.cache.tempfile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.Random;

import org.junit.Test;

import kd.bos.exception.KDException;
import kd.bos.framework.filter.ThreadLifeCycleFilter;
import kd.bos.redis.JedisClient;
import kd.bos.redis.RedisFactory;
import kd.bos.testutil.SystemProperties;

/** Timeout clamping, split chunks and the cache limits of a request. */
public class TempFileRulesTest {

    /**
     * The size properties below count in megabytes: with "1", a write of MB bytes passes and MB +
     * 1 is refused.
     */
    private static final int MB = 1024 * 1024;

    private static JedisClient redis() {
        // A direct client to the cache servers, used to read TTLs and hash fields behind the
        // store's back.
        return RedisFactory.getJedisClient(System.getProperty("redis.serversForCache"));
    }

    private static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    /** Runs the body as one web request through the program's request filter. */
    private static void inRequest(Runnable body) throws Exception {
        // The lambda acts as the filter chain with null request and response, so the body runs
        // between the filter's start and end of a request.
        new ThreadLifeCycleFilter().doFilter(null, null, (req, res) -> body.run());
    }

    private static void assertCacheLimit(Throwable e) {
        // Walks the whole cause chain, since the limit error may arrive wrapped in other
        // exceptions.
        for (Throwable t = e; t != null; t = t.getCause()) {
            if (t instanceof KDException && "bos.cacheLimit".equals(((KDException) t).getErrorCode().getCode())) {
                return;
            }
        }
        throw new AssertionError("no cache limit error", e);
    }

    @Test
    public void timeoutIsClampedToMaxTimeout() {
        String old = System.setProperty("tempfile.max.timeout", "5");
        try (JedisClient jedis = redis()) {
            RedisTempFileCache cache = new RedisTempFileCache();
            // Both an oversized timeout of 1000 and a timeout of 0 must end with a TTL in (0, 5],
            // so 0 does not mean "never expire".
            for (int timeout : new int[] {1000, 0}) {
                // The id returned by save is the Redis key itself, so ttl can be asked on it
                // directly.
                long ttl = jedis.getJedis().ttl(cache.save("t.txt", bytes("t"), timeout).get("id"));
                assertTrue(timeout + " -> " + ttl, ttl > 0 && ttl <= 5);
            }
        } finally {
            SystemProperties.setOrClear("tempfile.max.timeout", old);
        }
    }

    @Test
    public void splitStoreChunksAtSpliteSizeAndReadsLazily() throws Exception {
        // "1" makes each chunk one megabyte.
        String old = System.setProperty("redis.tempfile.splite.size", "1");
        try (JedisClient jedis = redis()) {
            SplitRedisTempFileCache cache = new SplitRedisTempFileCache();
            byte[] data = new byte[MB + 1];
            new Random(7).nextBytes(data);

            // Exactly MB bytes fit one chunk; MB + 1 bytes need two, and their names are stored
            // comma-separated in the splitDataKeys field.
            Map<String, String> one = cache.save("one.bin", Arrays.copyOf(data, MB), 60);
            assertEquals("splitData_0", jedis.getJedis().hget(one.get("id"), "splitDataKeys"));
            Map<String, String> two = cache.save("two.bin", data, 60);
            assertEquals("splitData_0,splitData_1", jedis.getJedis().hget(two.get("id"), "splitDataKeys"));

            TempFileCacheDownloadable.Content c = cache.get(two.get("configKey"), two.get("id"));
            // The length comes out as MB + 1 before any chunk is read.
            assertEquals(MB + 1, c.getLength());
            try (InputStream in = c.getInputStream()) {
                assertArrayEquals(data, in.readAllBytes());
            }

            // chunks are fetched only when read
            c = cache.get(two.get("configKey"), two.get("id"));
            // Deleting after get but before reading makes the read throw IOException, which proves
            // get did not load the chunks.
            cache.delete(two.get("configKey"), two.get("id"));
            try (InputStream in = c.getInputStream()) {
                in.readAllBytes();
                fail("read of deleted chunks");
            } catch (IOException expected) {
            }
        } finally {
            SystemProperties.setOrClear("redis.tempfile.splite.size", old);
        }
    }

    @Test
    public void cacheCallsAreCappedPerRequestOnly() throws Exception {
        SplitRedisTempFileCache cache = new SplitRedisTempFileCache();
        String url = cache.saveAsUrl("l.txt", bytes("limit"), 60);
        String old = System.setProperty("cache.limiter.maxcount", "1");
        try {
            // Outside a request, two calls pass although the cap is one call.
            assertTrue(cache.exists(url));
            assertTrue(cache.exists(url));
            inRequest(() -> {
                // Inside a request the first call passes and the second is refused with
                // bos.cacheLimit.
                assertTrue(cache.exists(url));
                try {
                    cache.exists(url);
                    fail("second cache call of the request");
                } catch (KDException e) {
                    assertCacheLimit(e);
                }
            });
            // end() lifted the limit
            try (InputStream in = cache.getInputStream(url)) {
                assertArrayEquals(bytes("limit"), in.readAllBytes());
            }
        } finally {
            SystemProperties.setOrClear("cache.limiter.maxcount", old);
        }
    }

    /**
     * If refused calls held on to pool connections, the loop would block waiting for one; the
     * timeout turns that hang into a failure.
     */
    @Test(timeout = 20000)
    public void refusedCallsReleaseTheirConnection() throws Exception {
        RedisTempFileCache cache = new RedisTempFileCache();
        Map<String, String> ids = cache.save("p.txt", bytes("pool"), 60);
        String url = cache.saveAsUrl("p.txt", bytes("pool"), 60);
        Runnable[] calls = {() -> cache.save("p.txt", bytes("pool"), 60), () -> cache.get(ids.get("configKey"), ids.get("id")),
            () -> cache.exists(url), () -> cache.remove(url)};
        // A cap of zero refuses every cache call of the request, including the very first.
        String old = System.setProperty("cache.limiter.maxcount", "0");
        try {
            inRequest(() -> {
                // more refusals than the 64 connections of the pool
                for (int i = 0; i < 17 * calls.length; i++) {
                    try {
                        // i % 4 cycles through save, get, exists and remove, so each kind is
                        // refused 17 times, 68 in all.
                        calls[i % calls.length].run();
                        fail("call over the limit");
                    } catch (KDException e) {
                        assertCacheLimit(e);
                    }
                }
            });
        } finally {
            SystemProperties.setOrClear("cache.limiter.maxcount", old);
        }
        // After the request, a call still gets a connection from the pool.
        assertTrue(cache.exists(url));
    }

    @Test
    public void bytesWrittenAreCappedPerRequest() throws Exception {
        SplitRedisTempFileCache cache = new SplitRedisTempFileCache();
        // One megabyte per request: two writes of MB/2 + 1 bytes total MB + 2, so the second one
        // is refused.
        String old = System.setProperty("cache.limiter.maxtotalsize", "1");
        try {
            inRequest(() -> {
                cache.saveAsUrl("w1.bin", new byte[MB / 2 + 1], 60);
                try {
                    cache.saveAsUrl("w2.bin", new byte[MB / 2 + 1], 60);
                    fail("over the bytes of one request");
                } catch (KDException e) {
                    assertCacheLimit(e);
                }
            });
            // Outside a request the byte cap does not apply, so two full-megabyte writes pass.
            cache.saveAsUrl("w3.bin", new byte[MB], 60);
            cache.saveAsUrl("w4.bin", new byte[MB], 60);
        } finally {
            SystemProperties.setOrClear("cache.limiter.maxtotalsize", old);
        }
    }

    @Test
    public void oversizedValueIsRefused() throws Exception {
        RedisTempFileCache cache = new RedisTempFileCache();
        String old = System.setProperty("cache.value.maxsize", "1");
        try {
            // MB bytes is still allowed, so the limit of one megabyte is inclusive.
            cache.saveAsUrl("v.bin", new byte[MB], 60);
            try {
                cache.saveAsUrl("v.bin", new byte[MB + 1], 60);
                fail("value over cache.value.maxsize");
            } catch (KDException e) {
                assertCacheLimit(e);
            }
        } finally {
            SystemProperties.setOrClear("cache.value.maxsize", old);
        }
    }
}
