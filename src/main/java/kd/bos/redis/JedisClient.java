/*
 * Wraps one borrowed Jedis connection and forwards each method to the Jedis command of the same
 * name, so results are raw Redis replies; each instance must be closed after use, as the
 * try-with-resources blocks in RedisChannel do.
 */
package kd.bos.redis;

import redis.clients.jedis.Jedis;

/**
 * 平台 Redis 客户端，包装连接池中的一个 Jedis 连接；close 归还连接
 */
public class JedisClient implements AutoCloseable {

    private final Jedis jedis;

    public JedisClient(Jedis jedis) {
        this.jedis = jedis;
    }

    /**
     * 底层连接，供平台内的 Redis 实现使用
     */
    public Jedis getJedis() {
        return jedis;
    }

    public String type(String key) {
        return jedis.type(key);
    }

    /**
     * Returns the Redis status reply, "OK" on success; seconds must be positive or Redis rejects
     * the command.
     */
    public String setex(byte[] key, int seconds, byte[] value) {
        return jedis.setex(key, seconds, value);
    }

    public String setex(String key, int seconds, String value) {
        return jedis.setex(key, seconds, value);
    }

    public byte[] get(byte[] key) {
        return jedis.get(key);
    }

    public String get(String key) {
        return jedis.get(key);
    }

    public Boolean exists(byte[] key) {
        return jedis.exists(key);
    }

    public Boolean exists(String key) {
        return jedis.exists(key);
    }

    public Long del(byte[] key) {
        return jedis.del(key);
    }

    /**
     * Returns the number of keys removed, 0 when the key is absent.
     */
    public Long del(String key) {
        return jedis.del(key);
    }

    /**
     * setnx and hsetnx return 1 when the value was written and 0 when it already existed.
     */
    public Long setnx(byte[] key, byte[] value) {
        return jedis.setnx(key, value);
    }

    public Long expire(byte[] key, int seconds) {
        return jedis.expire(key, seconds);
    }

    public Long hsetnx(String key, String field, String value) {
        return jedis.hsetnx(key, field, value);
    }

    public Long hsetnx(byte[] key, byte[] field, byte[] value) {
        return jedis.hsetnx(key, field, value);
    }

    public String hget(String key, String field) {
        return jedis.hget(key, field);
    }

    @Override
    public void close() {
        jedis.close();
    }
}
