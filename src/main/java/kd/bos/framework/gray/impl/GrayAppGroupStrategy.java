/*
 * Adapts the RPC app-group strategy by delegating both lookups: the group an app's calls use comes
 * from GrayStrategy, and the group it registers under comes from AppGroup.
 */
package kd.bos.framework.gray.impl;

import kd.bos.framework.gray.GrayStrategy;
import kd.bos.instance.AppGroup;
import kd.bos.mservice.common.rpc.appgroup.AppGroupStrategy;

public class GrayAppGroupStrategy implements AppGroupStrategy {
    @Override
    public String getAppGroup(String appId) {
        return GrayStrategy.getAppGroup(appId);
    }

    @Override
    public String getRegisterAppName(String appId) {
        return AppGroup.getRegistyAppGroup(appId);
    }
}
