/*
 * Keeps at most one OperationContext per thread in a ThreadLocal. get returns null until something
 * is set.
 */
package kd.bos.context;

/**
 * 线程绑定的操作上下文，记录当前应用
 */
public class OperationContext {

    private static final ThreadLocal<OperationContext> current = new ThreadLocal<>();

    private String appId;

    public static OperationContext get() {
        return current.get();
    }

    public static void set(OperationContext oc) {
        if (oc == null) {
            // Passing null drops the thread's entry instead of storing null.
            current.remove();
        } else {
            current.set(oc);
        }
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }
}
