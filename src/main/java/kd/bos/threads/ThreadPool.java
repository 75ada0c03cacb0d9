package kd.bos.threads;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import kd.bos.context.RequestContext;
import kd.sdk.annotation.SdkInternal;
import kd.sdk.annotation.SdkPublic;

/**
 * 线程池的通用接口契约
 */
@SdkPublic
public interface ThreadPool {

    /**
     * 提交执行一个带RequestContext的任务
     *
     * @param command 要执行的任务
     */
    void execute(Runnable command);

    /**
     * 提交执行一个带指定RequestContext的任务
     *
     * @param command 要执行的任务
     * @param rc      指定的RequestContext
     */
    void execute(Runnable command, RequestContext rc);

    /**
     * 提交执行一个带RequestContext的任务并返回一个Future
     *
     * @param task 要执行的任务
     * @param <T>  任务返回数据类型
     * @return 任务执行返回的Future
     */
    <T> Future<T> submit(Callable<T> task);

    /**
     * 提交执行一个带指定RequestContext的任务
     * @param task 要执行的任务
     * @param rc   指定的RequestContext
     * @param <T>  任务返回数据类型
     * @return 任务执行返回的Future
     */
    <T> Future<T> submit(Callable<T> task, RequestContext rc);

    /**
     * 关闭线程池
     */
    void close();


    /**
     * Same as execute(Runnable); kept for existing callers.
     */
    @SdkInternal
    @Deprecated
    void executeIncludeRequestContext(Runnable command);

    /**
     * Same as execute(Runnable, RequestContext); kept for existing callers.
     */
    @SdkInternal
    @Deprecated
    void executeIncludeRequestContext(Runnable command, RequestContext rc);
}
