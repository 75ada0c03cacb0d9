package kd.bos.mservice.common.rpc.appgroup;

/**
 * RPC 调用时选择应用分组的策略
 */
public interface AppGroupStrategy {

    /**
     * 调用 appId 时应路由到的分组
     */
    String getAppGroup(String appId);

    /**
     * 本节点注册 appId 时使用的分组
     */
    String getRegisterAppName(String appId);
}
