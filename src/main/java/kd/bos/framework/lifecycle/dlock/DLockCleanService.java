/*
 * Runs a distributed-lock cleanup thread only on the node that wins the DLock.clean_elector
 * election. start just registers a listener and starts the elector. On gaining master, the
 * listener creates the thread by class name and starts it as a daemon; on losing master, it calls
 * stop, which interrupts that thread. isStarted therefore reports whether this node currently runs
 * the cleaner, not whether start was called.
 */
package kd.bos.framework.lifecycle.dlock;

import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.elect.ElectFactory;
import kd.bos.elect.Elector;
import kd.bos.elect.ElectorListener;
import kd.bos.framework.lifecycle.Service;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class DLockCleanService implements Service {

    private static final Log logger = LogFactory.getLog(DLockCleanService.class);

    private AtomicBoolean started = new AtomicBoolean();

    private Thread dLockCleanThread;

    @Override
    public String getName() {
        return getClass().getSimpleName();
    }

    @Override
    public void start() {
        Elector elector = ElectFactory.getElector("DLock.clean_elector");
        elector.registerListener(new ElectorListener() {
            @Override
            public void notifyLostMaster() {
                logger.info("DLock.clean_elector notifyLostMaster start.");
                DLockCleanService.this.stop();
                logger.info("DLock.clean_elector notifyLostMaster end.");
            }

            @Override
            public void notifyMaster() {
                try {
                    logger.info("DLock.clean_elector notifyMaster start.");
                    // The class is looked up by name at runtime and must be a Thread subclass with
                    // a public constructor taking the thread name.
                    dLockCleanThread = (Thread) Class.forName("kd.bos.dlock.service.DLockCleanThread").getConstructor(String.class).newInstance("DLockCleanThread");
                    dLockCleanThread.setDaemon(true);
                    dLockCleanThread.start();
                    started.set(true);
                    logger.info("DLock.clean_elector notifyMaster end.");
                } catch (Exception e) {
                    // Any failure surfaces as a RuntimeException from the elector callback, and
                    // started stays false.
                    throw new RuntimeException("DLockCleanService start failed: " + e.getMessage(), e);
                }
            }
        });
        elector.start();
    }

    @Override
    public void stop() {
        if (dLockCleanThread != null) {
            dLockCleanThread.interrupt();
        }
        started.set(false);
    }

    @Override
    public boolean isStarted() {
        return started.get();
    }
}
