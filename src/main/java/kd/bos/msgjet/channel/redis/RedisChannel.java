/*
 * Publishes each message to one Redis channel per cluster and, once registerCustomer has run,
 * listens on it from a daemon thread that hands messages to the shared reciver. Sending and
 * subscribing each borrow a pooled connection for the URL in the property named by URL_KEY, and
 * the subscriber reconnects in a loop.
 */
package kd.bos.msgjet.channel.redis;

import java.util.concurrent.TimeUnit;

import kd.bos.cache.CacheConfigKeys;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.msgjet.channel.Channel;
import kd.bos.msgjet.channel.SubPubHeartbeat;
import kd.bos.redis.JedisClient;
import kd.bos.redis.RedisFactory;
import redis.clients.jedis.JedisPubSub;

/**
 * 默认消息中转通道：基于 redis.serversForCache 的 Redis 发布/订阅，每个集群一个频道
 */
public class RedisChannel implements Channel {

    private static final Log log = LogFactory.getLog(RedisChannel.class);

    /**
     * The property name is fixed at class load, but its value is read on every send and subscribe,
     * and RedisFactory keeps one pool per distinct value.
     */
    private static final String URL_KEY = CacheConfigKeys.getSessionlessConfigKey();
    private static final long RESUBSCRIBE_WAIT_SECONDS = 5;

    private static final RedisChannel instance = new RedisChannel();

    private Thread subscriber;

    public static Channel getInstance() {
        return instance;
    }

    private static String channelName() {
        // With the default cluster name the channel is "cosmic_msg_jet_channel"; publisher and
        // subscriber compute the same name, so nodes of different clusters never see each other's
        // messages.
        return Instance.getClusterName() + "_msg_jet_channel";
    }

    @Override
    public void send(String msg) {
        if (msg == null) {
            return;
        }
        // try-with-resources closes the client, which returns the Jedis connection to the pool
        // even if publish throws.
        try (JedisClient client = RedisFactory.getJedisClient(System.getProperty(URL_KEY))) {
            client.getJedis().publish(channelName(), msg);
        }
    }

    /**
     * 在独立的守护线程上订阅；连接断开后等待片刻重新订阅。重复调用只订阅一次
     */
    @Override
    public synchronized void registerCustomer() {
        if (subscriber != null) {
            return;
        }
        subscriber = new Thread(RedisChannel::subscribeLoop, "MsgJet-RedisChannel-subscriber");
        subscriber.setDaemon(true);
        subscriber.start();
    }

    private static void subscribeLoop() {
        while (true) {
            // subscribe 一直阻塞到连接断开
            try (JedisClient client = RedisFactory.getJedisClient(System.getProperty(URL_KEY))) {
                client.getJedis().subscribe(new Receiver(), channelName());
            } catch (Exception e) {
                log.error("RedisChannel subscribe error, retry in " + RESUBSCRIBE_WAIT_SECONDS + "s", e);
            }
            try {
                // Also waits after a normal return from subscribe; an interrupt ends the loop and
                // the thread.
                TimeUnit.SECONDS.sleep(RESUBSCRIBE_WAIT_SECONDS);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private static class Receiver extends JedisPubSub {
        @Override
        public void onMessage(String channel, String message) {
            if (SubPubHeartbeat.isHeartbeat(message)) {
                return;
            }
            try {
                reciver.recive(message);
            } catch (Exception e) {
                log.error("RedisChannel consume message error: ", e);
            }
        }
    }
}
