/*
 * Callback registered per key through ConfigurationUtil.observeChange.
 */
package kd.bos.util;

/**
 * 配置变更监听
 */
public interface ConfigurationChangeListener {

    void onChange(Object key, Object newValue);
}
