/*
 * Shared base for the Redis caches. Each instance reads its Redis address from a system property
 * named by configKey. Every operation goes through call, which runs at once on a borrowed
 * connection or, in the current thread's pipelined mode, queues the command on a connection held
 * until endPipeline. Jedis failures become KDException with a mapped error code. One probe per
 * configKey runs on a shared daemon timer and sets the flag returned by isAvailable.
 */
package kd.bos.cache.redis;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Function;

import kd.bos.cache.database.SessionCacheKeepListener;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.ha.component.KeepAliveListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.redis.JedisClient;
import kd.bos.redis.RedisFactory;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.Pipeline;
import redis.clients.jedis.exceptions.JedisClusterMaxAttemptsException;
import redis.clients.jedis.exceptions.JedisConnectionException;
import redis.clients.jedis.exceptions.JedisException;
import redis.clients.jedis.exceptions.JedisNoReachableClusterNodeException;

/**
 * Redis 缓存的公共部分：借还连接、本线程的管道模式、Jedis 异常转错误码、可用性探测
 */
public abstract class AbstractRedisSessionCache {

    private static final Log log = LogFactory.getLog(AbstractRedisSessionCache.class);

    /**
     * Jedis 异常的简单类名 -> 错误码；连不上 Redis 的异常都映射为 redisNotAvailable。
     * SessionCacheKeepListener 以反射读取本字段，勿改名。
     */
    private static final Map<String, ErrorCode> JEDISEXCEPTION_MAPPER_ERRORCODE = new HashMap<>();

    static {
        // Lookups use the exact simple class name, so any other Jedis exception, including a
        // subclass with a different name, maps to jedisUnkownException.
        JEDISEXCEPTION_MAPPER_ERRORCODE.put(JedisConnectionException.class.getSimpleName(), BosErrorCode.redisNotAvailable);
        JEDISEXCEPTION_MAPPER_ERRORCODE.put(JedisNoReachableClusterNodeException.class.getSimpleName(), BosErrorCode.redisNotAvailable);
        JEDISEXCEPTION_MAPPER_ERRORCODE.put(JedisClusterMaxAttemptsException.class.getSimpleName(), BosErrorCode.redisNotAvailable);
    }

    /** 探测间隔（秒） */
    private static final int KEEP_ALIVE_SECONDS = Integer.getInteger("ha.redis.keepalive.seconds", 5);

    /**
     * One daemon thread runs every probe, so it never keeps the JVM alive; probes run one after
     * another, so a slow probe delays the others.
     */
    private static final ScheduledExecutorService KEEP_ALIVE_TIMER = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "redis-keepalive");
        thread.setDaemon(true);
        return thread;
    });

    /** 每个地址配置项一个探测 */
    private static final Map<String, KeepAlive> KEEP_ALIVES = new ConcurrentHashMap<>();

    private final String configKey;

    private final KeepAlive keepAlive;

    /**
     * Each thread has its own holder; a thread in pipelined mode keeps its borrowed connection
     * until endPipeline, so every pipelinedMode needs a matching end.
     */
    private final ThreadLocal<PipelineHolder> pipelines = new ThreadLocal<>();

    /**
     * @param configKey 存放 Redis 地址的系统属性名
     */
    protected AbstractRedisSessionCache(String configKey) {
        this.configKey = configKey;
        // computeIfAbsent schedules only one probe per configKey, however many caches are built.
        // With the default of 5 seconds the first probe runs after 5 s and each later one 5 s
        // after the previous run ends, so isAvailable stays true until then.
        this.keepAlive = KEEP_ALIVES.computeIfAbsent(configKey, k -> {
            KeepAlive probe = new KeepAlive(k);
            KEEP_ALIVE_TIMER.scheduleWithFixedDelay(probe, KEEP_ALIVE_SECONDS, KEEP_ALIVE_SECONDS, TimeUnit.SECONDS);
            return probe;
        });
    }

    /**
     * 最近一次探测的结论
     */
    public boolean isAvailable() {
        // Reads the volatile flag set by the timer thread; this makes no Redis call.
        return keepAlive.available;
    }

    public void pipelinedMode() {
        // A second call on the same thread keeps the existing pipeline and its queued commands.
        if (pipelines.get() != null) {
            return;
        }
        try {
            // The connection borrowed here is not returned until endPipeline closes it.
            JedisClient client = RedisFactory.getJedisClient(getUrl());
            pipelines.set(new PipelineHolder(client, client.getJedis().pipelined()));
        } catch (JedisException e) {
            throw toKDException(e);
        }
    }

    /**
     * 发送已排队的调用并取回结果，管道模式保持
     */
    public List<Object> syncAndReturn() {
        PipelineHolder holder = pipelines.get();
        // Outside pipelined mode there is nothing queued, so an empty list is returned without
        // touching Redis.
        if (holder == null) {
            return new ArrayList<>();
        }
        try {
            // Results come in queue order, one per Redis command; helpers that queue two commands
            // for one call add two entries.
            return holder.pipeline.syncAndReturnAll();
        } catch (JedisException e) {
            throw toKDException(e);
        }
    }

    /**
     * 发送剩余排队的调用，归还连接，退出管道模式
     */
    protected void endPipeline() {
        PipelineHolder holder = pipelines.get();
        if (holder == null) {
            return;
        }
        // The thread-local is cleared before syncing, so the thread leaves pipelined mode even if
        // sync throws; try-with-resources returns the connection in both cases, and the results of
        // the remaining queued commands are dropped.
        pipelines.remove();
        try (JedisClient client = holder.client) {
            holder.pipeline.sync();
        } catch (JedisException e) {
            throw toKDException(e);
        }
    }

    /**
     * 管道模式下把命令排队并返回 null，否则立即执行
     */
    protected <T> T call(Function<Jedis, T> direct, Consumer<Pipeline> queued) {
        PipelineHolder holder = pipelines.get();
        // Pipelined callers get null, so wrappers must turn it into a default: toInt gives 0 and
        // Boolean.TRUE.equals(null) gives false.
        if (holder == null) {
            return execute(direct);
        }
        try {
            queued.accept(holder.pipeline);
            return null;
        } catch (JedisException e) {
            throw toKDException(e);
        }
    }

    /**
     * 借一个连接立即执行，不受管道模式影响
     */
    protected <T> T execute(Function<Jedis, T> action) {
        // Borrows a new connection per call, separate from any pipeline the thread holds, so the
        // result is available right away.
        try (JedisClient client = RedisFactory.getJedisClient(getUrl())) {
            return action.apply(client.getJedis());
        } catch (JedisException e) {
            throw toKDException(e);
        }
    }

    protected String getUrl() {
        // Read on every call, so changing the property sends later connections to the new address.
        return System.getProperty(configKey);
    }

    private static KDException toKDException(JedisException e) {
        ErrorCode errorCode = JEDISEXCEPTION_MAPPER_ERRORCODE.get(e.getClass().getSimpleName());
        // For example, JedisConnectionException maps to redisNotAvailable, while an unmapped
        // JedisDataException maps to jedisUnkownException; the Jedis exception is kept as the
        // cause.
        return new KDException(e, errorCode != null ? errorCode : BosErrorCode.jedisUnkownException, e.getMessage());
    }

    private static final class PipelineHolder {
        private final JedisClient client;
        private final Pipeline pipeline;

        PipelineHolder(JedisClient client, Pipeline pipeline) {
            this.client = client;
            this.pipeline = pipeline;
        }
    }

    /**
     * 周期探测：监听器报不可用即下线，下线后探测成功则 notifyOnline 并恢复
     */
    private static final class KeepAlive implements Runnable {
        private final String configKey;
        private final KeepAliveListener listener;
        /**
         * Starts true and is written only by the timer thread; volatile so cache callers on other
         * threads see updates.
         */
        private volatile boolean available = true;

        KeepAlive(String configKey) {
            this.configKey = configKey;
            // The listener reads the property each time, so the probe follows address changes just
            // as getUrl does.
            listener = new SessionCacheKeepListener() {
                @Override
                public String getUrl() {
                    return System.getProperty(configKey);
                }
            };
        }

        @Override
        public void run() {
            try {
                boolean ok = listener.isAvailable();
                // Only state changes act, so repeated failures notify offline once. Offline sets
                // the flag before notifying, and online notifies before setting the flag, so
                // callers see Redis as unavailable until notifyOnline has returned.
                if (!ok && available) {
                    available = false;
                    listener.notifyOffline();
                    log.warn("redis is not available: " + configKey);
                } else if (ok && !available) {
                    listener.notifyOnline();
                    available = true;
                    log.info("redis is available again: " + configKey);
                }
            } catch (RuntimeException e) {
                // 异常会终止周期任务，这里只记录
                log.warn("redis keepalive probe failed", e);
            }
        }
    }
}
