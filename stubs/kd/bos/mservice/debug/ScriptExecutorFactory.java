package kd.bos.mservice.debug;

/**
 * 替身：脚本引擎调试器的线程钩子，DebugInfo 按类名加载（服务层不需要 debug 模式时）。
 * 本项目不含脚本引擎，只按线程记下调试ID和线程类型
 */
public class ScriptExecutorFactory {

    private static final ThreadLocal<String> debugId = new ThreadLocal<>();
    private static final ThreadLocal<DebugThreadType> debugThreadType = new ThreadLocal<>();

    public static void setupThreadDebug(String id, DebugThreadType type) {
        debugId.set(id);
        debugThreadType.set(type);
    }

    public static void clearThreadDebug(String id) {
        debugId.remove();
        debugThreadType.remove();
    }

    /** 本线程的调试ID，未绑定时为 null */
    public static String getThreadDebugId() {
        return debugId.get();
    }

    /** 本线程的调试线程类型，未绑定时为 null */
    public static DebugThreadType getThreadDebugType() {
        return debugThreadType.get();
    }
}
