/*
 * Registers the message receiver, then on a daemon thread starts the subscribe/publish heartbeat
 * and registers this node as a channel customer. The thread retries until registration succeeds or
 * stop clears mIsStarted, so start returns at once and registration may finish later.
 */
package kd.bos.framework.lifecycle.services;

import java.util.concurrent.locks.LockSupport;

import kd.bos.context.OperationContextCreator;
import kd.bos.framework.lifecycle.Service;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.msgjet.MsgReceiveListener;
import kd.bos.msgjet.channel.ChannelFactory;
import kd.bos.msgjet.channel.SubPubHeartbeat;
import kd.bos.msgjet.impl.MsgReceiveImpl;

public class MsgJetSubscribeService implements Service {

    private volatile boolean mIsStarted = false;
    private static final Log log = LogFactory.getLog(MsgJetSubscribeService.class);

    @Override
    public String getName() {
        return "MsgJetSubscribeService";
    }

    @Override
    public void start() {
        mIsStarted = true;
        MsgReceiveListener.register(new MsgReceiveImpl());
        Thread t = new Thread(() -> {
            OperationContextCreator.getOrCreateForBos();
            while (mIsStarted) {
                try {
                    SubPubHeartbeat.start();
                    ChannelFactory.getChannel().registerCustomer();
                    // One successful registration ends the thread.
                    return;
                } catch (Exception | Error e) {
                    // Waits 30 seconds before logging and retrying; Error is caught alongside
                    // Exception, so a linkage failure keeps retrying instead of ending the thread.
                    LockSupport.parkNanos(30000000000L);
                    log.error("register msgjet Customer error", e);
                }
            }
        }, "MsgJetSubscirbe");

        t.setDaemon(true);
        t.start();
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
