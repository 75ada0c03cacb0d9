/*
 * Wraps a TimerTask so that its run() executes under a RequestContext with a fresh trace id, an
 * optional OperationContext and a trace span named after the thread. The inner task is never
 * scheduled itself; only its run() is called.
 */
package kd.bos.threads.impl;

import java.util.TimerTask;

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
public class RequestContextTimerTask extends TimerTask {

    private RequestContext rc;
    private final OperationContext oc;
    private final TimerTask task;

    public RequestContextTimerTask(TimerTask task, RequestContext rc) {
        this(task, rc, null);
    }

    public RequestContextTimerTask(TimerTask task, RequestContext rc, OperationContext oc) {
        if (rc != null) {
            // Keeps RequestContext.copy(rc); a null rc is resolved in run().
            this.rc = RequestContext.copy(rc);
        }
        this.oc = oc;
        this.task = task;
    }

    @Override
    public void run() {
        // A fresh id is made on each run, so a repeating timer gets a different trace id every
        // time.
        String traceId = TraceIdUtil.createTraceIdString();
        if (rc != null) {
            rc.setTraceId(traceId);
            RequestContextCreator.restoreForThreadPool(rc);
        } else {
            // Created once and kept in the field, so later runs of a repeating timer reuse this
            // context.
            rc = RequestContext.create();
            rc.setTraceId(traceId);
            RequestContextThreadBinder.bind(rc);
        }
        SetThreadName.setTraceId(RequestContext.get().getTraceId());
        String threadName = Thread.currentThread().getName();
        int index = threadName.indexOf("/");
        String tempName = threadName;
        // Example: thread 'Timer-0/x' gives span name 'Timer-0'.
        if (index > 0) {
            tempName = threadName.substring(0, index);
        }
        // The span closes even if task.run() throws.
        try (TraceSpan span = Tracer.create("ThreadPool", tempName)) {
            span.addTag("threadName", threadName);
            span.addTag("tenantId", rc.getTenantId());
            span.addTag("accountId", rc.getAccountId());
            if (oc != null) {
                OperationContext.set(oc);
                span.addTag("appId", oc.getAppId());
            }
            task.run();
        }
    }


}
