/*
 * Recycles sessions that have expired in Redis. The node elected master of
 * SessionManagerService_elector periodically reads part of the tracked session ids with their
 * tenant/account values and checks each id for a live session. For each missing session it builds
 * a request context, notifies SessionManagerListener and removes the id from tracking. Non-master
 * nodes keep the thread alive but only poll the election flag once a second, and the single
 * non-daemon thread loops until stop clears mIsStarted.
 */
package kd.bos.framework.lifecycle.services;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.LockSupport;

import kd.bos.cache.redis.RedisSessionableCache;
import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.elect.ElectFactory;
import kd.bos.elect.Elector;
import kd.bos.elect.ElectorListener;
import kd.bos.framework.lifecycle.Service;
import kd.bos.framework.lifecycle.services.sessionmanager.SessionManagerListener;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.thread.ThreadLifeCycleManager;
import kd.bos.thread.ThreadLocalUtils;
import kd.bos.trace.util.TraceIdUtil;

public class SessionManagerService implements Service {

    private volatile boolean mIsStarted = false;

    private RedisSessionableCache cache;

    /**
     * One second in nanoseconds, multiplied by the configured sleep seconds between rounds.
     */
    private long sleeptimes = 1000000000L;

    // session manager sleep seconds
    private static final String SESSIONM_MANAGER_SLEEP_SECONDS = "sessionmanager.sleepsecond"; // 默认为5s

    // 放入redis的value会采用此来分隔租户account信息
    private static final String SESSION_ACCOUNT_SPLITSTR = "@@@";

    private static Log log = LogFactory.getLog(SessionManagerService.class);

    @Override
    public String getName() {
        return "SessionIdManager";
    }

    @Override
    public void start() {

        // 轻量级部署时预先创建共用的缓存实例
        if (Instance.isLightWeightDeploy()) {
            // In lightweight deploys this one cache is reused by every round and by
            // doWithSessionId.
            cache = new RedisSessionableCache();
        }
        mIsStarted = true;
        final AtomicBoolean isChoose = new AtomicBoolean(false);
        Elector elector = ElectFactory.getElector("SessionManagerService_elector");
        elector.registerListener(new ElectorListener() {

            @Override
            public void notifyLostMaster() {
                isChoose.set(false);
            }

            @Override
            public void notifyMaster() {
                isChoose.set(true);
            }
        });
        elector.start();
        // Seeds the flag from the elector's current state rather than waiting for a callback.
        isChoose.set(elector.isMaster());
        new Thread(() -> {
            while (mIsStarted) {
                if (!isChoose.get()) {
                    LockSupport.parkNanos(1000000000L);
                    continue;
                }
                try {
                    ThreadLifeCycleManager.start();
                    if (Instance.isLightWeightDeploy()) {
                        // Lightweight mode makes one existence call per session id instead of
                        // pipelining.
                        Map<String, String> sessionIds = cache.getPartSessionIdsWithAccountId();
                        sessionIds.forEach((sessionId, sessionaccountid) -> {
                            if (!cache.existsSession(sessionId)) {
                                doWithSessionId(sessionId, sessionaccountid);
                            }
                        });
                    } else {
                        try {
                            cache = new RedisSessionableCache();
                            // In pipelined mode, commands are queued and syncAndReturn gives their
                            // results in order, so ls.get(0) is the id map and existsls.get(i)
                            // answers sessionids[i].
                            cache.pipelinedMode();
                            cache.getPartSessionIdsWithAccountId();
                            List<Object> ls = cache.syncAndReturn();
                            Map<String, String> sessions = (Map<String, String>) ls.get(0);

                            String[] sessionids = sessions.keySet().toArray(new String[0]);
                            for (String sessionId : sessionids) {
                                cache.existsSession(sessionId);
                            }
                            List<Object> existsls = cache.syncAndReturn();
                            for (int i = 0; i < sessionids.length; i++) {
                                // Only an explicit false counts as expired; e.g. results
                                // [true,false] for ids [s1,s2] recycle only s2.
                                if (Boolean.FALSE.equals(existsls.get(i))) {
                                    String sessionId = sessionids[i];
                                    doWithSessionId(sessionId, sessions.get(sessionId));
                                }
                            }
                        } finally {
                            // doWithSessionId uses this round's cache too, so its removals go
                            // through the same instance before syncAndClose.
                            if (cache != null) {
                                cache.syncAndClose();
                            }
                        }
                    }
                } catch (Exception e) {
                    // A failure ends only the current round; the loop goes on after the sleep.
                    log.warn(e);
                } finally {
                    // Clears thread locals so nothing from this round carries into the next.
                    ThreadLocalUtils.clearCurrentThreadLocals();
                }

                // Sleeps for the sessionmanager.sleepsecond Integer system property, default 5,
                // e.g. 5 × 1e9 ns = 5 s.
                LockSupport.parkNanos(Integer.getInteger(SESSIONM_MANAGER_SLEEP_SECONDS, 5) * sleeptimes);
            }
        }, "SessionIdRecyleManager").start();
    }

    private void doWithSessionId(String sessionId, String sessionaccountid) {
        RequestContext rc = RequestContextCreator.createOnlySession(sessionId);
        // The value is split on "@@@": "t1@@@a1" sets tenant t1 and account a1, while any other
        // number of parts is taken whole as the account id.
        String[] ids = sessionaccountid.split(SESSION_ACCOUNT_SPLITSTR);
        if (ids.length == 2) {
            rc.setTenantId(ids[0]);
            rc.setAccountId(ids[1]);
        } else {
            rc.setAccountId(sessionaccountid); // 兼容
        }
        rc.setTraceId(TraceIdUtil.createTraceIdString());
        log.warn("session has time out with tenant&account: " + sessionaccountid);
        SessionManagerListener.destory(sessionId);
        cache.removeSessionId(new String[]{sessionId});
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
