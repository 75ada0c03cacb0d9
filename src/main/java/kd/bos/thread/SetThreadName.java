/*
 * Rewrites the current thread's name to carry or drop a trace id.
 */
package kd.bos.thread;

/**
 * 线程名带上 traceId：格式为 基础名/traceId
 */
public class SetThreadName {

    private SetThreadName() {
    }

    /**
     * 以第一个 / 之前的部分为基础名；traceId 为空时恢复为基础名
     */
    public static void setTraceId(String traceId) {
        Thread thread = Thread.currentThread();
        String name = thread.getName();
        int index = name.indexOf('/');
        // Example: "worker-1/t1" with traceId "t2" becomes "worker-1/t2", and with null becomes
        // "worker-1"; a base name containing '/' loses its tail.
        String base = index >= 0 ? name.substring(0, index) : name;
        thread.setName(traceId == null || traceId.isEmpty() ? base : base + "/" + traceId);
    }
}
