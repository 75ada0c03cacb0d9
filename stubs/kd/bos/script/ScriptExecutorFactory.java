package kd.bos.script;

import kd.bos.script.debug.DebugThreadType;

/**
 * 替身：脚本引擎调试器的线程钩子，DebugInfo 按类名加载（服务层需要 debug 模式时）。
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
}
