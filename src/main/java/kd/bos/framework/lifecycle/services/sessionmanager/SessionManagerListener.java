/*
 * Loads SessionDestroyListener providers once, when the class initializes, and calls each of them
 * in discovery order for every destroyed session.
 */
package kd.bos.framework.lifecycle.services.sessionmanager;

import java.util.ArrayList;
import java.util.List;
import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/** 会话销毁通知：依次调用 ServiceLoader 找到的 SessionDestroyListener */
public class SessionManagerListener {

    private static final Log log = LogFactory.getLog(SessionManagerListener.class);

    private static final List<SessionDestroyListener> listeners = load();

    private static List<SessionDestroyListener> load() {
        List<SessionDestroyListener> list = new ArrayList<>();
        try {
            for (SessionDestroyListener l : ServiceLoader.load(SessionDestroyListener.class)) {
                list.add(l);
            }
        } catch (ServiceConfigurationError e) {
            // A broken provider entry ends the scan; providers found before it are kept and later
            // ones are not loaded.
            log.warn("load SessionDestroyListener failed", e);
        }
        return list;
    }

    /** 单个钩子失败只记日志，不影响其他钩子 */
    public static void destory(String sessionId) {
        for (SessionDestroyListener l : listeners) {
            try {
                l.onDestroy(sessionId);
            } catch (Exception e) {
                log.warn("session destroy listener " + l.getClass().getName() + " failed: " + sessionId, e);
            }
        }
    }
}
