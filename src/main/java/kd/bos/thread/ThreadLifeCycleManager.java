/*
 * start and end both clear the thread's bound locals, end also restores the thread name, and the
 * two wrappers run a task between them so pooled threads do not carry one task's context into the
 * next.
 */
package kd.bos.thread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 线程工作单元的生命周期：start()/end() 包住一次 web 请求或一个池任务，结束时清掉线程上的绑定
 */
public class ThreadLifeCycleManager {

    private ThreadLifeCycleManager() {
    }

    /**
     * 开始一个工作单元：先清掉线程上遗留的绑定
     */
    public static void start() {
        ThreadLocalUtils.clearCurrentThreadLocals();
    }

    /**
     * 结束工作单元：解绑本单元设置的上下文，线程名去掉 traceId
     */
    public static void end() {
        ThreadLocalUtils.clearCurrentThreadLocals();
        SetThreadName.setTraceId(null);
    }

    public static Runnable wrapRunnable(Runnable runnable) {
        return () -> {
            start();
            try {
                // finally makes end run even when the task throws.
                runnable.run();
            } finally {
                end();
            }
        };
    }

    /**
     * 按原线程池的参数建一个在每个任务前后调用 start()/end() 的 ThreadPoolExecutor 取代它，
     * 返回值仍是 ThreadPoolExecutor，可调整大小。原线程池须是刚建好、尚未启动线程的，会被关闭。
     */
    public static ExecutorService wrapExecutorService(ThreadPoolExecutor executor) {
        // Keep-alive is copied in nanoseconds so no precision is lost, and the new executor takes
        // over the original's queue object, thread factory and rejection handler.
        ThreadPoolExecutor wrapped = new ThreadPoolExecutor(executor.getCorePoolSize(), executor.getMaximumPoolSize(),
                executor.getKeepAliveTime(TimeUnit.NANOSECONDS), TimeUnit.NANOSECONDS, executor.getQueue(),
                executor.getThreadFactory(), executor.getRejectedExecutionHandler()) {

            @Override
            protected void beforeExecute(Thread t, Runnable r) {
                start();
            }

            @Override
            protected void afterExecute(Runnable r, Throwable t) {
                // afterExecute is called even when the task throws, so cleanup runs after each
                // task.
                end();
            }
        };
        wrapped.allowCoreThreadTimeOut(executor.allowsCoreThreadTimeOut());
        executor.shutdown();
        return wrapped;
    }
}
