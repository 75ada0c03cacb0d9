/*
 * Redis storage for one region. Every key is prefixed "region:", as text for string commands and
 * as UTF-8 bytes for byte commands, so both address the same Redis key. Operations go through
 * call, so in the thread's pipelined mode they queue and return null, 0 or false. Writes with a
 * timeout use PSETEX, SETEX or a following PEXPIRE, and a timeout of zero or less means no expiry.
 * List insert and range delete run as Lua scripts, so each is applied atomically on the server.
 */
package kd.bos.cache.redis;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Function;

import kd.bos.cache.CacheConfigKeys;
import kd.bos.cache.DistributeSessionlessCache;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.Pipeline;
import redis.clients.jedis.ScanParams;
import redis.clients.jedis.ScanResult;
import redis.clients.jedis.util.SafeEncoder;

/**
 * 无会话缓存的 Redis 实现；每个 region 的键都加上 "region:" 前缀，互不相见。
 * 带超时的写入在超时不大于 0 时不设过期。
 */
public class RedisSessionlessCache extends AbstractRedisSessionCache implements DistributeSessionlessCache {

    /** 在 index 处插入 ARGV[2..]，返回插入个数 */
    private static final String INSERT_LIST_SCRIPT =
            "local i = tonumber(ARGV[1]) "
            + "if i <= 0 then for j = #ARGV, 2, -1 do redis.call('LPUSH', KEYS[1], ARGV[j]) end return #ARGV - 1 end "
            + "local tail = redis.call('LRANGE', KEYS[1], i, -1) "
            + "redis.call('LTRIM', KEYS[1], 0, i - 1) "
            + "for j = 2, #ARGV do redis.call('RPUSH', KEYS[1], ARGV[j]) end "
            + "for _, v in ipairs(tail) do redis.call('RPUSH', KEYS[1], v) end "
            + "return #ARGV - 1";

    /** 删除从 ARGV[1] 起的 ARGV[2] 个元素：先标记为 ARGV[3] 再整体删除 */
    private static final String REMOVE_LIST_SCRIPT =
            "local s = tonumber(ARGV[1]) "
            + "local e = math.min(s + tonumber(ARGV[2]), redis.call('LLEN', KEYS[1])) - 1 "
            + "for i = s, e do redis.call('LSET', KEYS[1], i, ARGV[3]) end "
            + "return redis.call('LREM', KEYS[1], 0, ARGV[3])";

    private final String prefix;

    public RedisSessionlessCache(String region) {
        super(CacheConfigKeys.getSessionlessConfigKey());
        this.prefix = region + ":";
    }

    private String key(String key) {
        return prefix + key;
    }

    /**
     * SafeEncoder encodes as UTF-8, so byte keys match the string keys built by key().
     */
    private byte[] rawKey(String key) {
        return SafeEncoder.encode(prefix + key);
    }

    /**
     * Turns the null returned in pipelined mode into 0.
     */
    private static int toInt(Long value) {
        return value == null ? 0 : value.intValue();
    }

    /**
     * 执行命令后，millis 大于 0 时为 key 设置过期时间
     */
    private <T> T callThenExpire(String key, long millis, Function<Jedis, T> direct, Consumer<Pipeline> queued) {
        // Direct mode runs the command and then PEXPIRE as two steps on one connection. Pipelined
        // mode queues both, so syncAndReturn gets two results for one call. When millis is zero or
        // less no PEXPIRE is sent and any existing expiry stays.
        return call(j -> {
            T result = direct.apply(j);
            if (millis > 0) {
                j.pexpire(key(key), millis);
            }
            return result;
        }, p -> {
            queued.accept(p);
            if (millis > 0) {
                p.pexpire(key(key), millis);
            }
        });
    }

    private static long toLong(Long value) {
        return value == null ? 0L : value;
    }

    private static String[] toArray(List<String> values) {
        return values == null ? null : values.toArray(new String[0]);
    }

    @Override
    public int addList(String key, String[] values) {
        return addList(key, values, 0, TimeUnit.SECONDS);
    }

    @Override
    public int addList(String key, String[] values, int timeout, TimeUnit timeUnit) {
        // For example, 30 SECONDS becomes 30000 ms.
        long millis = timeUnit.toMillis(timeout);
        // RPUSH returns the list length after the push, not the number added: a list of 2 plus 3
        // values returns 5.
        return toInt(callThenExpire(key, millis, j -> j.rpush(key(key), values), p -> p.rpush(key(key), values)));
    }

    @Override
    public int insertList(String key, int index, String[] values) {
        List<String> args = new ArrayList<>(values.length + 1);
        // ARGV[1] carries the index and ARGV[2..] the values, matching INSERT_LIST_SCRIPT; KEYS[1]
        // is the prefixed key.
        args.add(String.valueOf(index));
        args.addAll(Arrays.asList(values));
        List<String> keys = Arrays.asList(key(key));
        Object inserted = call(j -> j.eval(INSERT_LIST_SCRIPT, keys, args), p -> p.eval(INSERT_LIST_SCRIPT, keys, args));
        // A Lua integer reply comes back as Long; in pipelined mode inserted is null and the
        // result is 0.
        return toInt((Long) inserted);
    }

    @Override
    public void setListObject(String key, int index, String value) {
        // Redis LSET fails on an index out of range; that JedisDataException has no entry in the
        // map and surfaces as jedisUnkownException.
        call(j -> j.lset(key(key), index, value), p -> p.lset(key(key), index, value));
    }

    @Override
    public String[] getList(String key) {
        // The range 0..-1 covers the whole list.
        return getList(key, 0, -1);
    }

    @Override
    public String[] getList(String key, int start, int end) {
        return toArray(call(j -> j.lrange(key(key), start, end), p -> p.lrange(key(key), start, end)));
    }

    @Override
    public String getListObject(String key, int index) {
        return call(j -> j.lindex(key(key), index), p -> p.lindex(key(key), index));
    }

    @Override
    public void removeListObject(String key, int index) {
        removeListObjects(key, index, 1);
    }

    @Override
    public void removeListObjects(String key, int index, int count) {
        List<String> keys = Arrays.asList(key(key));
        // A random UUID marks the slots to remove, so LREM removes only those slots; LREM's count
        // is discarded.
        List<String> args = Arrays.asList(String.valueOf(index), String.valueOf(count), UUID.randomUUID().toString());
        call(j -> j.eval(REMOVE_LIST_SCRIPT, keys, args), p -> p.eval(REMOVE_LIST_SCRIPT, keys, args));
    }

    @Override
    public int getListLength(String key) {
        return toInt(call(j -> j.llen(key(key)), p -> p.llen(key(key))));
    }

    @Override
    public int addToSet(String key, String[] values) {
        return addToSet(key, values, 0, TimeUnit.SECONDS);
    }

    @Override
    public int addToSet(String key, String[] values, int timeout, TimeUnit timeUnit) {
        long millis = timeUnit.toMillis(timeout);
        return toInt(callThenExpire(key, millis, j -> j.sadd(key(key), values), p -> p.sadd(key(key), values)));
    }

    @Override
    public void removeSetValues(String key, String[] values) {
        // SREM needs at least one member, so an empty array is skipped.
        if (values.length == 0) {
            return;
        }
        call(j -> j.srem(key(key), values), p -> p.srem(key(key), values));
    }

    @Override
    public String[] getSetValues(String key) {
        Set<String> members = call(j -> j.smembers(key(key)), p -> p.smembers(key(key)));
        return members == null ? null : members.toArray(new String[0]);
    }

    @Override
    public int getSetLength(String key) {
        return toInt(call(j -> j.scard(key(key)), p -> p.scard(key(key))));
    }

    @Override
    public void put(String key, byte[] value) {
        call(j -> j.set(rawKey(key), value), p -> p.set(rawKey(key), value));
    }

    @Override
    public void put(String key, byte[] value, int timeoutSeconds) {
        // Zero or less stores with a plain SET, which also drops any expiry the key had.
        if (timeoutSeconds <= 0) {
            put(key, value);
            return;
        }
        call(j -> j.setex(rawKey(key), timeoutSeconds, value), p -> p.setex(rawKey(key), timeoutSeconds, value));
    }

    @Override
    public byte[] getByteValue(String key) {
        return call(j -> j.get(rawKey(key)), p -> p.get(rawKey(key)));
    }

    @Override
    public void hset(String key, byte[] field, byte[] value) {
        call(j -> j.hset(rawKey(key), field, value), p -> p.hset(rawKey(key), field, value));
    }

    @Override
    public void hset(String key, byte[] field, byte[] value, int timeoutSeconds) {
        // Seconds become milliseconds in long; zero or less adds no expiry.
        callThenExpire(key, timeoutSeconds * 1000L, j -> j.hset(rawKey(key), field, value), p -> p.hset(rawKey(key), field, value));
    }

    @Override
    public void hmset(String key, Map<byte[], byte[]> map) {
        hmset(key, map, 0);
    }

    @Override
    public void hmset(String key, Map<byte[], byte[]> map, int timeoutSeconds) {
        // HSET needs at least one field, so an empty map writes nothing and sets no expiry.
        if (map.isEmpty()) {
            return;
        }
        callThenExpire(key, timeoutSeconds * 1000L, j -> j.hset(rawKey(key), map), p -> p.hset(rawKey(key), map));
    }

    @Override
    public byte[] hget(String key, byte[] field) {
        return call(j -> j.hget(rawKey(key), field), p -> p.hget(rawKey(key), field));
    }

    @Override
    public Map<byte[], byte[]> hgetAll(String key) {
        return call(j -> j.hgetAll(rawKey(key)), p -> p.hgetAll(rawKey(key)));
    }

    @Override
    public List<byte[]> hmget(String key, byte[]... fields) {
        // HMGET needs at least one field, so an empty array returns an empty list without calling
        // Redis.
        if (fields.length == 0) {
            return new ArrayList<>();
        }
        return call(j -> j.hmget(rawKey(key), fields), p -> p.hmget(rawKey(key), fields));
    }

    @Override
    public Object eval(String key, String script, List<String> args) {
        // Only KEYS[1] gets the region prefix; any key the script builds from args is used as
        // written.
        List<String> keys = Arrays.asList(key(key));
        return call(j -> j.eval(script, keys, args), p -> p.eval(script, keys, args));
    }

    @Override
    public void put(String key, String value) {
        call(j -> j.set(key(key), value), p -> p.set(key(key), value));
    }

    @Override
    public void put(String key, String value, int timeout, TimeUnit timeUnit) {
        long millis = timeUnit.toMillis(timeout);
        // PSETEX keeps millisecond precision; zero or less stores with a plain SET and no expiry.
        if (millis <= 0) {
            put(key, value);
            return;
        }
        call(j -> j.psetex(key(key), millis, value), p -> p.psetex(key(key), millis, value));
    }

    @Override
    public long decr(String key, int timeout, TimeUnit timeUnit) {
        // Each timed inc or decr sends a new PEXPIRE, so the lifetime restarts on every call.
        return incrBy(key, -1, timeUnit.toMillis(timeout));
    }

    @Override
    public long inc(String key, int timeout, TimeUnit timeUnit) {
        return incrBy(key, 1, timeUnit.toMillis(timeout));
    }

    @Override
    public long inc(String key) {
        return incrBy(key, 1, 0);
    }

    @Override
    public long incrBy(String key, int delta) {
        return incrBy(key, delta, 0);
    }

    @Override
    public long decr(String key) {
        return incrBy(key, -1, 0);
    }

    private long incrBy(String key, long delta, long expireMillis) {
        // INCRBY treats a missing key as 0, so a first inc returns 1 and a first decr returns -1;
        // in pipelined mode the result is 0.
        return toLong(callThenExpire(key, expireMillis, j -> j.incrBy(key(key), delta), p -> p.incrBy(key(key), delta)));
    }

    @Override
    public void put(String key, Map<String, String> map) {
        put(key, map, 0, TimeUnit.SECONDS);
    }

    @Override
    public void put(String key, Map<String, String> map, int timeout, TimeUnit timeUnit) {
        // An empty map returns before any Redis call, so no expiry is set either.
        if (map.isEmpty()) {
            return;
        }
        long millis = timeUnit.toMillis(timeout);
        callThenExpire(key, millis, j -> j.hset(key(key), map), p -> p.hset(key(key), map));
    }

    @Override
    public void put(String key, String field, String value) {
        put(key, field, value, 0, TimeUnit.SECONDS);
    }

    @Override
    public void put(String key, String field, String value, int timeout, TimeUnit timeUnit) {
        long millis = timeUnit.toMillis(timeout);
        // The expiry covers the whole hash, not just this field.
        callThenExpire(key, millis, j -> j.hset(key(key), field, value), p -> p.hset(key(key), field, value));
    }

    @Override
    public String get(String key) {
        return call(j -> j.get(key(key)), p -> p.get(key(key)));
    }

    @Override
    public String get(String key, String field) {
        return call(j -> j.hget(key(key), field), p -> p.hget(key(key), field));
    }

    @Override
    public List<String> get(String key, String[] fields) {
        if (fields.length == 0) {
            return new ArrayList<>();
        }
        return call(j -> j.hmget(key(key), fields), p -> p.hmget(key(key), fields));
    }

    @Override
    public Map<String, String> getAll(String key) {
        return call(j -> j.hgetAll(key(key)), p -> p.hgetAll(key(key)));
    }

    @Override
    public void remove(String key) {
        call(j -> j.del(key(key)), p -> p.del(key(key)));
    }

    @Override
    public void remove(String[] keys) {
        if (keys.length == 0) {
            return;
        }
        // Each name gets the region prefix, and all are deleted in one DEL.
        String[] fullKeys = new String[keys.length];
        for (int i = 0; i < keys.length; i++) {
            fullKeys[i] = key(keys[i]);
        }
        call(j -> j.del(fullKeys), p -> p.del(fullKeys));
    }

    @Override
    public void remove(String key, String field) {
        call(j -> j.hdel(key(key), field), p -> p.hdel(key(key), field));
    }

    @Override
    public void remove(String key, String[] fields) {
        if (fields.length == 0) {
            return;
        }
        call(j -> j.hdel(key(key), fields), p -> p.hdel(key(key), fields));
    }

    @Override
    public void removeType(String type) {
        // The type name is treated as a single key in this region.
        remove(type);
    }

    @Override
    public boolean contains(String key) {
        return Boolean.TRUE.equals(call(j -> j.exists(key(key)), p -> p.exists(key(key))));
    }

    @Override
    public boolean contains(String key, String field) {
        return Boolean.TRUE.equals(call(j -> j.hexists(key(key), field), p -> p.hexists(key(key), field)));
    }

    @Override
    public List<String> getKeys(String key) {
        return getKeysWithPrefix(key, null);
    }

    @Override
    public List<String> getKeysWithPrefix(String key, String prefix) {
        // Only direct mode filters; the pipelined path queues a plain HKEYS, whose result is
        // unfiltered.
        return call(j -> RedisSessionableCache.withPrefix(j.hkeys(key(key)), prefix), p -> p.hkeys(key(key)));
    }

    /**
     * 用 SCAN 遍历本 region，返回去掉 region 前缀的键；不受管道模式影响
     */
    @Override
    public List<String> getKeysWithPrefix(String keyPrefix) {
        // Glob characters * ? [ ] and backslash in the region or prefix are escaped so they match
        // only themselves; for region "a*" and prefix "k" the pattern is "a\*:k*".
        String match = escapeGlob(key(keyPrefix == null ? "" : keyPrefix)) + "*";
        // COUNT 1000 is only a hint for how many keys each SCAN page examines.
        ScanParams params = new ScanParams().match(match).count(1000);
        return execute(j -> {
            List<String> keys = new ArrayList<>();
            String cursor = ScanParams.SCAN_POINTER_START;
            // Loops until the cursor returns to "0". SCAN may return a key more than once, so the
            // list can contain duplicates, and keys changed during the scan may be missing.
            do {
                ScanResult<String> page = j.scan(cursor, params);
                for (String fullKey : page.getResult()) {
                    // The region prefix is cut off by length, so the returned names match what
                    // callers pass to this cache.
                    keys.add(fullKey.substring(prefix.length()));
                }
                cursor = page.getCursor();
            } while (!ScanParams.SCAN_POINTER_START.equals(cursor));
            return keys;
        });
    }

    private static String escapeGlob(String text) {
        return text.replaceAll("([*?\\[\\]\\\\])", "\\\\$1");
    }

    /**
     * 超时不大于 0 时键立即删除
     */
    @Override
    public void expireAfter(String key, int timeout, TimeUnit timeUnit) {
        long millis = timeUnit.toMillis(timeout);
        // The timeout is converted to milliseconds for PEXPIRE.
        call(j -> j.pexpire(key(key), millis), p -> p.pexpire(key(key), millis));
    }

    @Override
    public void expireAfterImmediateEffect(String key, int timeout, TimeUnit timeUnit) {
        // No separate behaviour here; the expiry takes effect just as in expireAfter.
        expireAfter(key, timeout, timeUnit);
    }

    @Override
    public void singleMode() {
        // Sends any queued commands, drops their results and returns the connection; call
        // syncAndReturn first if the results are needed.
        endPipeline();
    }
}
