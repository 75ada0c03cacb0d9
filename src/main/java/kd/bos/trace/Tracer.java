/*
 * Keeps the innermost open span for each thread. create pushes a new span linked to the previous
 * one, and TraceSpan.close pops back to that parent. Spans must therefore be closed innermost
 * first, which try-with-resources does.
 */
package kd.bos.trace;

import kd.bos.trace.util.TraceIdUtil;

/**
 * 跟踪入口：创建绑定在当前线程上的跟踪段，可嵌套
 */
public class Tracer {

    private static final ThreadLocal<TraceSpan> CURRENT = new ThreadLocal<>();

    private Tracer() {
    }

    /**
     * 新段沿用当前线程的 traceId，没有时新建一个
     */
    public static TraceSpan create(String type, String name) {
        String traceId = TraceIdUtil.getCurrentTraceIdString();
        if (traceId == null || traceId.isEmpty()) {
            traceId = TraceIdUtil.createTraceIdString();
        }
        TraceSpan span = new TraceSpan(type, name, traceId, CURRENT.get());
        CURRENT.set(span);
        return span;
    }

    /** 当前线程最内层未关闭的段，没有时为 null */
    public static TraceSpan getCurrentSpan() {
        return CURRENT.get();
    }

    /** 解绑当前线程的全部段 */
    public static void clear() {
        CURRENT.remove();
    }

    static void end(TraceSpan span) {
        // If an outer span is closed while an inner one is still open, this returns without change
        // and the inner span stays current.
        if (CURRENT.get() != span) {
            return;
        }
        if (span.getParent() == null) {
            CURRENT.remove();
        } else {
            CURRENT.set(span.getParent());
        }
    }
}
