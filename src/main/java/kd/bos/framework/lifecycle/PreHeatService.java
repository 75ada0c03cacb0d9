/*
 * Preheats resources at startup. start chooses a list of class names by the kind of node, creates
 * each class by name as a Service, and hands each service's start to a one-off pool task. It then
 * reports itself started without waiting for those tasks. A node running web and microservice
 * together, or a node that is not web, gets the microservice list. A web-only node gets the web
 * list, which is empty, so nothing is preheated there.
 */
package kd.bos.framework.lifecycle;

import java.util.ArrayList;

import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPools;
import kd.bos.util.WebPortUtil;

public class PreHeatService implements Service {
    private static String[] webPreHeatServiceClasses = null;
    private static String[] msPreHeatServiceClasses = null;

    private static Log log = LogFactory.getLog(PreHeatService.class);

    /**
     * Set as soon as the tasks are handed off, so preheat work may still be running when this
     * reads true; stop leaves it unchanged.
     */
    private boolean fIsStarted = false;

    static {
        webPreHeatServiceClasses = new String[]{};
        msPreHeatServiceClasses = new String[]{"kd.bos.framework.lifecycle.services.StartupPKTempTableClearService",
                "kd.bos.framework.preheat.DataSourcePreheatService",
                "kd.bos.framework.preheat.PKTempTablePreheatService", "kd.bos.mvc.MVCService",
                "kd.bos.framework.preheat.FullTextPreheatService", "kd.bos.flydb.starter.FlyDBService",
                // 新算法微服务
                "kd.bos.algox.service.AlgoXService", "kd.bos.mservice.preheat.DataPreHeatService",
                "kd.bos.license.service.LicensePreheatService"};
    }

    @Override
    public String getName() {
        return "PreHeatService";
    }

    @Override
    public void start() {
        boolean isWeb = WebPortUtil.isWebNode();
        ArrayList<Service> preService;
        if (Instance.isWebMserviceInOne()) {
            preService = getServiceList(msPreHeatServiceClasses);
        } else if (isWeb) {
            preService = getServiceList(webPreHeatServiceClasses);
        } else {
            preService = getServiceList(msPreHeatServiceClasses);
        }
        if (preService != null) {
            preService.forEach(ps -> ThreadPools.executeOnce("Preheat-" + ps.getName(), () -> ps.start()));
        }
        fIsStarted = true;
    }

    @Override
    public void stop() {
    }

    @Override
    public boolean isStarted() {
        return fIsStarted;
    }

    /**
     * Order follows the array, and classes that can't be created are left out, so the list can be
     * empty but is never null.
     */
    private static ArrayList<Service> getServiceList(String[] serviceClasses) {
        ArrayList<Service> list = new ArrayList<Service>();
        for (int i = 0; i < serviceClasses.length; i++) {
            Service s = createByClass(serviceClasses[i]);
            if (s != null) {
                list.add(s);
            }
        }
        return list;
    }

    /**
     * Needs a class with an accessible no-arg constructor; a class that can't be found or built is
     * logged and yields null, and the other services still preheat.
     */
    private static Service createByClass(String className) {
        try {
            return (Service) Class.forName(className).newInstance();
        } catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {
            log.error("Can't create preheat service by " + className, e);
        }
        return null;
    }

}
