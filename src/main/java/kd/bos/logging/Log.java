/*
 * Logging contract with message, format and Throwable overloads per level; LogFactory.getLog
 * returns an implementation that forwards to slf4j.
 */
package kd.bos.logging;

/**
 * 平台日志接口，实现不得抛出异常
 */
public interface Log {

    void info(String msg);

    void info(String format, Object... args);

    void warn(String msg);

    void warn(String msg, Throwable t);

    void warn(Throwable t);

    void error(String msg);

    void error(String msg, Throwable t);

    void error(Throwable t);
}
