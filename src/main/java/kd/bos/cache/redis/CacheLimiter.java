/*
 * Enforces per-request cache quotas through a thread-local pair of counters that init creates and
 * end removes. checkCount counts calls and checkCountTotalSize adds written bytes. Each reads its
 * limit from ConfigurationUtil on every check, so a changed limit applies within the current
 * request. On threads without init both checks return at once.
 */
package kd.bos.cache.redis;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.util.ConfigurationUtil;

/**
 * 单次 web 请求内的缓存调用限制：init()/end() 包住一次请求，期间统计调用次数和写入字节数，
 * 超过上限抛异常；没有调用 init() 的线程不受限制
 */
public class CacheLimiter {

    /** 一次请求内缓存调用次数上限 */
    private static final String MAX_COUNT = "cache.limiter.maxcount";
    private static final int MAX_COUNT_DEFAULT = 100000;

    /** 一次请求内写入缓存的总字节数上限，单位 MB */
    private static final String MAX_TOTAL_SIZE = "cache.limiter.maxtotalsize";
    private static final int MAX_TOTAL_SIZE_DEFAULT = 4096;

    static final ErrorCode cacheLimit = new ErrorCode("bos.cacheLimit", "cache usage of this request is over the limit");

    /**
     * Index 0 holds the call count and index 1 the bytes written; the array belongs to one thread,
     * so no locking is needed.
     */
    private static final ThreadLocal<long[]> USAGE = new ThreadLocal<>();

    private CacheLimiter() {
    }

    public static void init() {
        // {调用次数, 写入字节数}
        USAGE.set(new long[2]);
    }

    public static void end() {
        // Removing the value stops a pooled thread from carrying the counts, or the limit, into
        // its next task.
        USAGE.remove();
    }

    public static void checkCount() {
        long[] usage = USAGE.get();
        if (usage == null) {
            return;
        }
        int max = ConfigurationUtil.getInteger(MAX_COUNT, MAX_COUNT_DEFAULT);
        // Pre-increment counts the current call first: with max 100000 the 100001st call throws,
        // and the count still includes it.
        if (++usage[0] > max) {
            throw new KDException(cacheLimit, "cache calls in one request exceed " + max + " (" + MAX_COUNT + ")");
        }
    }

    public static void checkCountTotalSize(byte[] value) {
        long[] usage = USAGE.get();
        if (usage == null || value == null) {
            return;
        }
        // Converts MB to bytes in long arithmetic: the default 4096 gives 4,294,967,296, whereas
        // int arithmetic would overflow to 0.
        long max = ConfigurationUtil.getInteger(MAX_TOTAL_SIZE, MAX_TOTAL_SIZE_DEFAULT) * 1024L * 1024L;
        // The value is added before the test, so the write that crosses the limit is counted and
        // rejected; null values are not counted.
        usage[1] += value.length;
        if (usage[1] > max) {
            throw new KDException(cacheLimit,
                "bytes written to cache in one request exceed " + max + " (" + MAX_TOTAL_SIZE + ")");
        }
    }
}
