/*
 * Resets every per-thread binding the platform keeps: the request, operation and
 * distributed-transaction contexts, the trace span stack and ThreadTruck data. A pooled thread
 * then starts its next task with none of them set.
 */
package kd.bos.thread;

import kd.bos.context.KdtxRequestContext;
import kd.bos.context.OperationContext;
import kd.bos.context.RequestContext;
import kd.bos.trace.Tracer;

/**
 * 清理平台绑定在当前线程上的数据
 */
public class ThreadLocalUtils {

    private ThreadLocalUtils() {
    }

    /**
     * 解绑 RequestContext、OperationContext、分布式事务上下文、当前 trace 和 ThreadTruck
     */
    public static void clearCurrentThreadLocals() {
        RequestContext.set(null);
        OperationContext.set(null);
        KdtxRequestContext.set(null);
        Tracer.clear();
        ThreadTruck.clear();
    }
}
