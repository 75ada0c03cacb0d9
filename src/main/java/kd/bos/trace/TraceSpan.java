/*
 * A timed, tagged unit of work tied to the thread that created it. Each span links to the span
 * that was current when it was created. Closing it hands "current" back to that parent through
 * Tracer and logs the elapsed time.
 */
package kd.bos.trace;

import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 一段跟踪：记录类型、名称、标签和耗时，关闭时恢复上一层并在 debug 级别输出
 */
public class TraceSpan implements AutoCloseable {

    private static final Logger log = LoggerFactory.getLogger(TraceSpan.class);

    private final String type;
    private final String name;
    private final String traceId;
    private final TraceSpan parent;
    private final long startTime = System.currentTimeMillis();
    /**
     * Insertion-ordered, so tags appear in the debug log in the order they were added; a repeated
     * key overwrites the earlier value.
     */
    private final Map<String, String> tags = new LinkedHashMap<>();
    private boolean closed;

    TraceSpan(String type, String name, String traceId, TraceSpan parent) {
        this.type = type;
        this.name = name;
        this.traceId = traceId;
        this.parent = parent;
    }

    public void addTag(String key, String value) {
        tags.put(key, value);
    }

    public String getTraceId() {
        return traceId;
    }

    TraceSpan getParent() {
        return parent;
    }

    @Override
    public void close() {
        // Makes close idempotent, so a second close neither calls Tracer.end again nor logs twice.
        if (closed) {
            return;
        }
        closed = true;
        Tracer.end(this);
        if (log.isDebugEnabled()) {
            log.debug("span {}/{} traceId={} cost={}ms tags={}", type, name, traceId,
                    System.currentTimeMillis() - startTime, tags);
        }
    }
}
