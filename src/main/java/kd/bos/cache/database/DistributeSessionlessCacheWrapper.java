/*
 * Implements the distributed session-less cache interface by sending every operation to a primary
 * cache from the common cache factory, with a database-backed executor as the alternative. Each
 * overriding method builds two lambdas with identical arguments, one for each store, and hands
 * both to a helper inherited from CacheWrapper. Reads use callBack, writes that return a count or
 * counter value use callBackWrite, and void operations use doInvoker. The backup executor is a
 * single static instance shared by every wrapper, whatever its region. isAvailable reports only on
 * the primary, and resetList is built from remove and addList.
 */
package kd.bos.cache.database;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;

public class DistributeSessionlessCacheWrapper extends CacheWrapper implements DistributeSessionlessCache {

    /**
     * Primary store, resolved once per wrapper in the constructor and fixed afterwards; every
     * delegating method calls it in the first lambda it passes to a helper.
     */
    private final DistributeSessionlessCache defaultCache;
    /**
     * Static, so all wrappers in the process, for any region, share one backup executor and
     * therefore one set of backup data.
     */
    private final static SessionLessExecutor backupCache = SessionLessExecutor.instance;

    /**
     * Uses the region "redis_db" when no region is given.
     */
    public DistributeSessionlessCacheWrapper() {
        defaultCache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("redis_db");
    }

    /**
     * The region is passed to the factory unchecked; the constructor does not validate it.
     */
    public DistributeSessionlessCacheWrapper(String region) {
        defaultCache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(region);
    }

    /**
     * Both lambdas carry exactly the same arguments. When a signature changes, both sides must be
     * updated together or the two stores will receive different data.
     */
    @Override
    public int addList(String key, String[] values) {
        return callBackWrite(() -> defaultCache.addList(key, values), () -> backupCache.addList(key, values));
    }

    @Override
    public int addList(String key, String[] values, int timeout, TimeUnit timeUnit) {
        return callBackWrite(() -> defaultCache.addList(key, values, timeout, timeUnit), () -> backupCache.addList(key, values, timeout, timeUnit));
    }

    /**
     * Replaces a list in two separate calls. Removing first means the following add builds a list
     * holding only the new values, instead of appending to whatever was there. The two steps are
     * not atomic, so a reader between them sees no list. Each step goes through its own helper.
     */
    public int resetList(String key, String[] values, int timeout, TimeUnit timeUnit) {
        remove(key);
        return addList(key, values, timeout, timeUnit);
    }

    @Override
    public int insertList(String key, int index, String[] values) {
        // A write that returns a count goes through callBackWrite, like addList and addToSet.
        return callBackWrite(() -> defaultCache.insertList(key, index, values), () -> backupCache.insertList(key, index, values));
    }

    @Override
    public void setListObject(String key, int index, String value) {
        // A void write goes through doInvoker, so the caller gets no count back.
        doInvoker(() -> defaultCache.setListObject(key, index, value), () -> backupCache.setListObject(key, index, value));
    }

    @Override
    public String[] getList(String key) {
        // Both getList overloads are reads and go through callBack. The start and end bounds are
        // passed to each store untouched.
        return callBack(() -> defaultCache.getList(key), () -> backupCache.getList(key));
    }

    @Override
    public String[] getList(String key, int start, int end) {
        return callBack(() -> defaultCache.getList(key, start, end), () -> backupCache.getList(key, start, end));
    }

    @Override
    public String getListObject(String key, int index) {
        return callBack(() -> defaultCache.getListObject(key, index), () -> backupCache.getListObject(key, index));
    }

    @Override
    public void removeListObject(String key, int index) {
        doInvoker(() -> defaultCache.removeListObject(key, index), () -> backupCache.removeListObject(key, index));
    }

    @Override
    public void removeListObjects(String key, int index, int count) {
        doInvoker(() -> defaultCache.removeListObjects(key, index, count), () -> backupCache.removeListObjects(key, index, count));
    }

    @Override
    public int getListLength(String key) {
        return callBack(() -> defaultCache.getListLength(key), () -> backupCache.getListLength(key));
    }

    /**
     * The set operations follow the same split as the list operations: adds use callBackWrite,
     * removal uses doInvoker and queries use callBack.
     */
    @Override
    public int addToSet(String key, String[] values) {
        return callBackWrite(() -> defaultCache.addToSet(key, values), () -> backupCache.addToSet(key, values));
    }

    @Override
    public int addToSet(String key, String[] values, int timeout, TimeUnit timeUnit) {
        return callBackWrite(() -> defaultCache.addToSet(key, values, timeout, timeUnit), () -> backupCache.addToSet(key, values, timeout, timeUnit));
    }

    @Override
    public void removeSetValues(String key, String[] values) {
        doInvoker(() -> defaultCache.removeSetValues(key, values), () -> backupCache.removeSetValues(key, values));
    }

    @Override
    public String[] getSetValues(String key) {
        return callBack(() -> defaultCache.getSetValues(key), () -> backupCache.getSetValues(key));
    }

    @Override
    public int getSetLength(String key) {
        return callBack(() -> defaultCache.getSetLength(key), () -> backupCache.getSetLength(key));
    }

    @Override
    public void put(String key, byte[] value) {
        // Byte values and string values use separate put overloads; the byte form takes a timeout
        // in seconds rather than a TimeUnit.
        doInvoker(() -> defaultCache.put(key, value), () -> backupCache.put(key, value));
    }

    @Override
    public void put(String key, byte[] value, int timeoutSeconds) {
        doInvoker(() -> defaultCache.put(key, value, timeoutSeconds), () -> backupCache.put(key, value, timeoutSeconds));
    }

    @Override
    public byte[] getByteValue(String key) {
        return callBack(() -> defaultCache.getByteValue(key), () -> backupCache.getByteValue(key));
    }

    @Override
    public void hset(String key, byte[] dataKey, byte[] dataValue) {
        doInvoker(() -> defaultCache.hset(key, dataKey, dataValue), () -> backupCache.hset(key, dataKey, dataValue));
    }

    @Override
    public void hset(String key, byte[] dataKey, byte[] dataValue, int timeoutSecond) {
        doInvoker(() -> defaultCache.hset(key, dataKey, dataValue, timeoutSecond), () -> backupCache.hset(key, dataKey, dataValue, timeoutSecond));
    }

    /**
     * The whole map is handed to each store as it is. Its byte[] keys compare by identity, so
     * callers cannot look entries up by array content in this map.
     */
    @Override
    public void hmset(String key, Map<byte[], byte[]> map) {
        doInvoker(() -> defaultCache.hmset(key, map), () -> backupCache.hmset(key, map));
    }

    @Override
    public void hmset(String key, Map<byte[], byte[]> map, int timeoutSecond) {
        doInvoker(() -> defaultCache.hmset(key, map, timeoutSecond), () -> backupCache.hmset(key, map, timeoutSecond));
    }

    @Override
    public byte[] hget(String key, byte[] dataKey) {
        return callBack(() -> defaultCache.hget(key, dataKey), () -> backupCache.hget(key, dataKey));
    }

    @Override
    public Map<byte[], byte[]> hgetAll(String key) {
        return callBack(() -> defaultCache.hgetAll(key), () -> backupCache.hgetAll(key));
    }

    @Override
    public List<byte[]> hmget(String key, byte[]... fields) {
        // The varargs fields reach both stores as the same array.
        return callBack(() -> defaultCache.hmget(key, fields), () -> backupCache.hmget(key, fields));
    }

    @Override
    public Object eval(String key, String script, List<String> keys) {
        // The script text and key list go unchanged to both stores. The returned Object is
        // whatever the helper yields.
        return callBack(() -> defaultCache.eval(key, script, keys), () -> backupCache.eval(key, script, keys));
    }

    @Override
    public void put(String cacheKey, String value) {
        doInvoker(() -> defaultCache.put(cacheKey, value), () -> backupCache.put(cacheKey, value));
    }

    @Override
    public void put(String cacheKey, String value, int timeout, TimeUnit timeLevel) {
        doInvoker(() -> defaultCache.put(cacheKey, value, timeout, timeLevel), () -> backupCache.put(cacheKey, value, timeout, timeLevel));
    }

    @Override
    public long decr(String cacheKey, int expireTime, TimeUnit timeUnit) {
        // Counter operations return a long through callBackWrite. The two stores keep their
        // counters in separate objects, so both lambdas run the same change against different
        // state.
        return callBackWrite(() -> defaultCache.decr(cacheKey, expireTime, timeUnit), () -> backupCache.decr(cacheKey, expireTime, timeUnit));
    }

    @Override
    public long inc(String cacheKey, int expireTime, TimeUnit timeUnit) {
        return callBackWrite(() -> defaultCache.inc(cacheKey, expireTime, timeUnit), () -> backupCache.inc(cacheKey, expireTime, timeUnit));
    }

    @Override
    public long inc(String cacheKey) {
        return callBackWrite(() -> defaultCache.inc(cacheKey), () -> backupCache.inc(cacheKey));
    }

    @Override
    public long incrBy(String cacheKey, int delta) {
        return callBackWrite(() -> defaultCache.incrBy(cacheKey, delta), () -> backupCache.incrBy(cacheKey, delta));
    }

    @Override
    public long decr(String cacheKey) {
        return callBackWrite(() -> defaultCache.decr(cacheKey), () -> backupCache.decr(cacheKey));
    }

    @Override
    public void put(String cacheKey, Map<String, String> indexValueMap) {
        doInvoker(() -> defaultCache.put(cacheKey, indexValueMap), () -> backupCache.put(cacheKey, indexValueMap));
    }

    @Override
    public void put(String cacheKey, Map<String, String> indexValueMap, int timeout, TimeUnit timeLevel) {
        doInvoker(() -> defaultCache.put(cacheKey, indexValueMap, timeout, timeLevel), () -> backupCache.put(cacheKey, indexValueMap, timeout, timeLevel));
    }

    @Override
    public void put(String cacheKey, String indexKey, String indexValue) {
        doInvoker(() -> defaultCache.put(cacheKey, indexKey, indexValue), () -> backupCache.put(cacheKey, indexKey, indexValue));
    }

    @Override
    public void put(String cacheKey, String indexKey, String indexValue, int timeout, TimeUnit timeLevel) {
        doInvoker(() -> defaultCache.put(cacheKey, indexKey, indexValue, timeout, timeLevel), () -> backupCache.put(cacheKey, indexKey, indexValue, timeout, timeLevel));
    }

    @Override
    public String get(String cacheKey) {
        // The primary lambda casts to String. A stored value that is not a String raises
        // ClassCastException inside that lambda, while the backup lambda is used without a cast.
        return callBack(() -> (String) defaultCache.get(cacheKey), () -> backupCache.get(cacheKey));
    }

    @Override
    public String get(String cacheKey, String indexKey) {
        return callBack(() -> (String) defaultCache.get(cacheKey, indexKey), () -> backupCache.get(cacheKey, indexKey));
    }

    @Override
    public List<String> get(String cacheKey, String[] indexKeys) {
        return callBack(() -> defaultCache.get(cacheKey, indexKeys), () -> backupCache.get(cacheKey, indexKeys));
    }

    @Override
    public Map<String, String> getAll(String cacheKey) {
        return callBack(() -> defaultCache.getAll(cacheKey), () -> backupCache.getAll(cacheKey));
    }

    @Override
    public void remove(String cacheKey) {
        // Also the first step of resetList.
        doInvoker(() -> defaultCache.remove(cacheKey), () -> backupCache.remove(cacheKey));
    }

    @Override
    public void remove(String[] cacheKeys) {
        doInvoker(() -> defaultCache.remove(cacheKeys), () -> backupCache.remove(cacheKeys));
    }

    @Override
    public void remove(String cacheKey, String indexKey) {
        doInvoker(() -> defaultCache.remove(cacheKey, indexKey), () -> backupCache.remove(cacheKey, indexKey));
    }

    @Override
    public void remove(String cacheKey, String[] indexKeys) {
        doInvoker(() -> defaultCache.remove(cacheKey, indexKeys), () -> backupCache.remove(cacheKey, indexKeys));
    }

    @Override
    public void removeType(String cacheKey) {
        doInvoker(() -> defaultCache.removeType(cacheKey), () -> backupCache.removeType(cacheKey));
    }

    @Override
    public boolean contains(String cacheKey) {
        return callBack(() -> defaultCache.contains(cacheKey), () -> backupCache.contains(cacheKey));
    }

    @Override
    public boolean contains(String cacheKey, String indexKey) {
        return callBack(() -> defaultCache.contains(cacheKey, indexKey), () -> backupCache.contains(cacheKey, indexKey));
    }

    @Override
    public List<String> getKeys(String cacheKey) {
        return callBack(() -> defaultCache.getKeys(cacheKey), () -> backupCache.getKeys(cacheKey));
    }

    @Override
    public List<String> getKeysWithPrefix(String cacheKey, String indexKey) {
        return callBack(() -> defaultCache.getKeysWithPrefix(cacheKey, indexKey), () -> backupCache.getKeysWithPrefix(cacheKey, indexKey));
    }

    @Override
    public List<String> getKeysWithPrefix(String redisKey) {
        return callBack(() -> defaultCache.getKeysWithPrefix(redisKey), () -> backupCache.getKeysWithPrefix(redisKey));
    }

    /**
     * Expiry settings are passed through doInvoker, so callers get no confirmation of which store
     * applied them.
     */
    @Override
    public void expireAfter(String cacheKey, int expireTime, TimeUnit timeUnit) {
        doInvoker(() -> defaultCache.expireAfter(cacheKey, expireTime, timeUnit), () -> backupCache.expireAfter(cacheKey, expireTime, timeUnit));
    }

    @Override
    public void expireAfterImmediateEffect(String cacheKey, int expireTime, TimeUnit timeUnit) {
        doInvoker(() -> defaultCache.expireAfterImmediateEffect(cacheKey, expireTime, timeUnit), () -> backupCache.expireAfterImmediateEffect(cacheKey, expireTime, timeUnit));
    }

    /**
     * Mode switches go through doInvoker like any other void call. Queued commands are gathered
     * later by syncAndReturn, which goes through callBack.
     */
    @Override
    public void pipelinedMode() {
        doInvoker(() -> defaultCache.pipelinedMode(), () -> backupCache.pipelinedMode());
    }

    @Override
    public void singleMode() {
        doInvoker(() -> defaultCache.singleMode(), () -> backupCache.singleMode());
    }

    @Override
    public List<Object> syncAndReturn() {
        return callBack(() -> defaultCache.syncAndReturn(), () -> backupCache.syncAndReturn());
    }

    /**
     * Asks only the primary. The backup executor is not consulted and no helper wraps this call.
     */
    @Override
    public boolean isAvailable() {
        return defaultCache.isAvailable();
    }
}
