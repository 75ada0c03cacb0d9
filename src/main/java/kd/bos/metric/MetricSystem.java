/*
 * Keeps process-wide gauges and meters in two concurrent maps keyed by name; a gauge is replaced
 * on re-registration, a meter is created once.
 */
package kd.bos.metric;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 进程内指标登记表
 */
public class MetricSystem {

    /**
     * ConcurrentHashMap rejects null keys and values, so a null name or gauge throws
     * NullPointerException.
     */
    private static final Map<String, Gauge<?>> gauges = new ConcurrentHashMap<>();
    private static final Map<String, Meter> meters = new ConcurrentHashMap<>();

    /**
     * 同名再登记时替换
     */
    public static void registerGauge(String name, Gauge<?> gauge) {
        gauges.put(name, gauge);
    }

    public static Gauge<?> getGauge(String name) {
        return gauges.get(name);
    }

    /**
     * 同名返回同一个 Meter
     */
    public static Meter meter(String name) {
        return meters.computeIfAbsent(name, k -> new Meter());
    }
}
