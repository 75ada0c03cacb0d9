/*
 * Runs periodic expiry purges on one background daemon thread, first on the SQL executor and then
 * on the session-less executor. While the purge runs, a thread-local flag marks it for DTS
 * exclusion.
 */
package kd.bos.cache.database;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.thread.ThreadTruck;

class ExpireClearService {
    private static final Log log = LogFactory.getLog(ExpireClearService.class);
    /**
     * Single-threaded scheduler whose threads are named ExpireClearService-0, -1 and so on. They
     * are daemons, so the pool does not keep the JVM alive.
     */
    private static final ScheduledExecutorService service =
            Executors.newScheduledThreadPool(1, new ThreadFactory() {
                private final AtomicInteger it = new AtomicInteger();

                @Override
                public Thread newThread(Runnable r) {
                    Thread thread = new Thread(r, "ExpireClearService-" + it.getAndIncrement());
                    thread.setDaemon(true);
                    return thread;
                }
            });

    /**
     * Each call schedules one more task, so calling it twice runs two purges per cycle. The first
     * run starts after one second, and each later run starts one second after the previous one
     * ends, so runs never overlap.
     */
    public static void start() {
        service.scheduleWithFixedDelay(() -> {
            try {
                ThreadTruck.put("isDtsExclude", true);// 不dts
                // SQL expiry runs first; if it throws, the session-less purge is skipped for that
                // round. Every exception is caught, because a scheduled task that throws is not run
                // again.
                SqlExecutor.instance.deleteExpired();
                SessionLessExecutor.instance.deleteExpired();
            } catch (Exception e) {
                log.error("redis error: ", e);
            } finally {
                // Removed in finally so that the flag does not stay on the pooled thread after a
                // purge throws.
                ThreadTruck.remove("isDtsExclude");
            }
        }, 1000, 1000, TimeUnit.MILLISECONDS);
    }
}
