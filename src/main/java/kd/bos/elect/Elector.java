/*
 * Leader-election contract: register listeners, call start to compete, then poll isMaster.
 */
package kd.bos.elect;

/**
 * 集群主节点选举：同名选举在集群内同一时刻至多一个主节点
 */
public interface Elector {

    void registerListener(ElectorListener listener);

    /**
     * 开始竞选并保持；重复调用无效
     */
    void start();

    boolean isMaster();
}
