/*
 * Creates named thread pools and one-off threads whose tasks run with a RequestContext and an
 * optional OperationContext on the worker thread. Pools are kept in three static maps keyed by
 * name, one map per returned type. Each create method throws a RuntimeException when the name is
 * already in its own map, so the same name can live in all three maps at once. Fixed pools use a
 * bounded queue and at most 1000 threads, while cached and dynamic pools use a SynchronousQueue
 * with a 60-second idle timeout. All pools name threads poolName-1, poolName-2 and so on, and pass
 * rejected tasks to WaitingRejectedHandler.
 */
package kd.bos.threads;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import kd.bos.api.Probe;
import kd.bos.context.OperationContext;
import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.thread.ThreadLifeCycleManager;
import kd.bos.threads.impl.DynamicExecutorServiceImpl;
import kd.bos.threads.impl.RequestContextRunnable;
import kd.bos.threads.impl.ThreadPoolImpl;
import kd.sdk.annotation.SdkInternal;
import kd.sdk.annotation.SdkPublic;

/**
 * 线程池管理，向工作线程传递RequestContext
 */
@SdkPublic
public class ThreadPools {
    //存放poolMap,实现单实例管理
    private static Map<String, ThreadPool> poolMap = new ConcurrentHashMap<>();
    //存放esPoolMap,实现单实例管理
    private static Map<String, ExecutorService> esPoolMap = new ConcurrentHashMap<>();
    //存放dynamicPoolMap,实现单实例管理
    private static Map<String, DynamicExecutorService> dynamicPoolMap = new ConcurrentHashMap<>();

    // 优化线程池队列大小 默认为10万
    private static final Integer MAX_FIX_QUEUESIZE = Integer.getInteger("threadpool.fix.maxqueue.size", 100000);
    // 优化缓存线程池最大线程数 默认为1万
    private static final Integer MAX_CACHED_THREADSIZE = Integer.getInteger("threadpool.cached.maxthread.size", 10000);
    // 优化自定义线程池队列容量 默认为10万
    private static final Integer MAX_CUSTOM_QUEUESIZE = Integer.getInteger("threadpool.custom.maxqueue.size", 100000);

    /**
     * 执行一个任务在新线程(不带参数)
     *
     * @param name     线程名称
     * @param runnable 任务
     */
    public static void executeOnce(String name, Runnable runnable) {
        // The OperationContext passed along is null, so the task runs with a fresh RequestContext
        // and no OperationContext.
        executeOnceIncludeRequestContext(name, runnable);
    }

    /**
     * 执行一个任务在新线程
     *
     * @param name     线程名称
     * @param runnable 任务
     * @param appId    appId
     */
    public static void executeOnce(String name, Runnable runnable, String appId) {
        executeOnceIncludeRequestContext(name, runnable, appId);
    }

    /**
     * 执行一个任务在新线程
     *
     * @param name             线程名称
     * @param runnable         任务
     * @param operationContext 带指定OperationContext
     */
    public static void executeOnce(String name, Runnable runnable, OperationContext operationContext) {
        executeOnceIncludeRequestContext(name, runnable, operationContext);
    }
    /**
     * 执行一个任务在新线程
     *
     * @param name     线程名称
     * @param runnable 任务
     */
    public static void executeOnceIncludeRequestContext(String name, Runnable runnable) {
        // createForThreadPool() is evaluated on the calling thread, before the new thread exists.
        executeOnceIncludeRequestContext(name, runnable, RequestContextCreator.createForThreadPool(), null);
    }

    /**
     * 执行一个任务在新线程
     *
     * @param name     线程名称
     * @param runnable 任务
     * @param appId    appId
     */
    public static void executeOnceIncludeRequestContext(String name, Runnable runnable, String appId) {
        // A fresh OperationContext carrying only appId; the task on the new thread sees this
        // object.
        OperationContext oc = new OperationContext();
        oc.setAppId(appId);
        executeOnceIncludeRequestContext(name, runnable, RequestContextCreator.createForThreadPool(), oc);
    }

    /**
     * 执行一个任务在新线程
     *
     * @param name             线程名称
     * @param runnable         任务
     * @param operationContext 带指定OperationContext
     */
    public static void executeOnceIncludeRequestContext(String name, Runnable runnable, OperationContext operationContext) {
        executeOnceIncludeRequestContext(name, runnable, RequestContextCreator.createForThreadPool(), operationContext);
    }

    /**
     * 执行一个任务在新线程
     * 根据应用，线程名称和任务创建一个新线程并执行
     *
     * @param name             线程名称
     * @param runnable         任务
     * @param rc               指定的RequestContext
     * @param operationContext 指定的OperationContext
     */
    private static void executeOnceIncludeRequestContext(String name, Runnable runnable, RequestContext rc, OperationContext operationContext) {
        // Wrapping order matters: RequestContextRunnable installs the context and trace span, and
        // the ThreadLifeCycleManager wrapper sits outermost around it. Each call starts a new
        // unpooled thread that is recorded in no map, so thread names may repeat freely.
        runnable = new RequestContextRunnable(runnable, rc, operationContext);
        runnable = ThreadLifeCycleManager.wrapRunnable(runnable);
        new Thread(runnable, name).start();
    }

    /**
     * 创建固定数量的线程池
     *
     * @param poolName 线程池名称
     * @param nThreads 线程池大小
     * @return 创建好的线程池
     */
    public static ExecutorService newExecutorService(String poolName, int nThreads) {
        // Null is rejected before taking the lock, since the name is the map key.
        if (poolName == null) {
            throw new RuntimeException("poolName_1 can`t be null");
        }
        // Check and put run under the map lock, so of two concurrent first calls with one name
        // only one creates a pool.
        synchronized (esPoolMap) {
            ExecutorService pool = esPoolMap.get(poolName);
            if (pool == null) {
                pool = createFixedThreadPool(poolName, nThreads);
                esPoolMap.put(poolName, pool);
                return pool;
            } else {
                // Nothing in this class removes esPoolMap entries, so shutting the returned
                // service down does not free the name for another call.
                throw new RuntimeException("thread pool of " + poolName + " has been created ,please choose another pool name .");
            }
        }

    }

    /**
     * Synchronized; returns the pool already registered under the name, else creates it through
     * newFixedThreadPool.
     */
    @SdkInternal
    public static synchronized ThreadPool getOrCreateFixedThreadPool(String poolName, int nThreads) {
        // poolMap holds both fixed and cached pools, so this may return a pool made by
        // newCachedThreadPool. nThreads is ignored whenever a pool already exists.
        ThreadPool pool = poolMap.get(poolName);
        return pool != null ? pool : newFixedThreadPool(poolName, nThreads);
    }



    /**
     * 创建固定数量的线程池
     *
     * @param poolName 线程池名称
     * @param nThreads 固定数量的线程
     * @return 封装好的线程池
     */
    public static ThreadPool newFixedThreadPool(String poolName, int nThreads) {
        return newFixedThreadPool(poolName, nThreads, (OperationContext) null);
    }

    /**
     * Each call builds a new OperationContext holding just appId; ThreadPoolImpl sets that same
     * object on the worker for every task of the pool.
     */
    public static ThreadPool newFixedThreadPool(String poolName, int nThreads, String appId) {
        OperationContext oc = new OperationContext();
        oc.setAppId(appId);
        return newFixedThreadPool(poolName, nThreads, oc);
    }

    public static ThreadPool newFixedThreadPool(String poolName, int nThreads, OperationContext oc) {
        // Under the same map lock as newCachedThreadPool, so one name gets one pool.
        synchronized (poolMap) {
            ThreadPool pool = poolMap.get(poolName);
            if (pool == null) {
                // ThreadPoolImpl.close calls this consumer, which drops the name from poolMap so
                // it can be created again; the Boolean argument is ignored.
                Consumer<Boolean> consumer = v -> removeFromMap(poolName);
                pool = new ThreadPoolImpl(createFixedThreadPool(poolName, nThreads), oc, consumer);
                poolMap.put(poolName, pool);
                return pool;
            } else {
                throw new RuntimeException("thread pool of " + poolName + " has been created ,please choose another pool name .");
            }
        }
    }

    private static Boolean removeFromMap(String poolName) {
        poolMap.remove(poolName);
        return true;
    }

    /**
     * Core and maximum sizes are equal and keep-alive is 0, so the pool grows to nThreads threads.
     * Extra tasks wait in a LinkedBlockingQueue bounded by MAX_FIX_QUEUESIZE (default 100000,
     * property threadpool.fix.maxqueue.size). A task reaches WaitingRejectedHandler only when that
     * queue is full.
     */
    private static ExecutorService createFixedThreadPool(String poolName, int nThreads) {
        //固定线程池最大线程数限制为1000
        if(nThreads>1000){
            // Example: nThreads 5000 becomes 1000. Values of 0 or less are not adjusted, and they
            // make the ThreadPoolExecutor constructor throw IllegalArgumentException.
            nThreads = 1000;
        }
        Probe.touch("threadpool");
        return ThreadLifeCycleManager.wrapExecutorService(new ThreadPoolExecutor(nThreads, nThreads,
                0, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<>(MAX_FIX_QUEUESIZE),
                new ThreadFactory() {
                    // One counter per pool; incrementAndGet keeps names unique when several
                    // threads are created at once.
                    private AtomicInteger atomicInteger = new AtomicInteger(0);

                    @Override
                    public Thread newThread(Runnable r) {
                        return new Thread(r, poolName + "-" + atomicInteger.incrementAndGet());
                    }
                }, new WaitingRejectedHandler()));
    }

    public static ThreadPool newCachedThreadPool(String poolName) {
        // Core 0 passes the range check below and is kept, so every idle thread can expire; max is
        // 1000.
        return newCachedThreadPool(poolName, 0, 1000);
    }

    public static ThreadPool newCachedThreadPool(String poolName, String appId) {
        return newCachedThreadPool(poolName, 0, 1000, appId);
    }

    public static ThreadPool newCachedThreadPool(String poolName, int coreThread, int maxThread) {
        return newCachedThreadPool(poolName, coreThread, maxThread, (OperationContext) null);
    }

    public static ThreadPool newCachedThreadPool(String poolName, int coreThread, int maxThread, String appId) {
        OperationContext oc = new OperationContext();
        oc.setAppId(appId);
        return newCachedThreadPool(poolName, coreThread, maxThread, oc);
    }

    public static ThreadPool newCachedThreadPool(String poolName, int coreThread, int maxThread, OperationContext operationContext) {
        //优化： 最大线程参数校验 默认10000
        if (maxThread <= 0 || maxThread > MAX_CACHED_THREADSIZE) {
            // Example: maxThread 0 or 20000 both become MAX_CACHED_THREADSIZE (default 10000,
            // property threadpool.cached.maxthread.size).
            maxThread = MAX_CACHED_THREADSIZE;
        }
        if (coreThread < 0 || coreThread > 30) {
            // Example: coreThread -1 or 50 becomes 3, while 0 to 30 are kept. A kept core above
            // maxThread, such as core 20 with max 5, makes ThreadPoolExecutor throw
            // IllegalArgumentException.
            coreThread = 3;
        }
        if (poolName == null) {
            throw new RuntimeException("poolName_2 can`t be null");
        }
        // The unlocked get skips the lock when the name is taken, and the second get under the
        // lock stops two first callers from both creating a pool. Every path that finds an
        // existing pool falls through to the exception at the end.
        ThreadPool pool = poolMap.get(poolName);
        if (pool == null) {
            synchronized (poolMap) {
                pool = poolMap.get(poolName);
                if (pool == null) {
                    Consumer<Boolean> consumer = v -> removeFromMap(poolName);
                    pool = new ThreadPoolImpl(createCachedExecutorService(poolName, coreThread, maxThread), operationContext, consumer);
                    poolMap.put(poolName, pool);
                    return pool;
                }
            }
        }
        throw new RuntimeException("Thread pool of " + poolName + " has been created ,please choose another pool name.");
    }

    public static ExecutorService newCachedExecutorService(String poolName) {
        return newCachedExecutorService(poolName, 0, 1000);
    }

    public static ExecutorService newCachedExecutorService(String poolName, int coreThread, int maxThread) {
        // Unlike newCachedThreadPool, out-of-range maxThread falls back to 1000, not the
        // configured limit, and a coreThread of 0 is replaced by 3, or by maxThread when smaller.
        if (maxThread <= 0 || maxThread > 10000) {
            // Example: maxThread 20000 becomes 1000 here, not 10000.
            maxThread = 1000;
        }
        if (coreThread <= 0 || coreThread > 30) {
            // Example: coreThread 0 with maxThread 2 gives min(3, 2) = 2, so this fallback never
            // sets core above max.
            coreThread = Math.min(3, maxThread);
        }
        if (poolName == null) {
            throw new RuntimeException("poolName_3 can`t be null");
        }
        ExecutorService pool = esPoolMap.get(poolName);
        if (pool == null) {
            synchronized (esPoolMap) {
                pool = esPoolMap.get(poolName);
                if (pool == null) {
                    pool = createCachedExecutorService(poolName, coreThread, maxThread);
                    esPoolMap.put(poolName, pool);
                    return pool;
                }
            }
        }

        throw new RuntimeException("Thread pool of " + poolName + " has been created ,please choose another pool name.");
    }

    /**
     * A SynchronousQueue stores no tasks. Each task goes straight to an idle thread, or to a new
     * one up to maxThread, and beyond that to WaitingRejectedHandler. Threads above coreThread
     * exit after 60 idle seconds.
     */
    private static ExecutorService createCachedExecutorService(String poolName, int coreThread, int maxThread) {
        Probe.touch("threadpool");
        return ThreadLifeCycleManager.wrapExecutorService(new ThreadPoolExecutor(coreThread, maxThread,
                60L, TimeUnit.SECONDS,
                new SynchronousQueue<>(),
                new ThreadFactory() {
                    private AtomicInteger atomicInteger = new AtomicInteger(0);

                    @Override
                    public Thread newThread(Runnable r) {
                        return new Thread(r, poolName + "-" + atomicInteger.incrementAndGet());
                    }
                }, new WaitingRejectedHandler()));
    }



    /**
     * Uses the same clamping and the same executor as newCachedExecutorService, wrapped in
     * DynamicExecutorServiceImpl. Nothing in this class removes dynamicPoolMap entries, so a used
     * name stays taken.
     */
    public static DynamicExecutorService newDynamicExecutorService(String poolName, int coreThread, int maxThread) {
        if (maxThread <= 0 || maxThread > 10000) {
            maxThread = 1000;
        }
        if (coreThread <= 0 || coreThread > 30) {
            coreThread = Math.min(3, maxThread);
        }
        if (poolName == null) {
            throw new RuntimeException("poolName_4 can`t be null");
        }
        DynamicExecutorService pool = dynamicPoolMap.get(poolName);
        if (pool == null) {
            synchronized (dynamicPoolMap) {
                pool = dynamicPoolMap.get(poolName);
                if (pool == null) {
                    pool = new DynamicExecutorServiceImpl(createCachedExecutorService(poolName, coreThread, maxThread));
                    dynamicPoolMap.put(poolName, pool);
                    return pool;
                }
            }
        }
        throw new RuntimeException("Thread pool of " + poolName + " has been created ,please choose another pool name.");
    }


    /**
     * Registers nothing in the maps and passes a null close callback, so close() only shuts es
     * down and no pool name is involved.
     */
    public static ThreadPool toThreadPool(ExecutorService es, String appId) {
        OperationContext oc = new OperationContext();
        oc.setAppId(appId);
        return toThreadPool(es, oc);
    }

    public static ThreadPool toThreadPool(ExecutorService es, OperationContext oc) {
        return new ThreadPoolImpl(es, oc, null);
    }

}
