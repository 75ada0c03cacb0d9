/*
 * Service layer for micro-kernel mode: six built-in platform services plus the configured service
 * items, with no web resource XML, no default interface registration, no debug mode, and
 * ConfigurationFactory named as the configuration class.
 */
package kd.bos.framework.lifecycle;

import kd.bos.config.client.ConfigurationFactory;
import kd.bos.framework.lifecycle.appstart.AppStarterService;
import kd.bos.framework.lifecycle.dlock.DLockCleanService;
import kd.bos.framework.lifecycle.services.MsgJetSubscribeService;
import kd.bos.framework.lifecycle.services.PermissionService;
import kd.bos.framework.lifecycle.services.SessionManagerService;

/**
 * 微内核层：平台的系统服务，以及 bos.lifecycle.servicelist 配置的服务项
 */
public class MicroKernelServiceLayer implements SysServiceLayer {

    @Override
    public Service[] loadService() {
        // Every call creates new service objects, so callers should load once and keep the array.
        return new Service[] { new PermissionService(), new SessionManagerService(), new DLockCleanService(),
                new MsgJetSubscribeService(), new AppStarterService(), new PreHeatService() };
    }

    @Override
    public ServiceItem[] loadServiceItem() {
        return ServiceConfig.getServerItems();
    }

    @Override
    public String getWebReousrceXmlPath() {
        // null means this layer contributes no web resource XML file.
        return null;
    }

    @Override
    public boolean isRegisterDefaultInterface() {
        return false;
    }

    @Override
    public boolean isNeedDebugModel() {
        return false;
    }

    @Override
    public boolean isMicroKernel() {
        return true;
    }

    @Override
    public String getConfigureClassName() {
        return ConfigurationFactory.class.getName();
    }
}
