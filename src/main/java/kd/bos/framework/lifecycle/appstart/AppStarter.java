/*
 * Startup hook created by class name and run once on a pool thread by AppStarterService.
 */
package kd.bos.framework.lifecycle.appstart;

import kd.sdk.annotation.SdkPublic;

/**
 * 如果需要在启动时做某些管理则实现此接口，应用必须使用classpath的方式使用此特性。
 * 允许添加可选的参数配置项，在启动参数中添加： -Dappstarter.config=[AppId]=[AppStarter启动器class的全名]。
 *
 */
@SdkPublic
@FunctionalInterface
public interface AppStarter {
    void start();
}
