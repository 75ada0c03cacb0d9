/*
 * A Redis-shaped contract for region-scoped caches: lists, sets, string and byte values, hashes,
 * counters, Lua scripts, key scans and expiry. Callers may switch the current thread into
 * pipelined mode. In RedisSessionlessCache, calls in that mode are queued and return null, 0 or
 * false, and syncAndReturn later gives one result per queued Redis command. singleMode ends that
 * mode for the thread.
 */
package kd.bos.cache;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * 无会话分布式缓存，接口形同 Redis 命令（字符串、列表、集合、hash）
 */
public interface DistributeSessionlessCache {

    /**
     * 追加到列表尾
     */
    int addList(String key, String[] values);

    /**
     * Delegates with the unit fixed to seconds; in RedisSessionlessCache a timeout of zero or less
     * leaves the key without expiry.
     */
    default int addList(String key, String[] values, int timeoutSeconds) {
        return addList(key, values, timeoutSeconds, TimeUnit.SECONDS);
    }

    int addList(String key, String[] values, int timeout, TimeUnit timeUnit);

    /**
     * 从 index 处插入，原有元素后移
     */
    int insertList(String key, int index, String[] values);

    void setListObject(String key, int index, String value);

    String[] getList(String key);

    /**
     * 取 start 到 end（含）的元素
     */
    String[] getList(String key, int start, int end);

    String getListObject(String key, int index);

    void removeListObject(String key, int index);

    void removeListObjects(String key, int index, int count);

    int getListLength(String key);

    int addToSet(String key, String[] values);

    int addToSet(String key, String[] values, int timeout, TimeUnit timeUnit);

    void removeSetValues(String key, String[] values);

    String[] getSetValues(String key);

    int getSetLength(String key);

    void put(String key, byte[] value);

    void put(String key, byte[] value, int timeoutSeconds);

    byte[] getByteValue(String key);

    void hset(String key, byte[] field, byte[] value);

    void hset(String key, byte[] field, byte[] value, int timeoutSeconds);

    void hmset(String key, Map<byte[], byte[]> map);

    void hmset(String key, Map<byte[], byte[]> map, int timeoutSeconds);

    byte[] hget(String key, byte[] field);

    Map<byte[], byte[]> hgetAll(String key);

    List<byte[]> hmget(String key, byte[]... fields);

    /**
     * 执行 Lua 脚本：KEYS[1] 为 key，ARGV 为 args
     */
    Object eval(String key, String script, List<String> args);

    void put(String key, String value);

    void put(String key, String value, int timeout, TimeUnit timeUnit);

    /**
     * Same delegation as addList; a non-positive timeout stores the value without expiry in the
     * Redis implementation.
     */
    default void put(String key, String value, int timeoutSeconds) {
        put(key, value, timeoutSeconds, TimeUnit.SECONDS);
    }

    long decr(String key, int timeout, TimeUnit timeUnit);

    long inc(String key, int timeout, TimeUnit timeUnit);

    long inc(String key);

    long incrBy(String key, int delta);

    long decr(String key);

    void put(String key, Map<String, String> map);

    void put(String key, Map<String, String> map, int timeout, TimeUnit timeUnit);

    void put(String key, String field, String value);

    void put(String key, String field, String value, int timeout, TimeUnit timeUnit);

    Object get(String key);

    Object get(String key, String field);

    List<String> get(String key, String[] fields);

    Map<String, String> getAll(String key);

    void remove(String key);

    void remove(String[] keys);

    void remove(String key, String field);

    void remove(String key, String[] fields);

    /**
     * RedisSessionlessCache treats type as a single key and deletes it.
     */
    void removeType(String type);

    boolean contains(String key);

    boolean contains(String key, String field);

    /**
     * hash 的全部字段名
     */
    List<String> getKeys(String key);

    /**
     * hash 中以 prefix 开头的字段名
     */
    List<String> getKeysWithPrefix(String key, String prefix);

    /**
     * 以 prefix 开头的缓存键
     */
    List<String> getKeysWithPrefix(String prefix);

    void expireAfter(String key, int timeout, TimeUnit timeUnit);

    /**
     * RedisSessionlessCache gives this the same effect as expireAfter.
     */
    void expireAfterImmediateEffect(String key, int timeout, TimeUnit timeUnit);

    /**
     * 本线程此后的调用排队发送，结果由 syncAndReturn 取回
     */
    void pipelinedMode();

    /**
     * 结束本线程的管道模式
     */
    void singleMode();

    /**
     * 发送已排队的调用，每个调用一个结果
     */
    List<Object> syncAndReturn();

    /**
     * RedisSessionlessCache does not use this default: the isAvailable inherited from
     * AbstractRedisSessionCache takes precedence, and it reports the latest keepalive result.
     */
    default boolean isAvailable() {
        return true;
    }
}
