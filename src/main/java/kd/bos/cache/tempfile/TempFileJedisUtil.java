/*
 * Borrows and returns Redis connections for temp files. getJedis reads the address from the system
 * property named by the sessionless config key. release hands a client back, disconnecting it
 * first when the caller saw a failure. Callers such as MyInputStream pair the two in try/finally.
 */
package kd.bos.cache.tempfile;

import kd.bos.cache.CacheConfigKeys;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.redis.JedisClient;
import kd.bos.redis.RedisFactory;

/**
 * 临时文件的 Redis 连接：从 redis.serversForCache 所指的 Redis 借出连接并归还
 */
public class TempFileJedisUtil {

    private static final Log logger = LogFactory.getLog(TempFileJedisUtil.class);

    /** 写入下载地址的配置名，也是 Redis 地址所在的系统属性 */
    private static final String CONFIG_KEY = CacheConfigKeys.getSessionlessConfigKey();

    private TempFileJedisUtil() {
    }

    public static JedisInfo getJedis() {
        String url = System.getProperty(CONFIG_KEY);
        // A missing or blank address fails at once with redisNotAvailable instead of reaching
        // RedisFactory.
        if (url == null || url.trim().isEmpty()) {
            throw new KDException(BosErrorCode.redisNotAvailable, "setting " + CONFIG_KEY + " is empty");
        }
        try {
            return new JedisInfo(RedisFactory.getJedisClient(url.trim()), CONFIG_KEY);
        } catch (RuntimeException e) {
            // Any runtime failure while creating the client is wrapped with the same error code
            // and the config key.
            throw new KDException(e, BosErrorCode.redisNotAvailable, CONFIG_KEY);
        }
    }

    /**
     * 归还连接；isBroken 时先断开，连接池里的这个对象下次使用时重新连接
     */
    public static void release(JedisClient jedis, boolean isBroken) {
        if (jedis == null) {
            return;
        }
        try {
            // Disconnect failures are only logged, so close in the finally block still returns the
            // client.
            if (isBroken) {
                jedis.getJedis().disconnect();
            }
        } catch (RuntimeException e) {
            logger.warn("disconnect broken redis connection failed", e);
        } finally {
            jedis.close();
        }
    }

    /**
     * Pairs the borrowed client with the config key whose property supplied its address.
     */
    public static class JedisInfo {

        public final JedisClient jedis;

        public final String configKey;

        public JedisInfo(JedisClient jedis, String configKey) {
            this.jedis = jedis;
            this.configKey = configKey;
        }
    }
}
