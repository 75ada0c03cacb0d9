/*
 * Makes sure the current thread has an OperationContext, creating and binding one with app id bos
 * only when none exists; an existing context is returned as is, whatever its app id.
 */
package kd.bos.context;

/**
 * 操作上下文的创建
 */
public class OperationContextCreator {

    private OperationContextCreator() {
    }

    /**
     * 当前线程没有操作上下文时绑定一个应用为 bos 的上下文
     */
    public static OperationContext getOrCreateForBos() {
        OperationContext oc = OperationContext.get();
        if (oc == null) {
            oc = new OperationContext();
            oc.setAppId("bos");
            OperationContext.set(oc);
        }
        return oc;
    }
}
