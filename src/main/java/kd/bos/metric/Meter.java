package kd.bos.metric;

/**
 * 计次型指标
 */
public class Meter {
}
