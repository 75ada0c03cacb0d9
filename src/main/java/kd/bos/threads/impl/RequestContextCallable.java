/*
 * Wraps a Callable so that each call runs under a RequestContext with a fresh trace id, an
 * optional OperationContext and a trace span named after the worker thread.
 */
package kd.bos.threads.impl;

import java.util.concurrent.Callable;

import kd.bos.context.OperationContext;
import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.context.RequestContextThreadBinder;
import kd.bos.thread.SetThreadName;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.trace.util.TraceIdUtil;

/**
 * Wrap task with {@link RequestContext}.
 *
 */
public class RequestContextCallable<V> implements Callable<V> {

    private final Callable<V> callable;
    private final OperationContext oc;
    private RequestContext rc;

    public RequestContextCallable(Callable<V> callable, RequestContext rc) {
        this(callable, rc, null);
    }

    public RequestContextCallable(Callable<V> callable, RequestContext rc, OperationContext oc) {
        if (rc != null) {
            // Stores RequestContext.copy(rc), not rc itself; a null rc stays null here and is
            // handled in call().
            this.rc = RequestContext.copy(rc);
        }
        this.callable = callable;
        this.oc = oc;
    }

    @Override
    public V call() throws Exception {
        // A new trace id is made on every call, so repeated calls of one wrapper get different
        // ids.
        String traceId = TraceIdUtil.createTraceIdString();
        if (rc != null) {
            rc.setTraceId(traceId);
            RequestContextCreator.restoreForThreadPool(rc);
        } else {
            // Created here and kept in the field, so a second call reuses this context instead of
            // creating another.
            rc = RequestContext.create();
            rc.setTraceId(traceId);
            RequestContextThreadBinder.bind(rc);
        }
        SetThreadName.setTraceId(RequestContext.get().getTraceId());
        String threadName = Thread.currentThread().getName();
        // The span name is the thread name up to the first '/'. For 'pool-2/x' it is 'pool-2';
        // with no '/', or a '/' at index 0, the whole name is used.
        int index = threadName.indexOf("/");
        String tempName = threadName;
        if (index > 0) {
            tempName = threadName.substring(0, index);
        }

        // try-with-resources closes the span even when the callable throws, and the exception
        // still reaches the caller.
        try (TraceSpan span = Tracer.create("ThreadPool", tempName)) {
            span.addTag("threadName", threadName);
            span.addTag("tenantId", rc.getTenantId());
            span.addTag("accountId", rc.getAccountId());
            if (oc != null) {
                OperationContext.set(oc);
                span.addTag("appId", oc.getAppId());
            }
            return callable.call();
        }
    }

}
