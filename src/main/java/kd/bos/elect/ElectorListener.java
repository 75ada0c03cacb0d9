/*
 * Callbacks an elector invokes when this node gains or loses master status.
 */
package kd.bos.elect;

/**
 * 选举结果监听：成为主节点、失去主节点时回调
 */
public interface ElectorListener {

    void notifyMaster();

    void notifyLostMaster();
}
