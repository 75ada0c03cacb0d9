/*
 * Runs against a real Redis through DistributeSessionCacheWrapper. The first test writes one
 * session's attributes singly and as a map, reads them in several ways, removes some, lets the
 * session expire after one second, then writes and removes it as a whole. The second test uses the
 * session-id registry and the pipelined mode of RedisSessionableCache the way
 * SessionManagerService does. Session ids are random UUIDs, and the finally blocks remove the ids
 * and data written.
 */
package kd.bos.cache.redis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.Test;

import kd.bos.cache.database.DistributeSessionCacheWrapper;

/**
 * 会话属性与会话 id 登记表，经 DistributeSessionCacheWrapper 落到真实 Redis
 */
public class RedisSessionCacheTest {

    private final DistributeSessionCacheWrapper cache = new DistributeSessionCacheWrapper();

    private static String sid() {
        return "it-rsc-" + UUID.randomUUID();
    }

    @Test
    public void attributesOfOneSession() throws Exception {
        String sid = sid();
        cache.put(sid, "user", "42");
        Map<String, String> map = new HashMap<>();
        map.put("org", "7");
        map.put("user.name", "bob");
        map.put("lang", "zh_CN");
        cache.put(sid, map);

        assertEquals("42", cache.get(sid, "user"));
        // A missing attribute gives null at its position.
        assertEquals(Arrays.asList("42", "7", null), cache.get(sid, new String[] {"user", "org", "none"}));
        assertEquals(4, cache.getAll(sid).size());
        assertTrue(cache.contains(sid, "org"));
        assertFalse(cache.contains(sid, "none"));
        assertEquals(new HashSet<>(Arrays.asList("user", "org", "user.name", "lang")), new HashSet<>(cache.getKeys(sid)));
        // The prefix "user" matches both "user" and "user.name".
        assertEquals(new HashSet<>(Arrays.asList("user", "user.name")), new HashSet<>(cache.getKeysWithPrefix(sid, "user")));

        cache.remove(sid, "lang");
        cache.remove(sid, new String[] {"org", "user.name"});
        assertEquals(Arrays.asList("user"), cache.getKeys(sid));

        cache.expireAfter(sid, 1);
        assertTrue(cache.existsSession(sid));
        // 1.2 seconds exceeds the one-second expiry, so the session is gone afterwards.
        Thread.sleep(1200);
        assertFalse(cache.existsSession(sid));
        assertNull(cache.get(sid, "user"));

        cache.put(sid, "user", "42");
        cache.remove(sid);
        // getAll on a removed session gives an empty map, not null.
        assertTrue(cache.getAll(sid).isEmpty());
    }

    /**
     * 登记表与管道，按 SessionManagerService 的用法：每个排队调用一个结果，存在检查为 Boolean
     */
    @Test
    @SuppressWarnings("unchecked")
    public void sessionIdRegistryAndPipeline() {
        String live = sid();
        String gone = sid();
        cache.put(live, "user", "1");
        cache.addSessionId(live, "ierp@@@100001");
        cache.addSessionId(gone, "ierp@@@100001");
        try {
            // At least 2, since other sessions may be registered in the same Redis.
            assertTrue(cache.getSessionCount() >= 2);
            RedisSessionableCache redis = new RedisSessionableCache();
            assertTrue(redis.getSessionIds().containsAll(Arrays.asList(live, gone)));
            String account = null;
            // The loop calls up to 32 times until one answer holds live's entry, so a single call
            // is not expected to return the whole registry.
            for (int i = 0; i < 32 && account == null; i++) {
                account = redis.getPartSessionIdsWithAccountId().get(live);
            }
            assertEquals("ierp@@@100001", account);

            redis.pipelinedMode();
            try {
                // In pipelined mode the call is only queued and returns null; its map comes back
                // from syncAndReturn.
                assertNull(redis.getPartSessionIdsWithAccountId());
                List<Object> parts = redis.syncAndReturn();
                assertEquals(1, parts.size());
                assertTrue(parts.get(0) instanceof Map);
                redis.existsSession(live);
                redis.existsSession(gone);
                // One result per queued call, in call order: live has data, while gone was only
                // registered.
                assertEquals(Arrays.asList(Boolean.TRUE, Boolean.FALSE), redis.syncAndReturn());
                redis.removeSessionId(new String[] {gone});
            } finally {
                // Leaves pipelined mode even if an assert fails. It also flushes the queued
                // removeSessionId, which the check after the block relies on.
                redis.syncAndClose();
            }
            assertFalse(redis.getSessionIds().contains(gone));

            cache.removeSessionId(live);
            assertFalse(redis.getSessionIds().contains(live));
        } finally {
            // Removes both ids in one call even if an earlier assert failed.
            cache.removeSessionId(live, gone);
            cache.remove(live);
        }
    }
}
