/*
 * Records the first use of each named capability in this JVM and logs it once. The touched set is
 * shared by all threads, and its add returns true only for the caller that inserts the name first.
 * Any failure, including one from logging, is swallowed.
 */
package kd.bos.api;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 使用探针：标记某项能力（如 redis、threadpool）在本节点被用到，每项首次用到时记一条日志；从不抛异常
 */
public class Probe {

    private static final Log logger = LogFactory.getLog(Probe.class);

    private static final Set<String> touched = ConcurrentHashMap.newKeySet();

    private Probe() {
    }

    public static void touch(String name) {
        try {
            // Null names are ignored; a repeated name makes add return false, so each name is
            // logged at most once.
            if (name != null && touched.add(name)) {
                logger.info("probe: first use of " + name);
            }
        } catch (Throwable t) {
            // 探针不得影响调用方
        }
    }
}
