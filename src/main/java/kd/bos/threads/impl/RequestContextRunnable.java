/*
 * Wraps a Runnable so that it runs under a RequestContext with a fresh trace id, an optional
 * OperationContext and a trace span named after the worker thread; executeOnce in ThreadPools uses
 * it.
 */
package kd.bos.threads.impl;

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
public class RequestContextRunnable implements Runnable {

    private RequestContext rc;
    private final Runnable r;
    private final OperationContext oc;

    public RequestContextRunnable(Runnable r, RequestContext rc) {
        this(r, rc, null);
    }

    public RequestContextRunnable(Runnable r, RequestContext rc, OperationContext oc) {
        if (rc != null) {
            // Stores RequestContext.copy(rc); a null rc is left null and replaced on first run.
            this.rc = RequestContext.copy(rc);
        }
        this.r = r;
        this.oc = oc;
    }

    @Override
    public void run() {
        String traceId = TraceIdUtil.createTraceIdString();
        if (rc != null) {
            rc.setTraceId(traceId);
            RequestContextCreator.restoreForThreadPool(rc);
        } else {
            // Kept in the field, so running the same wrapper again reuses this context with a new
            // trace id.
            rc = RequestContext.create();
            rc.setTraceId(traceId);
            RequestContextThreadBinder.bind(rc);
        }
        SetThreadName.setTraceId(RequestContext.get().getTraceId());
        String threadName = Thread.currentThread().getName();
        int index = threadName.indexOf("/");
        String tempName = threadName;
        // Example: thread 'pool-1/abc' gives span name 'pool-1'. A '/' at index 0 keeps the whole
        // name.
        if (index > 0) {
            tempName = threadName.substring(0, index);
        }
        try (TraceSpan span = Tracer.create("ThreadPool", tempName)) {
            span.addTag("threadName", threadName);
            span.addTag("tenantId", rc.getTenantId());
            span.addTag("accountId", rc.getAccountId());
            // OperationContext is set only when oc is non-null, inside the span, so its appId
            // becomes a tag.
            if (oc != null) {
                OperationContext.set(oc);
                span.addTag("appId", oc.getAppId());
            }
            r.run();
        }
    }


}
