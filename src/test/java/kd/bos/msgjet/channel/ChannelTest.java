/*
 * Runs a message round trip over each channel type against real brokers. A system property picks
 * the type, ChannelFactory returns the matching Channel, registerCustomer subscribes it, and send
 * must deliver the message to the MsgReceiveListener that register installs before each test. That
 * listener queues only messages carrying this instance's prefix or the heartbeat text, so
 * roundTrip can check both that its message arrives and that no heartbeat reaches the listener.
 * The four touched system properties are read once before the class, and they are put back after
 * each test together with the listener that was registered before.
 */
package kd.bos.msgjet.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.msgjet.MsgReceiveListener;
import kd.bos.msgjet.channel.fake.FakeChannelFactory;
import kd.bos.msgjet.channel.jms.JMSChannel;
import kd.bos.msgjet.channel.mq.MQAdaptChannel;
import kd.bos.msgjet.channel.rabbitmq.RabbitmqChannel;
import kd.bos.msgjet.channel.redis.RedisChannel;
import kd.bos.testutil.SystemProperties;

/**
 * 每种通道对真实代理：ChannelFactory 按设置选出通道，registerCustomer 后 send 的消息经 reciver
 * 交给登记的监听器；心跳开启时各通道的接收方丢弃心跳
 */
public class ChannelTest {

    /**
     * System properties changed by these tests; saved keeps their prior values at the same index,
     * where null means unset, so setOrClear removes the property again.
     */
    private static final String[] KEYS = {"msgjet.channel.type", "lightweightdeploy", SubPubHeartbeat.HEARTBEAT_ENABLE,
        "redis.serversForCache"};
    private static final String[] saved = new String[KEYS.length];

    /**
     * A random UUID per test instance keeps messages from other processes on a shared broker out
     * of got.
     */
    private final String prefix = "it-msgjet-" + UUID.randomUUID() + " ";
    private final BlockingQueue<String> got = new LinkedBlockingQueue<>();
    private MsgReceiveListener before;

    @BeforeClass
    public static void saveProperties() {
        for (int i = 0; i < KEYS.length; i++) {
            saved[i] = System.getProperty(KEYS[i]);
        }
    }

    @After
    public void restore() {
        MsgReceiveListener.register(before);
        for (int i = 0; i < KEYS.length; i++) {
            SystemProperties.setOrClear(KEYS[i], saved[i]);
        }
    }

    @Before
    public void register() {
        // Heartbeats are switched on so that roundTrip also checks that the receiving side drops
        // them.
        System.setProperty(SubPubHeartbeat.HEARTBEAT_ENABLE, "true");
        before = MsgReceiveListener.getRegistered();
        // 只收本测试的消息和心跳：共用代理上别的进程的消息不算
        MsgReceiveListener.register(msg -> {
            if (msg.startsWith(prefix) || SubPubHeartbeat.HEARTBEAT_MSG.equals(msg)) {
                got.add(msg);
            }
        });
    }

    /**
     * Each attempt sends a heartbeat before the tagged message, so a heartbeat that got through
     * would be queued too. After the message arrives, the test waits 100 ms and removes any
     * further copies left by resends. An empty queue then shows that the heartbeat was dropped.
     */
    private void roundTrip(String type, Class<?> expected) throws Exception {
        System.setProperty("msgjet.channel.type", type);
        Channel channel = ChannelFactory.getChannel();
        assertEquals(expected, channel.getClass());
        channel.registerCustomer();
        String msg = prefix + type;
        String received = null;
        // Redis 在另一线程上订阅，订阅生效前发出的消息收不到，所以重发到收到为止
        for (int i = 0; i < 50 && received == null; i++) {
            channel.send(SubPubHeartbeat.HEARTBEAT_MSG);
            channel.send(msg);
            received = got.poll(200, TimeUnit.MILLISECONDS);
        }
        assertEquals(msg, received);
        Thread.sleep(100);
        got.removeIf(msg::equals);
        assertNull("heartbeat not dropped", got.poll());
    }

    @Test
    public void redisIsTheDefaultChannel() throws Exception {
        // With no type property set, the factory must fall back to RedisChannel.
        System.clearProperty("msgjet.channel.type");
        assertEquals(RedisChannel.class, ChannelFactory.getChannel().getClass());
        roundTrip("redis", RedisChannel.class);
    }

    @Test
    public void rabbitmqFanoutExchange() throws Exception {
        roundTrip("rabbitmq", RabbitmqChannel.class);
    }

    @Test
    public void jmsTopicOnActiveMQ() throws Exception {
        roundTrip("jms", JMSChannel.class);
    }

    @Test
    public void mqCallsConsumerByName() throws Exception {
        roundTrip("mq", MQAdaptChannel.class);
    }

    @Test
    public void lightWeightDeployUsesInProcessChannel() throws Exception {
        // Lightweight deploy overrides the requested rabbitmq type, so the expected class is
        // whatever FakeChannelFactory hands out.
        System.setProperty("lightweightdeploy", "true");
        roundTrip("rabbitmq", FakeChannelFactory.getFakeChannel().getClass());
    }

    @Test
    public void heartbeatGoesOnAfterAFailedSend() throws Exception {
        // Swaps SubPubHeartbeat's private static executor for one that runs in milliseconds and
        // counts runs, then requires at least three runs within about 5 seconds. A periodic task
        // that throws has its later runs suppressed by scheduleAtFixedRate, so a failed send that
        // escaped the task would leave runs at 1.
        AtomicInteger runs = new AtomicInteger();
        // 分钟按毫秒排，并数出心跳的次数
        ScheduledThreadPoolExecutor fast = new ScheduledThreadPoolExecutor(1) {
            @Override
            public ScheduledFuture<?> scheduleAtFixedRate(Runnable task, long delay, long period, TimeUnit unit) {
                // The counter rises before the task runs, so a run that throws is still counted;
                // the delay and period passed by start are reused as milliseconds.
                return super.scheduleAtFixedRate(() -> {
                    runs.incrementAndGet();
                    task.run();
                }, delay, period, TimeUnit.MILLISECONDS);
            }
        };
        Field ses = SubPubHeartbeat.class.getDeclaredField("ses");
        ses.setAccessible(true);
        // The original executor is kept so the finally block can put it back for other tests.
        Object old = ses.get(null);
        ses.set(null, fast);
        // Redis 不可达：每次发送都抛错
        System.setProperty("redis.serversForCache", "redis://127.0.0.1:1");
        try {
            SubPubHeartbeat.start();
            for (int i = 0; i < 50 && runs.get() < 3; i++) {
                Thread.sleep(100);
            }
            assertTrue("heartbeat stopped after a failed send", runs.get() >= 3);
        } finally {
            // shutdownNow cancels the fast executor's pending runs before the field is restored.
            fast.shutdownNow();
            ses.set(null, old);
        }
    }
}
