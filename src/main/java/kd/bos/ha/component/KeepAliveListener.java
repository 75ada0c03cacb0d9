/*
 * Probe and callbacks for a high-availability component's liveness.
 */
package kd.bos.ha.component;

/**
 * 高可用组件的存活探测监听：探测可用性，并在下线、恢复时得到通知
 */
public interface KeepAliveListener {

    /**
     * 探测一次，返回组件当前是否可用
     */
    boolean isAvailable();

    void notifyOffline();

    void notifyOnline();
}
