/*
 * Immutable result of KDReflection's caller search: the class found and its frame index, or null
 * and -1 when no frame qualified.
 */
package kd.bos.security;

/**
 * 调用者信息：调用者类和它在调用栈中的深度
 */
public class KDCallerInfo {

    private final Class<?> callerClass;
    private final int callStackDepth;

    public KDCallerInfo(Class<?> callerClass, int callStackDepth) {
        this.callerClass = callerClass;
        this.callStackDepth = callStackDepth;
    }

    /** 调用者类；栈上找不到时为 null */
    public Class<?> getCallerClass() {
        return callerClass;
    }

    /** 从发起查询的方法（深度 0）往上数的栈帧深度，可交给 KDReflection.getCallerMethodName */
    public int getCallStackDepth() {
        return callStackDepth;
    }
}
