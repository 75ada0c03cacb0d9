/*
 * Rejection policy that blocks the submitting thread, retrying the queue with one-second timed
 * offers until one succeeds. It rejects only once the pool is shut down or the waiting thread is
 * interrupted.
 */
package kd.bos.threads;

import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 线程池满时让提交者等待，直到队列接收任务；线程池关闭后拒绝
 */
public class WaitingRejectedHandler implements RejectedExecutionHandler {

    @Override
    public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
        try {
            // 分段等待，以便等待中线程池被关闭时不会一直阻塞
            do {
                if (executor.isShutdown()) {
                    throw new RejectedExecutionException("thread pool is shut down, task rejected: " + r);
                }
            } while (!executor.getQueue().offer(r, 1, TimeUnit.SECONDS));
        } catch (InterruptedException e) {
            // Restores the interrupt flag, so the caller still sees the interruption after
            // catching the rejection.
            Thread.currentThread().interrupt();
            throw new RejectedExecutionException("interrupted while waiting for the thread pool queue", e);
        }
        // 入队与关闭并发时，取回任务并拒绝
        if (executor.isShutdown() && executor.remove(r)) {
            throw new RejectedExecutionException("thread pool is shut down, task rejected: " + r);
        }
    }
}
