/*
 * Implementations compute getValue on each read; MetricSystem.registerGauge stores them by name.
 */
package kd.bos.metric;

/**
 * 取值型指标，读取时才计算
 */
public interface Gauge<T> {

    T getValue();
}
