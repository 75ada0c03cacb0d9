/*
 * Redis-backed leader election: each RedisElector competes for one key per cluster and election
 * name, whose value is a random owner id. start runs tick once on the calling thread, then
 * repeatedly on a daemon scheduler. tick renews the key through a Lua check-and-PEXPIRE while it
 * believes itself master, and otherwise tries SET NX with the lease. Listeners are told only when
 * the master flag flips, and isMaster pairs that flag with a local deadline that ends no later
 * than the key's expiry in Redis.
 */
package kd.bos.elect;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.cache.CacheConfigKeys;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.redis.JedisClient;
import kd.bos.redis.RedisFactory;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.params.SetParams;

/**
 * 选举器工厂：每个选举名在 Redis（redis.serversForCache）中有一个租约键，
 * SET NX 加过期时间抢占，持有期间按租约的三分之一周期续约
 */
public class ElectFactory {

    private static final Log log = LogFactory.getLog(ElectFactory.class);

    /**
     * 每次调用得到一个独立的竞选者；同名的多个竞选者（无论在哪个节点）至多一个为主
     */
    public static Elector getElector(String name) {
        // Each call builds a fresh elector with its own owner id, so two electors of the same name
        // in one JVM also compete with each other.
        return new RedisElector(name);
    }

    private static class RedisElector implements Elector {

        /** 仍由自己持有时才延长租约 */
        private static final String RENEW_SCRIPT = "if redis.call('get', KEYS[1]) == ARGV[1] then "
                + "return redis.call('pexpire', KEYS[1], ARGV[2]) else return 0 end";

        private final String name;
        private final String key;
        /**
         * Random per instance; the renew script extends the key only while it still holds this
         * exact value.
         */
        private final String owner = UUID.randomUUID().toString();
        /**
         * A system property in seconds, default 15, giving 15000 ms; the same value is used for PX
         * on acquire and for PEXPIRE on renewal.
         */
        private final long leaseMillis = Long.getLong("elect.lease.seconds", 15L) * 1000L;
        /**
         * Copy-on-write so listeners can register while the scheduler thread iterates over them in
         * notifyListeners.
         */
        private final List<ElectorListener> listeners = new CopyOnWriteArrayList<>();
        private final AtomicBoolean started = new AtomicBoolean();
        /**
         * Both flags are written only inside tick; volatile so isMaster on other threads sees the
         * latest values.
         */
        private volatile boolean master;
        private volatile long leaseUntil;

        RedisElector(String name) {
            this.name = name;
            // Example: cluster "c1" and name "job" give the key "elector_c1_job", so clusters
            // sharing one Redis do not collide.
            this.key = "elector_" + Instance.getClusterName() + "_" + name;
        }

        @Override
        public void registerListener(ElectorListener listener) {
            listeners.add(listener);
        }

        @Override
        public void start() {
            // Second and later calls return here, so each elector creates at most one scheduler
            // thread.
            if (!started.compareAndSet(false, true)) {
                return;
            }
            // The first attempt runs synchronously, so a node that wins is already master when
            // start returns.
            tick();
            // With the default 15000 ms lease this is 5000 ms, leaving room for a failed renewal
            // to be retried before expiry; max keeps leases under 3 ms from producing a zero
            // delay, which the scheduler rejects.
            long period = Math.max(leaseMillis / 3, 1L);
            ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "Elector-" + name);
                // Daemon thread, so the election loop never keeps the JVM alive on its own.
                t.setDaemon(true);
                return t;
            });
            // Fixed delay means a slow Redis call pushes the next tick later instead of
            // overlapping with it.
            scheduler.scheduleWithFixedDelay(this::tick, period, period, TimeUnit.MILLISECONDS);
        }

        /**
         * 本地截止时间早于 Redis 中租约的过期时间，过了截止时间即不再视为主
         */
        @Override
        public boolean isMaster() {
            return master && System.currentTimeMillis() < leaseUntil;
        }

        /**
         * synchronized so the initial call from start and later scheduler runs never interleave on
         * master and leaseUntil.
         */
        private synchronized void tick() {
            boolean nowMaster;
            // Taken before the Redis call, so begin + leaseMillis is never later than the expiry
            // Redis sets afterwards.
            long begin = System.currentTimeMillis();
            try (JedisClient client = RedisFactory.getJedisClient(System.getProperty(CacheConfigKeys.getSessionlessConfigKey()))) {
                Jedis jedis = client.getJedis();
                if (isMaster()) {
                    Object renewed = jedis.eval(RENEW_SCRIPT, Collections.singletonList(key),
                            Arrays.asList(owner, String.valueOf(leaseMillis)));
                    // The script returns 1 from PEXPIRE when the key still matched the owner, and
                    // 0 when it is gone or held by another owner; Jedis hands integer replies back
                    // as Long.
                    nowMaster = Long.valueOf(1L).equals(renewed);
                } else {
                    // SET NX PX replies OK only when the key was absent; otherwise the reply is
                    // null and nowMaster stays false.
                    nowMaster = "OK".equals(jedis.set(key, owner, SetParams.setParams().nx().px(leaseMillis)));
                }
            } catch (Exception e) {
                // 无法续约就立即让出；Redis 中的旧租约过期前别人也抢不到
                log.error("elector " + name + " can't reach redis", e);
                nowMaster = false;
            }
            // A failed attempt leaves leaseUntil unchanged; master is cleared just below, which
            // already makes isMaster false.
            if (nowMaster) {
                leaseUntil = begin + leaseMillis;
            }
            // Listeners see transitions only, e.g. one notifyMaster on winning and none for each
            // later successful renewal.
            if (nowMaster != master) {
                master = nowMaster;
                notifyListeners(nowMaster);
            }
        }

        private void notifyListeners(boolean isMaster) {
            log.info("elector " + name + (isMaster ? " became master" : " lost master"));
            for (ElectorListener listener : listeners) {
                // 一个监听器出错不影响其他监听器和后续选举
                try {
                    if (isMaster) {
                        listener.notifyMaster();
                    } else {
                        listener.notifyLostMaster();
                    }
                } catch (Throwable t) {
                    log.error("elector " + name + " listener error", t);
                }
            }
        }
    }
}
