/*
 * Lazily creates one JedisPool per URL string, capped at 64 connections, and hands out clients
 * borrowed from it.
 */
package kd.bos.redis;

import java.net.URI;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;

/**
 * 按 URL 维护 Redis 连接池；URL 形如 redis://127.0.0.1:6379/0，也可只写 host:port
 */
public class RedisFactory {

    private static final Map<String, JedisPool> POOLS = new ConcurrentHashMap<>();

    private RedisFactory() {
    }

    public static JedisClient getJedisClient(String url) {
        return new JedisClient(getPool(url).getResource());
    }

    static JedisPool getPool(String url) {
        return POOLS.computeIfAbsent(url, u -> {
            JedisPoolConfig config = new JedisPoolConfig();
            config.setMaxTotal(64);
            config.setJmxEnabled(false);
            return new JedisPool(config, URI.create(u.contains("://") ? u : "redis://" + u));
        });
    }
}
