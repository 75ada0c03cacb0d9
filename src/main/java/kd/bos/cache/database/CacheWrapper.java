/*
 * Base for caches that run each operation on Redis and fall back to a database-backed store.
 * Subclasses report Redis health through isAvailable; when it returns false, every method goes
 * straight to the backup. Otherwise the primary call runs, and only a KDException carrying
 * redisNotAvailable switches to the backup, while any other error is rethrown. Each backup call
 * runs with the ThreadTruck flag isDtsExclude set, and the flag is removed in finally.
 * Value-returning calls use the backup synchronously, while doInvoker runs void backup writes
 * asynchronously on a shared pool.
 */
package kd.bos.cache.database;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.thread.ThreadTruck;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;

/**
 * <p>
 * 抽象 redis 和 备库切换操作
 * <p>
 */
public abstract class CacheWrapper {
    /**
     * Three worker threads are shared by every subclass instance; doInvoker queues backup writes
     * here so the caller does not wait for them.
     */
    private static final ThreadPool service = ThreadPools.newFixedThreadPool(CacheWrapper.class.getName(), 3);

    private static final Log log = LogFactory.getLog(CacheWrapper.class);

    protected abstract boolean isAvailable();

    /**
     * 判断 redis 是否使用，以及 如果 redis 不可用，使用 备库
     */
    protected <T> T doLoop(final Call<T> callable, final Call<T> dbCahce) {
        if (!isAvailable()) {
            return executeBackup(dbCahce);
        }
        // Extra attempts come from system property ha.redis.try.times, default 1. With 1, the
        // first failure makes i 1, which is not above 1, so the call retries; the second failure
        // makes i 2 and goes to the backup. The primary therefore runs at most retryTimes + 1
        // times.
        int retryTimes = Integer.getInteger("ha.redis.try.times", 1);
        // The loop has no increment of its own: i advances only on a redisNotAvailable failure,
        // and a successful call returns at once.
        for (int i = 0; ; ) {
            try {
                return callable.call();
            } catch (KDException e) {
                //仅当不可用时，才切备库，以防对正常的逻辑产生影响
                ErrorCode errorCode = e.getErrorCode();
                if (errorCode == BosErrorCode.redisNotAvailable) {
                    if (++i > retryTimes) {
                        return executeBackup(dbCahce);
                    } else {
                        continue;
                    }
                } else {
                    throw e;
                }
            }
        }
    }

    protected void doInvoker(final Invoker defaultInvoker, final Invoker backupInvoker) {
        if (!isAvailable()) {
            // The backup write runs later on the pool. A DbSessionableCacheException there is
            // logged and not rethrown, so the caller never sees it.
            service.execute(() -> {
                try {
                    ThreadTruck.put("isDtsExclude", Boolean.TRUE);
                    backupInvoker.invoker();
                } catch (DbSessionableCacheException ex) {
                    log.error("redis error: ", ex);
                } finally {
                    ThreadTruck.remove("isDtsExclude");
                }
            });
            return;
        } else {
            try {
                defaultInvoker.invoker();
            } catch (KDException e) {
                //仅当不可用时，才切备库，以防对正常的逻辑产生影响
                ErrorCode errorCode = e.getErrorCode();
                if (errorCode == BosErrorCode.redisNotAvailable) {
                    service.execute(() -> {
                        try {
                            ThreadTruck.put("isDtsExclude", Boolean.TRUE);
                            backupInvoker.invoker();
                        } catch (DbSessionableCacheException ex) {
                            log.error("redis error: ", ex);
                        } finally {
                            ThreadTruck.remove("isDtsExclude");
                        }
                    });
                } else {
                    throw e;
                }
            }
        }
    }

    /**
     * Makes a single attempt with no retry, unlike doLoop.
     */
    protected <T> T callBack(final Call<T> defaultCall, final Call<T> backupCall) {
        if (!isAvailable()) {
            return executeBackup(backupCall);
        }
        try {
            return defaultCall.call();
        } catch (KDException e) {
            //仅当不可用时，才切备库，以防对正常的逻辑产生影响
            ErrorCode errorCode = e.getErrorCode();
            if (errorCode == BosErrorCode.redisNotAvailable) {
                return executeBackup(backupCall);
            }
            throw e;
        }
    }

    protected <T> T callBackWrite(final Call<T> defaultCall, final Call<T> backupCall) {
        // Writes use the same single-attempt fallback as reads.
        return callBack(defaultCall, backupCall);
    }

    private <T> T executeBackup(final Call<T> backupCall) {
        try {
            ThreadTruck.put("isDtsExclude", Boolean.TRUE);
            return backupCall.call();
        } catch (DbSessionableCacheException ex) {
            // Logs and rethrows, so synchronous callers see a backup failure, whereas doInvoker's
            // asynchronous path only logs it.
            log.error("redis error: ", ex);
            throw ex;
        } finally {
            ThreadTruck.remove("isDtsExclude");
        }
    }

    /**
     * Void counterpart of Call, used by doInvoker for writes that return nothing.
     */
    interface Invoker {

        void invoker();
    }

}
