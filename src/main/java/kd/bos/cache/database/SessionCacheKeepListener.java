/*
 * Health probe for the sessionable Redis used by the high-availability keep-alive mechanism.
 * isAvailable sends a TYPE command on a fixed key through a client opened for the URL held in a
 * system property. A failure is mapped to an error code using a table read by reflection from
 * AbstractRedisSessionCache. Only the redisNotAvailable code counts toward the failure threshold.
 * notifyOnline resets that count.
 */
package kd.bos.cache.database;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.cache.CacheConfigKeys;
import kd.bos.cache.redis.AbstractRedisSessionCache;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.ha.component.KeepAliveListener;
import kd.bos.redis.JedisClient;
import kd.bos.redis.RedisFactory;

import org.apache.log4j.Logger;

import redis.clients.jedis.exceptions.JedisClusterOperationException;
import redis.clients.jedis.exceptions.JedisException;

public class SessionCacheKeepListener implements KeepAliveListener {
    private static final Logger LOGGER = Logger.getLogger(SessionCacheKeepListener.class);
    /**
     * Filled by reflection on the first failed probe and reused afterwards.
     */
    private static Map<String, ErrorCode> EXCEPTIONE_RRORCODE_MAP;
    /**
     * Counts redisNotAvailable failures since the last notifyOnline. A successful probe does not
     * reset it, so failures that are not consecutive still add up.
     */
    private AtomicInteger tryTimesInteger = new AtomicInteger(0);

    public boolean isAvailable() {
        boolean isAvailable = true;
        try {
            // try-with-resources closes the client after the single TYPE call.
            try (JedisClient jedisClient = RedisFactory.getJedisClient(getUrl())) {
                jedisClient.type("sessionable-ha-pingpong");
            }
        } catch (Exception e) {
            try {
                // If the reflection fails, the probe reports unavailable at once and leaves the
                // counter unchanged.
                if (EXCEPTIONE_RRORCODE_MAP == null) {
                    Field exceptionErrorcodeField = AbstractRedisSessionCache.class.getDeclaredField("JEDISEXCEPTION_MAPPER_ERRORCODE");
                    exceptionErrorcodeField.setAccessible(true);
                    @SuppressWarnings("unchecked")
                    Map<String, ErrorCode> map = (Map<String, ErrorCode>) exceptionErrorcodeField.get(null);
                    EXCEPTIONE_RRORCODE_MAP = map;
                }
            } catch (Exception ie) {
                LOGGER.error("cannot not reflect AbstractRedisSessionCache.JEDISEXCEPTION_MAPPER_ERRORCODE");
                return false;
            }
            // Any exception that is neither a JedisException nor a KDException keeps this code, so
            // it never marks Redis unavailable.
            ErrorCode errorCode = BosErrorCode.otherUnknow;

            if (e instanceof JedisException) {
                // The error code is looked up by the exception's simple class name. An unmapped
                // exception becomes jedisUnkownException, unless it is a cluster exception whose
                // message exactly equals the retry-deadline text, in which case it becomes
                // redisNotAvailable.
                errorCode = EXCEPTIONE_RRORCODE_MAP.get(e.getClass().getSimpleName());
                if (errorCode == null) {
                    errorCode = BosErrorCode.jedisUnkownException;
                    if (e instanceof JedisClusterOperationException) {
                        JedisClusterOperationException jedisClusterOperationException = (JedisClusterOperationException) e;
                        if (jedisClusterOperationException.getMessage().equals("Cluster retry deadline exceeded.")) {
                            errorCode = BosErrorCode.redisNotAvailable;
                        }
                    }

                }
            } else if (e instanceof KDException) {
                // Only the direct cause is checked, one level deep, using the same lookup and
                // fallback rules as above.
                KDException kdException = (KDException) e;
                Throwable throwable = kdException.getCause();
                if (throwable instanceof JedisException) {
                    errorCode = EXCEPTIONE_RRORCODE_MAP.get(throwable.getClass().getSimpleName());
                    if (errorCode == null) {
                        errorCode = BosErrorCode.jedisUnkownException;
                        if (throwable instanceof JedisClusterOperationException) {
                            JedisClusterOperationException jedisClusterOperationException = (JedisClusterOperationException) throwable;
                            if (jedisClusterOperationException.getMessage().equals("Cluster retry deadline exceeded.")) {
                                errorCode = BosErrorCode.redisNotAvailable;
                            }
                        }
                    }
                }
            }
            if (errorCode == BosErrorCode.redisNotAvailable) {
                tryTimesInteger.getAndIncrement();
                // Example: with the property unset the threshold is 1, so the first
                // redisNotAvailable failure returns false. With 3, the third such failure returns
                // false, and every later one does too until notifyOnline runs.
                int retryTimes = Integer.getInteger("ha.redis.try.times", 1);
                if (tryTimesInteger.get() >= retryTimes) {
                    isAvailable = false;
                }
            }
        }
        return isAvailable;
    }

    /**
     * Leaves the counter as it is, so the threshold stays reached.
     */
    public void notifyOffline() {
        //nothing to do
    }

    public void notifyOnline() {
        tryTimesInteger.set(0);
    }

    /**
     * Reads the system property whose name comes from the sessionable config key. Returns null
     * when the property is not set.
     */
    public String getUrl() {
        String configKey = CacheConfigKeys.getSessionableConfigKey();
        return System.getProperty(configKey);
    }
}
