package ch.qos.logback.core.spi;

import java.lang.reflect.Method;

import kd.bos.metric.Meter;

/**
 * 平台的异步日志追加器（沿用 logback 的包名，但不依赖 logback）的限流设置：
 * 开启日志限流（log.limit.enable）后，启动时设置限流器 limiterMethod 和被限日志的计数 logAppenderMeter
 */
public class AyncAppenderImpl {

    /** 限流器的 checkAndRecord(String)，启动时设置 */
    public static volatile Method limiterMethod;

    /** 被限流丢弃的日志数 */
    public static volatile Meter logAppenderMeter;

    /**
     * Read from the JVM system properties on every call; true only when the property equals
     * "true", ignoring case.
     */
    public static boolean isLogLimit() {
        return Boolean.getBoolean("log.limit.enable");
    }
}
