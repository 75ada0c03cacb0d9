/*
 * Logs at info level through LogFactory and swallows any failure.
 */
package kd.bos.util;

import kd.bos.logging.LogFactory;

/**
 * 不会抛出异常的日志记录，用于日志系统可能尚未就绪的启动阶段
 */
public class SafeLogUtils {

    private SafeLogUtils() {
    }

    public static void info(Class<?> clazz, String msg, Throwable t) {
        try {
            // A null clazz logs under SafeLogUtils.
            LogFactory.getLog(clazz != null ? clazz : SafeLogUtils.class).info(msg, t);
        } catch (Throwable ignore) {
            // 记日志失败不影响调用方
        }
    }
}
