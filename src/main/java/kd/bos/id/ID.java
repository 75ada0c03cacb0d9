/*
 * Every id comes from genLongId under one class lock. The worker part is resolved on first use and
 * then fixed for the process. lastMillis may run ahead of the clock after a rollback or a burst,
 * and ids keep using that later time until the clock catches up.
 */
package kd.bos.id;

import java.util.concurrent.ThreadLocalRandom;

import kd.bos.cache.CacheConfigKeys;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.redis.JedisClient;
import kd.bos.redis.RedisFactory;

/**
 * 集群内唯一的长整型 id：41 位毫秒时间戳 + 10 位节点号 + 12 位毫秒内序号。
 * 节点号取设置 id.workerid，未设置时在 redis.serversForCache 上按集群自增分配
 */
public class ID {

    private static final Log logger = LogFactory.getLog(ID.class);

    /** 2020-01-01T00:00:00Z */
    private static final long EPOCH = 1577836800000L;
    private static final int WORKER_BITS = 10;
    private static final int SEQ_BITS = 12;
    private static final long WORKER_MASK = (1L << WORKER_BITS) - 1;
    private static final long SEQ_MASK = (1L << SEQ_BITS) - 1;

    private static long workerId = -1;
    private static long lastMillis = -1;
    private static long sequence;

    private ID() {
    }

    public static synchronized long genLongId() {
        // 时钟回拨时沿用上次的时间戳
        long now = Math.max(System.currentTimeMillis(), lastMillis);
        if (now == lastMillis) {
            // 4095 + 1 masks to 0, marking the current millisecond as exhausted.
            sequence = (sequence + 1) & SEQ_MASK;
            if (sequence == 0) {
                // 本毫秒序号用完，借用下一毫秒
                now++;
            }
        } else {
            // A new millisecond restarts the counter at 0.
            sequence = 0;
        }
        lastMillis = now;
        // Example: 1000 ms after EPOCH, worker 3 and sequence 5 give (1000 << 22) | (3 << 12) | 5
        // = 4194316293.
        return ((now - EPOCH) << (WORKER_BITS + SEQ_BITS)) | (workerId() << SEQ_BITS) | sequence;
    }

    private static long workerId() {
        if (workerId < 0) {
            // Masking keeps the worker within 10 bits; a configured 1027, or the 1028th Redis
            // allocation, becomes 3.
            workerId = allocateWorkerId() & WORKER_MASK;
        }
        return workerId;
    }

    private static long allocateWorkerId() {
        String configured = System.getProperty("id.workerid");
        if (configured != null && !configured.trim().isEmpty()) {
            // A non-numeric setting throws NumberFormatException out of genLongId and leaves
            // workerId unset, so the next call tries again.
            return Long.parseLong(configured.trim());
        }
        String url = System.getProperty(CacheConfigKeys.getSessionlessConfigKey());
        if (url != null && !url.trim().isEmpty()) {
            try (JedisClient client = RedisFactory.getJedisClient(url.trim())) {
                // INCR returns 1 for the first node, so allocated workers number from 0.
                return client.getJedis().incr(Instance.getClusterName() + ":id:workerid") - 1;
            } catch (RuntimeException e) {
                logger.warn("allocate id worker from redis failed, using a random worker id", e);
            }
        }
        // Random worker in 0..1023, used when there is no setting and Redis gives no value.
        return ThreadLocalRandom.current().nextLong(WORKER_MASK + 1);
    }
}
