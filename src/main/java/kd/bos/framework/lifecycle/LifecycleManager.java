/*
 * Starts and stops platform services in two tiers. start runs once: it starts the system services
 * loaded from the layer extensions one by one on the calling thread. A daemon thread then launches
 * each configured service item on its own daemon thread and polls until the items report started,
 * launching each item's children only after that. A second daemon thread loads limiter scenes and
 * marks system boot finished. startingList holds items whose start is in flight and startedList
 * holds items confirmed started, in order; stop walks startedList backwards before stopping the
 * system services.
 */
package kd.bos.framework.lifecycle;

import ch.qos.logback.core.spi.AyncAppenderImpl;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.OperationContextCreator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metric.MetricSystem;
import kd.bos.util.LimiterUtil;

public class LifecycleManager {
    private static final Log log = LogFactory.getLog(LifecycleManager.class);

    /**
     * Items in the order the monitor confirmed them started; a child is confirmed only after its
     * parent, so walking this backwards stops children before their parents.
     */
    private static List<ServiceItem> startedList = Collections.synchronizedList(new ArrayList<>());
    /**
     * Items whose start thread has been launched but which have not yet been seen started; a
     * failed start removes its item.
     */
    private static List<ServiceItem> startingList = Collections.synchronizedList(new LinkedList<>());
    /**
     * Numbers the per-item start threads so each gets a distinct name.
     */
    private static AtomicInteger startThreadIndex = new AtomicInteger();
    private static Service[] sysServices;
    private static AtomicBoolean hasInit = new AtomicBoolean(false);

    public static void start() {
        // compareAndSet lets only the first caller through, even under concurrent calls; every
        // later call returns at once.
        if (!hasInit.compareAndSet(false, true)) {
            return;
        }
        OperationContextCreator.getOrCreateForBos();

        sysServices = SysServiceLayerManager.loadService();
        // A system service that throws is logged with its elapsed time, and the remaining ones
        // still start.
        for (Service service : sysServices) {
            long beginTime = System.currentTimeMillis();
            try {
                service.start();
                log.info("Service[" + service.getName() + "] start cost time in millis: "
                        + (System.currentTimeMillis() - beginTime));
            } catch (Throwable t) {
                log.error("Service " + service.getName() + " start error. cost time in millis: "
                        + (System.currentTimeMillis() - beginTime), t);
            }
        }

        final long begin = System.currentTimeMillis();
        // Service items start off the calling thread, so start returns as soon as the system
        // services are done.
        Thread t = new Thread(new Runnable() {
            public void run() {
                ServiceItem[] items = SysServiceLayerManager.loadServiceItem();
                if (items != null) {
                    for (ServiceItem item : items) {
                        LifecycleManager.startService(item);
                    }
                }
                // 直到主要服务均启动后才释放线程
                LifecycleManager.startServiceMonitor(begin);
            }
        }, "Lifecycle-start-service");
        t.setDaemon(true);
        t.start();

        // 启动seq增加限流的资源初始化监听器
        Thread tLimiter = new Thread(() -> {
            try {
                Class<?> clz = Class.forName("kd.bos.limiter.scene.SceneManager");
                Method m = clz.getMethod("load");
                m.invoke(null);
            } catch (Throwable throwable) {
                log.error(throwable);
                return;
            }
            // Only when log limiting is on does the appender get the limiter's checkAndRecord
            // method and a meter; failures there are ignored, and boot is still marked finished.
            if (AyncAppenderImpl.isLogLimit()) {
                try {
                    Class<?> clz = Class.forName("kd.bos.limiter.Limiter");
                    AyncAppenderImpl.limiterMethod = clz.getMethod("checkAndRecord", String.class);
                    AyncAppenderImpl.logAppenderMeter = MetricSystem.meter("kd.metrics.log.limit.logappender");

                } catch (Throwable e) {
                    // ignore it
                }
            }
            LimiterUtil.setSystemBootFinish();
        });
        tLimiter.setDaemon(true);
        tLimiter.start();

    }

    /**
     * 服务启动监听器，等待服务全部启动，最长约600秒
     */
    private static void startServiceMonitor(final long begin) {
        try {
            // Polls about once a second for at most 600 rounds and stops early once nothing is
            // left starting; children launched during a pass join the list and are polled in later
            // rounds.
            int N = 600;
            while (N-- > 0 && !startingList.isEmpty()) {
                Thread.sleep(1000);
                // Walked under the list's lock, so a failed start thread cannot shrink it meanwhile.
                synchronized (startingList) {
                    // n is fixed before the walk, so children appended by startService during this
                    // pass are checked on the next one; a removal at i is paired with i-- and n--,
                    // so with [A, B, C] and A started, i returns to 0 and B is checked next.
                    int n = startingList.size();
                    for (int i = 0; i < n; i++) {
                        ServiceItem item = startingList.get(i);
                        if (item.getInstance().isStarted()) {
                            item.setStarted(true);
                            for (ServiceItem child : item.getChildren()) {
                                startService(child);
                            }
                            startedList.add(item);
                            startingList.remove(i);
                            i--;
                            n--;
                        }
                    }
                }
            }
            long end = System.currentTimeMillis();
            log.info("lifecycle staring service finished, cost " + (end - begin) + "ms");
            // Items still listed when the rounds run out are only reported; they never reach
            // startedList, so stop does not stop them.
            if (!startingList.isEmpty()) {
                log.warn("service not start in " + (end - begin) + "ms: " + startingList);
            }
        } catch (InterruptedException e) {
            log.warn("Error when start service,", e);
        }
    }

    /**
     * Marks the item starting and runs its instance's start on a new daemon thread. Disabled items
     * are skipped, and so are items for which isAllInputFinished is false. The method is called
     * once for each confirmed parent, so a child with several parents is offered several times.
     */
    private static void startService(final ServiceItem item) {
        if (item.isDisable()) {
            return;
        }
        if (item.isAllInputFinished()) {
            // Listed before its thread starts so the monitor already waits on it.
            startingList.add(item);
        } else {
            return;
        }

        Thread thread = new Thread(new Runnable() {
            public void run() {
                long beginTime = System.currentTimeMillis();
                try {
                    item.getInstance().start();
                    log.info("Starting server " + item.getName() + " by class " + item.getClassName()
                            + ",cost time in millis: " + (System.currentTimeMillis() - beginTime));
                } catch (Throwable t) {
                    log.error("Error when starting server " + item.getName() + " by class " + item.getClassName()
                            + ",cost time in millis: " + (System.currentTimeMillis() - beginTime), t);
                    // A failed start drops the item, so the monitor stops waiting for it and never
                    // launches its children.
                    startingList.remove(item);
                }
            }
        }, "Lifecycle-start-service-" + startThreadIndex.getAndIncrement());
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Returns at once; a separate thread stops service items latest-confirmed first, then the
     * system services that report started, in load order.
     */
    public static void stop() {
        Thread t = new Thread(new Runnable() {
            public void run() {
                for (int i = startedList.size() - 1; i >= 0; --i) {
                    ServiceItem item = startedList.get(i);
                    try { // 为了某个服务停不掉而影响其它服务，这里记住关闭一个服务
                        log.info("Stopping server " + item.getName() + " ,by class " + item.getClassName());
                        item.getInstance().stop();
                        log.info("Stopped server " + item.getName() + " ,by class " + item.getClassName());
                    } catch (Exception e) {
                        log.error("Error when Stopped server " + item.getName(), e);
                    }
                }
                if (sysServices != null) {
                    for (Service service : sysServices) {
                        try {
                            if (service.isStarted()) {
                                log.info("Stopping service " + service.getName());
                                service.stop();
                                log.info("Stopped service " + service.getName());
                            }
                        } catch (Exception t) {
                            log.error("Stop service: " + service.getName() + " occur error.", t);
                        }
                    }
                }
            }

        }, "Lifecycle-stop-service");
        // Unlike the start threads, this thread is not a daemon.
        t.start();
    }

}
