/*
 * Supplies one shared in-process Channel whose send calls the shared reciver directly on the
 * sender's thread, so delivery is synchronous and no subscription exists.
 */
package kd.bos.msgjet.channel.fake;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.msgjet.channel.Channel;
import kd.bos.msgjet.channel.SubPubHeartbeat;

/**
 * 轻量部署用的进程内通道：发送即在本 JVM 内交给 reciver
 */
public class FakeChannelFactory {

    private static final Log log = LogFactory.getLog(FakeChannelFactory.class);

    private static final Channel FAKE = new Channel() {
        @Override
        public void send(String msg) {
            // Null messages and heartbeats are dropped, matching what the Redis receiver filters.
            if (msg == null || SubPubHeartbeat.isHeartbeat(msg)) {
                return;
            }
            // 接收方出错只记日志，不影响发送方
            try {
                reciver.recive(msg);
            } catch (RuntimeException e) {
                log.error("fake channel deliver message error", e);
            }
        }

        @Override
        public void registerCustomer() {
            // Only logs, because send already delivers locally.
            log.info("Fake Channel: in-process delivery, no consumer to register.");
        }
    };

    public static Channel getFakeChannel() {
        return FAKE;
    }
}
