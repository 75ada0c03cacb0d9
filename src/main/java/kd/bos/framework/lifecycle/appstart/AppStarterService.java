/*
 * Decides which AppStarter implementations this instance runs and launches each once on the shared
 * thread pool. The appIds are the instance's deployed apps plus its own appIds. Which starters are
 * chosen depends on whether apps are split and whether a "debug" appId is present. Each starter
 * runs in its own pooled task with an operation context created first, and a failure in one
 * starter is logged without affecting the others.
 */
package kd.bos.framework.lifecycle.appstart;

import java.util.List;

import kd.bos.context.OperationContextCreator;
import kd.bos.framework.lifecycle.Service;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPools;
import kd.bos.util.AppUtils;

public class AppStarterService implements Service {

    private static Log log = LogFactory.getLog(AppStarterService.class);
    private List<AppStarter> starterList;
    private boolean mIsStarted = false;

    @Override
    public String getName() {
        return "AppStarterService";
    }

    @Override
    public void start() {
        String[] _appIds = getDeployAppIds();
        // A "debug" appId anywhere in the combined list makes a split instance load every
        // configured starter.
        boolean hasDebug = false;
        if (_appIds != null) {
            for (String appId : _appIds) {
                if ("debug".equals(appId)) {
                    hasDebug = true;
                    break;
                }
            }
        }
        boolean isAppSplit = Instance.isAppSplit();
        if (isAppSplit) {
            if (hasDebug) {
                //含有debug的实例，加载所有appstart
                starterList = AppStarterInstanceManager.getAppStarter();
            } else {
                //不含debug的实例，加载部署appid相应的appstart
                if (_appIds != null) {
                    // On a split instance with no appIds and no debug, starterList stays null and
                    // start returns after the warning without setting mIsStarted.
                    starterList = AppStarterInstanceManager.getAppStarter(_appIds);
                }
            }
        } else {// 组合部署
            // In combined deployment, AppUtils decides whether starters are filtered by these
            // appIds or all configured ones are loaded.
            boolean isCurrentDeployAlone = AppUtils.isDeployAloneApps(_appIds);
            if (isCurrentDeployAlone) {
                starterList = AppStarterInstanceManager.getAppStarter(_appIds);
            } else {
                starterList = AppStarterInstanceManager.getAppStarter();
            }
        }
        if (starterList == null) {
            log.warn("hasn`t appstarter");
            return;
        }

        // execute appStarter
        for (AppStarter appStarter : starterList) {
            // start does not wait for these tasks; mIsStarted is set once they are all submitted.
            ThreadPools.executeOnce("AppStarter-" + appStarter.getClass().getName(), () -> {
                try {
                    OperationContextCreator.getOrCreateForBos();
                    appStarter.start();
                } catch (Exception e) {
                    log.error("appstarter start app error", e);
                }
            });
        }

        mIsStarted = true;
    }

    /**
     * 实例部署应用+单域部署应用
     */
    private String[] getDeployAppIds() {
        String[] deployedAppIds = Instance.getDeployedAppIds();
        String[] appIds = Instance.getAppIds();
        // Deployed appIds come first, then the instance's own appIds; e.g. [a,b] and [c] give
        // [a,b,c], and duplicates are kept.
        if (deployedAppIds == null) {
            return appIds;
        }

        if (appIds != null) {
            String[] _ids = new String[deployedAppIds.length + appIds.length];
            System.arraycopy(deployedAppIds, 0, _ids, 0, deployedAppIds.length);
            System.arraycopy(appIds, 0, _ids, deployedAppIds.length, appIds.length);
            return _ids;
        }
        return deployedAppIds;
    }

    @Override
    public void stop() {
        mIsStarted = false;
    }

    @Override
    public boolean isStarted() {
        return mIsStarted;
    }
}
