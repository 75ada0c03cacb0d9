/*
 * A serializable value that ties a trace id to its creation time in milliseconds since the epoch.
 */
package kd.bos.audit;

import java.io.Serializable;

/**
 * 请求的审计信息，按 traceId 关联一次请求
 */
public class Audit implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String traceId;
    /**
     * Taken from the clock when the object is constructed, so it gives the time the audit object
     * was built.
     */
    private final long createTime = System.currentTimeMillis();

    public Audit(String traceId) {
        this.traceId = traceId;
    }

    public String getTraceId() {
        return traceId;
    }

    public long getCreateTime() {
        return createTime;
    }
}
