/*
 * Integration tests drive the common cache factory's sessionless caches against a live Redis. Each
 * test takes a cache for a region named with a random UUID, exercises one group of operations, and
 * deletes its keys in a finally block, so listing keys by prefix shows only that test's keys.
 * loginData writes through the static CacheData methods and checks where the values landed with a
 * raw cache of the LOGIN_DATA_2 region.
 */
package kd.bos.cache.redis;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import kd.bos.cache.CacheData;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.cache.database.DistributeSessionlessCacheWrapper;

/**
 * 无会话 region 与登录数据缓存，落到真实 Redis
 */
public class RedisSessionlessCacheTest {

    private final CacheFactory factory = CacheFactory.getCommonCacheFactory();

    /**
     * JUnit builds a new instance for each test method, so every test gets its own region and
     * getKeysWithPrefix("") sees nothing from the other tests.
     */
    private final String region = "it-rslc-" + UUID.randomUUID();

    @Test
    public void regionsAndPolicy() {
        DistributeSessionlessCache a = factory.getDistributeSessionlessCache(region);
        DistributeSessionlessCache b = factory.getDistributeSessionlessCache(region + "-b");
        assertTrue(a instanceof RedisSessionlessCache);
        // Asking again for the same region with a (false, false) policy must return the very same
        // object, while a (true, true) policy must return the wrapper type instead.
        assertSame(a, factory.getDistributeSessionlessCache(region, new DistributeCacheHAPolicy(false, false)));
        assertTrue(factory.getDistributeSessionlessCache(region, new DistributeCacheHAPolicy(true, true))
                instanceof DistributeSessionlessCacheWrapper);
        try {
            a.put("k", "va");
            b.put("k", "vb");
            assertEquals("va", a.get("k"));
            assertEquals("vb", b.get("k"));
            // Removing "k" from region a leaves region b's "k" in place, so equal keys in two
            // regions are stored apart.
            a.remove("k");
            assertEquals("vb", b.get("k"));
            assertEquals(Collections.singletonList("k"), b.getKeysWithPrefix(""));
        } finally {
            b.remove("k");
        }
    }

    @Test
    public void valuesCountersAndHashes() {
        DistributeSessionlessCache c = factory.getDistributeSessionlessCache(region);
        try {
            c.put("bytes", new byte[] {1, 2});
            assertArrayEquals(new byte[] {1, 2}, c.getByteValue("bytes"));
            // inc on a key that does not exist yet yields 1, then 1 + 5 = 6 and 6 - 1 = 5.
            assertEquals(1, c.inc("n"));
            assertEquals(6, c.incrBy("n", 5));
            assertEquals(5, c.decr("n"));
            c.put("h", "f1", "v1");
            c.put("h", Collections.singletonMap("f2", "v2"));
            // Byte-array fields go into the same hash as the string fields, but "g" does not start
            // with "f", so the prefix listing below returns only f1 and f2.
            c.hset("h", "g".getBytes(), "w".getBytes());
            assertEquals("v1", c.get("h", "f1"));
            assertEquals(Arrays.asList("v1", "v2"), c.get("h", new String[] {"f1", "f2"}));
            assertEquals("w", new String(c.hget("h", "g".getBytes())));
            assertEquals(new HashSet<>(Arrays.asList("f1", "f2")), new HashSet<>(c.getKeysWithPrefix("h", "f")));
            // Dropping f1 and g leaves f2 as the only field, which getAll then returns.
            c.remove("h", new String[] {"f1", "g"});
            assertEquals(Collections.singletonMap("f2", "v2"), c.getAll("h"));
            assertFalse(c.contains("h", "f1"));

            // In pipelined mode the two reads are queued, and syncAndReturn returns their results
            // in call order: the counter as the string "5", then contains as a Boolean.
            c.pipelinedMode();
            c.get("n");
            c.contains("bytes");
            assertEquals(Arrays.asList("5", Boolean.TRUE), c.syncAndReturn());
            // Switches back to single mode before the cleanup in finally runs.
            c.singleMode();
        } finally {
            c.remove(new String[] {"bytes", "n", "h"});
        }
    }

    @Test
    public void listsSetsAndExpiry() throws Exception {
        DistributeSessionlessCache c = factory.getDistributeSessionlessCache(region);
        try {
            // addList returns the new length, 3; insertList at index 1 returns 1 and gives a, x,
            // b, c, which setListObject turns into A, x, b, c.
            assertEquals(3, c.addList("l", new String[] {"a", "b", "c"}));
            assertEquals(1, c.insertList("l", 1, new String[] {"x"}));
            c.setListObject("l", 0, "A");
            assertArrayEquals(new String[] {"A", "x", "b", "c"}, c.getList("l"));
            // This drops x and b, leaving A, c, as the range read, the index read and the length
            // of 2 below confirm.
            c.removeListObjects("l", 1, 2);
            assertArrayEquals(new String[] {"A"}, c.getList("l", 0, 0));
            assertEquals("c", c.getListObject("l", 1));
            assertEquals(2, c.getListLength("l"));
            // The duplicate "p" is added once, so 2 members are new.
            assertEquals(2, c.addToSet("s", new String[] {"p", "q", "p"}));
            c.removeSetValues("s", new String[] {"p"});
            assertArrayEquals(new String[] {"q"}, c.getSetValues("s"));

            c.put("t", "v", 1, TimeUnit.SECONDS);
            // An expiry of zero seconds removes s at once, while t is still alive at the listing
            // below.
            c.expireAfter("s", 0, TimeUnit.SECONDS);
            assertFalse(c.contains("s"));
            assertEquals(new HashSet<>(Arrays.asList("l", "t")), new HashSet<>(c.getKeysWithPrefix("")));
            // 1200 ms outlasts t's one-second lifetime.
            Thread.sleep(1200);
            assertFalse(c.contains("t"));
        } finally {
            c.remove(new String[] {"l", "s", "t"});
        }
    }

    /**
     * 登录数据：字符串存于 "type-key"，setAttributes 的 hash 存于 type，两者互不相干
     */
    @Test
    public void loginData() throws Exception {
        // A unique type keeps the keys of this test apart from any other login data in the shared
        // LOGIN_DATA_2 region.
        String type = "it-login-" + UUID.randomUUID();
        DistributeSessionlessCache raw = factory.getDistributeSessionlessCache("LOGIN_DATA_2");
        try {
            // "a" lives 1 second and "b" 60 seconds; only "a" is expected to be gone after the
            // sleep.
            CacheData.setAttribute(type, "a", "1", 1);
            CacheData.setAttribute(type, "b", "2", 60);
            assertEquals("1", CacheData.getAttribute(type, "a"));
            CacheData.setAttributes(type, Collections.singletonMap("c", "3"));
            // setAttributes writes a field of a hash stored under the type itself, and
            // getAttribute reads the "type-key" string, so it returns null here.
            assertNull(CacheData.getAttribute(type, "c"));
            assertEquals("3", raw.get(type, "c"));

            CacheData.remove(type, "c");
            assertFalse(raw.contains(type, "c"));
            CacheData.setAttributes(type, Collections.singletonMap("d", "4"));
            // Removing by type deletes the hash only; the string for "b" still answers below.
            CacheData.remove(type);
            assertFalse(raw.contains(type));
            assertEquals("2", CacheData.getAttribute(type, "b"));

            Thread.sleep(1200);
            assertNull(CacheData.getAttribute(type, "a"));
        } finally {
            // Deletes the hash key and both per-attribute string keys.
            raw.remove(new String[] {type, type + "-a", type + "-b"});
        }
    }
}
