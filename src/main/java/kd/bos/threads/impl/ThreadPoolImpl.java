/*
 * Runs tasks on a given ExecutorService, restoring a RequestContext and the pool's shared
 * OperationContext on the worker inside a trace span. The one-argument execute and submit methods
 * capture the context on the submitting thread before queuing. close() shuts the executor down and
 * then runs the optional callback that ThreadPools uses to free the pool name.
 */
package kd.bos.threads.impl;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.function.Consumer;

import kd.bos.context.OperationContext;
import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.threads.ThreadPool;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;

/**
 * 基于ExecutorService的线程池实现，会负责传递OperationContext/RequestContext到线程池中工作线程
 */
public class ThreadPoolImpl implements ThreadPool {

    private final ExecutorService es;
    private OperationContext oc;
    private Consumer<Boolean> closeCallBack;

    @Deprecated
    public ThreadPoolImpl(ExecutorService es) {
        // closeCallBack stays null, so close() only shuts es down.
        this.es = es;
        this.oc = null;
    }

    /**
     * 创建线程池
     *
     * @param es ExecutorService实现
     * @param oc OperationContext
     */
    @Deprecated
    public ThreadPoolImpl(ExecutorService es, OperationContext oc) {
        this(es, oc, null);
    }

    /**
     * 创建线程池
     *
     * @param es            ExecutorService实现
     * @param oc            OperationContext
     * @param closeCallBack 关闭回调,用以清理ThreadPools中的缓存数据
     */
    public ThreadPoolImpl(ExecutorService es, OperationContext oc, Consumer<Boolean> closeCallBack) {
        this.es = es;
        this.oc = oc;
        // A null closeCallBack is allowed and skipped in close().
        this.closeCallBack = closeCallBack;
    }

    /**
     * 执行任务
     *
     * @param command the runnable task
     */
    @Override
    public void execute(Runnable command) {
        // The context is created on the submitting thread and handed to the worker as is; unlike
        // RequestContextRunnable, no copy and no new trace id are made here.
        execute(command, RequestContextCreator.createForThreadPool());
    }

    /**
     * 执行任务
     *
     * @param command the runnable task
     * @param rc      RequestContext
     */
    @Override
    public void execute(Runnable command, RequestContext rc) {
        // rc must be non-null, because the worker reads its tenant and account ids for the span
        // tags.
        es.execute(() -> {
            RequestContextCreator.restoreForThreadPool(rc);
            try (TraceSpan span = Tracer.create("ThreadPool", "execute")) {
                span.addTag("threadName", Thread.currentThread().getName());
                span.addTag("tenantId", rc.getTenantId());
                span.addTag("accountId", rc.getAccountId());
                // oc is shared by every task of this pool and is set on the worker only when
                // non-null.
                if (oc != null) {
                    OperationContext.set(oc);
                    span.addTag("appId", oc.getAppId());
                }
                command.run();
            }
        });
    }

    /**
     * 提交任务，不会阻塞,会立刻返回一个Future
     *
     * @param task the task to submit
     * @param <T>  任务最终返回值的数据类型
     * @return 返回Future
     */
    @Override
    public <T> Future<T> submit(Callable<T> task) {
        return submit(task, RequestContextCreator.createForThreadPool());
    }

    /**
     * 提交任务，不会阻塞,会立刻返回一个Future
     *
     * @param task the task to submit
     * @param <T>  任务最终返回值的数据类型
     * @param rc   RequestContext
     * @return 返回Future
     */
    @Override
    public <T> Future<T> submit(Callable<T> task, RequestContext rc) {
        // The Future comes from es.submit, so an exception from task.call() surfaces through
        // Future.get as an ExecutionException.
        return es.submit(() -> {
            RequestContextCreator.restoreForThreadPool(rc);
            try (TraceSpan span = Tracer.create("ThreadPool", "submit")) {
                span.addTag("threadName", Thread.currentThread().getName());
                span.addTag("tenantId", rc.getTenantId());
                span.addTag("accountId", rc.getAccountId());
                if (oc != null) {
                    OperationContext.set(oc);
                    span.addTag("appId", oc.getAppId());
                }
                return task.call();
            }
        });
    }

    /**
     * 关闭线程池,不会立即关闭
     */
    @Override
    public void close() {
        // shutdown lets queued tasks finish and refuses new ones. The callback then frees the name
        // in ThreadPools, so a pool of the same name can be created while old tasks still run.
        es.shutdown();
        if (closeCallBack != null) {
            closeCallBack.accept(true);
        }
    }

    @Deprecated
    @Override
    public void executeIncludeRequestContext(Runnable command) {
        // Same as execute; kept only to satisfy the deprecated interface methods.
        execute(command);
    }

    @Deprecated
    @Override
    public void executeIncludeRequestContext(Runnable command, RequestContext rc) {
        execute(command, rc);

    }
}
