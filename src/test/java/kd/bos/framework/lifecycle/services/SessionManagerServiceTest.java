package kd.bos.framework.lifecycle.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.cache.redis.RedisSessionableCache;
import kd.bos.context.RequestContext;
import kd.bos.framework.BosServer;
import kd.bos.framework.lifecycle.services.sessionmanager.SessionDestroyListener;
import kd.bos.metric.MetricSystem;
import kd.bos.session.SessionManager;
import kd.bos.testutil.SystemProperties;
import redis.clients.jedis.Jedis;

/**
 * 程序内的会话过期清理（选主后扫描会话 id 登记表）与会话数指标。
 * 集群名取本类独有的值，选主与登记表都不与其他进程相争。
 */
public class SessionManagerServiceTest {

    static final List<String> destroyed = new CopyOnWriteArrayList<>();
    static final Map<String, String> saved = new HashMap<>();

    /** 经 META-INF/services 登记的销毁钩子，记下会话 id 与绑定的上下文 */
    public static class Recorder implements SessionDestroyListener {
        @Override
        public void onDestroy(String sessionId) {
            RequestContext rc = RequestContext.get();
            destroyed.add(sessionId + "|" + rc.getGlobalSessionId() + "|" + rc.getTenantId() + "|" + rc.getAccountId());
        }
    }

    static void prop(String key, String value) {
        saved.put(key, System.getProperty(key));
        System.setProperty(key, value);
    }

    @BeforeClass
    public static void start() throws Exception {
        prop("clusterName", "it-sweep-" + System.nanoTime());
        prop("web.port", "0");
        prop("sessionmanager.sleepsecond", "1");
        prop("metrics.enable.sessionCount", "true");
        BosServer.start();
    }

    @AfterClass
    public static void restore() {
        try (Jedis j = new Jedis(URI.create(System.getProperty("redis.serversForSession")))) {
            for (int i = 0; i < 16; i++) j.del("allsessionidswithtenant" + System.getProperty("clusterName") + i);
        }
        saved.forEach(SystemProperties::setOrClear);
    }

    @Test
    public void expiredSessionIsSweptOnce() throws Exception {
        String live = SessionManager.newSession("ierp", "100001", "7001", 60);
        String sid = SessionManager.newSession("ierp", "100001", "7001", 1);
        RedisSessionableCache cache = new RedisSessionableCache();
        assertTrue(cache.getSessionIds().contains(sid));
        // 不停地扫描（每次一个登记桶），而不是每秒一桶
        System.setProperty("sessionmanager.sleepsecond", "0");
        try {
            for (long end = System.currentTimeMillis() + 20000; cache.getSessionIds().contains(sid); Thread.sleep(100)) {
                assertTrue("not swept", System.currentTimeMillis() < end);
            }
            Thread.sleep(500);
        } finally {
            System.setProperty("sessionmanager.sleepsecond", "1");
        }
        assertEquals(Collections.singletonList(sid + "|" + sid + "|ierp|100001"),
                destroyed.stream().filter(e -> e.startsWith(sid)).collect(Collectors.toList()));
        assertTrue(cache.getSessionIds().contains(live));
        assertFalse(destroyed.toString().contains(live));
    }

    @Test
    public void gaugeCountsRegisteredSessions() {
        String name = "kd.metrics.session.activeCount";
        // 指标在会话 DAO 类初始化时按设置登记一次：同一 JVM 里更早的测试已初始化它时无从检查
        Assume.assumeNotNull(MetricSystem.getGauge(name));
        int before = (Integer) MetricSystem.getGauge(name).getValue();
        String sid = SessionManager.newSession("ierp", "100001", "7002", 60);
        assertEquals(before + 1, MetricSystem.getGauge(name).getValue());
        SessionManager.removeSession(sid);
    }
}
