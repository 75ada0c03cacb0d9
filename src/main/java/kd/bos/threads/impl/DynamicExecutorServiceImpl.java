/*
 * Wraps a ThreadPoolExecutor so callers can resize it at runtime and read its counters. Every
 * ExecutorService call passes straight through, so queuing, the rejection policy and shutdown
 * behave exactly as in the wrapped pool.
 */
package kd.bos.threads.impl;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import kd.bos.threads.DynamicExecutorService;

/**
 * 可调整大小的线程池：ExecutorService 方法全部转交，大小与统计取自底层 ThreadPoolExecutor
 */
public class DynamicExecutorServiceImpl implements DynamicExecutorService {

    private final ThreadPoolExecutor es;

    public DynamicExecutorServiceImpl(ExecutorService es) {
        // Fails at construction rather than later, because the resizing and statistics methods
        // need ThreadPoolExecutor's API. A null argument also fails this instanceof check.
        if (!(es instanceof ThreadPoolExecutor)) {
            throw new IllegalArgumentException("a ThreadPoolExecutor is required: " + es);
        }
        this.es = (ThreadPoolExecutor) es;
    }

    @Override
    public void setCorePoolSize(int corePoolSize) {
        // ThreadPoolExecutor throws IllegalArgumentException when the new core size is negative or
        // above the current maximum. To grow from core 4/max 8 to core 16/max 32, call
        // setMaximumPoolSize(32) first.
        es.setCorePoolSize(corePoolSize);
    }

    @Override
    public void setMaximumPoolSize(int maximumPoolSize) {
        // Throws IllegalArgumentException when the value is not positive or is below the current
        // core size, so when shrinking, lower the core size first.
        es.setMaximumPoolSize(maximumPoolSize);
    }

    @Override
    public int getCorePoolSize() {
        return es.getCorePoolSize();
    }

    @Override
    public int getMaximumPoolSize() {
        return es.getMaximumPoolSize();
    }

    @Override
    public int getActiveCount() {
        // An approximate count of the threads running tasks at this moment, as reported by the
        // executor.
        return es.getActiveCount();
    }

    @Override
    public int getPoolSize() {
        return es.getPoolSize();
    }

    @Override
    public int getLargestPoolSize() {
        // The peak number of threads the pool has ever held at once; resizing does not reset it.
        return es.getLargestPoolSize();
    }

    @Override
    public void shutdown() {
        es.shutdown();
    }

    @Override
    public List<Runnable> shutdownNow() {
        // Interrupts running workers and returns the queued tasks that never started.
        return es.shutdownNow();
    }

    @Override
    public boolean isShutdown() {
        return es.isShutdown();
    }

    @Override
    public boolean isTerminated() {
        return es.isTerminated();
    }

    @Override
    public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
        return es.awaitTermination(timeout, unit);
    }

    @Override
    public <T> Future<T> submit(Callable<T> task) {
        return es.submit(task);
    }

    @Override
    public <T> Future<T> submit(Runnable task, T result) {
        return es.submit(task, result);
    }

    @Override
    public Future<?> submit(Runnable task) {
        return es.submit(task);
    }

    @Override
    public <T> List<Future<T>> invokeAll(Collection<? extends Callable<T>> tasks) throws InterruptedException {
        return es.invokeAll(tasks);
    }

    @Override
    public <T> List<Future<T>> invokeAll(Collection<? extends Callable<T>> tasks, long timeout, TimeUnit unit)
            throws InterruptedException {
        return es.invokeAll(tasks, timeout, unit);
    }

    @Override
    public <T> T invokeAny(Collection<? extends Callable<T>> tasks) throws InterruptedException, ExecutionException {
        return es.invokeAny(tasks);
    }

    @Override
    public <T> T invokeAny(Collection<? extends Callable<T>> tasks, long timeout, TimeUnit unit)
            throws InterruptedException, ExecutionException, TimeoutException {
        return es.invokeAny(tasks, timeout, unit);
    }

    @Override
    public void execute(Runnable command) {
        es.execute(command);
    }
}
