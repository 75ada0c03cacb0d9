/*
 * Supplies trace ids to Tracer. Reading prefers the RequestContext id so that spans join the
 * request's trace; creating produces a random id.
 */
package kd.bos.trace.util;

import java.util.concurrent.ThreadLocalRandom;

import kd.bos.context.RequestContext;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;

/**
 * traceId 的生成与读取
 */
public class TraceIdUtil {

    private TraceIdUtil() {
    }

    /** 新的 traceId：16 位十六进制随机数 */
    public static String createTraceIdString() {
        // %x prints a negative long as its unsigned 64-bit value and %016x zero-pads it, so the
        // result is always exactly 16 lowercase hex characters.
        return String.format("%016x", ThreadLocalRandom.current().nextLong());
    }

    /**
     * 当前线程的 traceId：先取绑定的 RequestContext，再取当前跟踪段；都没有时为 null
     */
    public static String getCurrentTraceIdString() {
        RequestContext rc = RequestContext.get();
        if (rc != null && rc.getTraceId() != null && !rc.getTraceId().isEmpty()) {
            return rc.getTraceId();
        }
        TraceSpan span = Tracer.getCurrentSpan();
        return span == null ? null : span.getTraceId();
    }
}
