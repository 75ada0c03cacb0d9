package kd.bos.elect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import kd.bos.instance.Instance;
import kd.bos.redis.JedisClient;
import kd.bos.redis.RedisFactory;

public class ElectFactoryTest {

    @Test
    public void oneMasterOfTwoAndLostMasterWhenLeaseIsTaken() throws Exception {
        String name = "test_elector_" + System.nanoTime();
        CountDownLatch lost = new CountDownLatch(1);
        Elector first = ElectFactory.getElector(name);
        Elector second = ElectFactory.getElector(name);
        ElectorListener listener = new ElectorListener() {
            public void notifyMaster() {
                throw new IllegalStateException("a listener that throws");
            }

            public void notifyLostMaster() {
                lost.countDown();
            }
        };
        first.registerListener(listener);
        second.registerListener(listener);
        first.start();
        second.start();
        assertTrue(first.isMaster() ^ second.isMaster());

        Elector master = first.isMaster() ? first : second;
        try (JedisClient client = RedisFactory.getJedisClient(System.getProperty("redis.serversForCache"))) {
            client.getJedis().set("elector_" + Instance.getClusterName() + "_" + name, "someone else");
        }
        assertTrue(lost.await(10, TimeUnit.SECONDS));
        assertFalse(master.isMaster());
        assertEquals(false, first.isMaster() || second.isMaster());
    }
}
