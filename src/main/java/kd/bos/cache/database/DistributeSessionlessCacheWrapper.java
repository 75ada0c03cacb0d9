package kd.bos.cache.database;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;

/**
 * Every cache call is handed to a CacheWrapper helper as two lambdas. The first targets the
 * region-bound distributed cache and the second the shared SessionLessExecutor. The helper decides
 * which one runs, so each method here must pass identical arguments to both.
 */
public class DistributeSessionlessCacheWrapper extends CacheWrapper implements DistributeSessionlessCache {

    private final DistributeSessionlessCache defaultCache;
    /**
     * This field is static, so wrappers of every region share one backup executor; the backup side
     * never receives the region name.
     */
    private final static SessionLessExecutor backupCache = SessionLessExecutor.instance;

    /**
     * With no region given, the wrapper binds to the "redis_db" region.
     */
    public DistributeSessionlessCacheWrapper() {
        defaultCache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("redis_db");
    }

    public DistributeSessionlessCacheWrapper(String region) {
        defaultCache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(region);
    }

    /**
     * Count-returning list and set writes and the counters go through callBackWrite, void writes
     * through doInvoker, and reads through callBack. Put any new method in the same group as its
     * siblings so it gets the same handling.
     */
    @Override
    public int addList(String s, String[] strings) {
        return callBackWrite(() -> defaultCache.addList(s, strings), () -> backupCache.addList(s, strings));
    }

    @Override
    public int addList(String s, String[] strings, int i, TimeUnit timeUnit) {
        return callBackWrite(() -> defaultCache.addList(s, strings, i, timeUnit), () -> backupCache.addList(s, strings, i, timeUnit));
    }

    /**
     * This is two separate wrapped calls, remove then addList, so a concurrent reader can see the
     * key absent or empty in between.
     */
    public int resetList(String s, String[] strings, int i, TimeUnit timeUnit) {
        remove(s);
        return addList(s, strings, i, timeUnit);
    }

    @Override
    public int insertList(String s, int i, String[] strings) {
        return callBackWrite(() -> defaultCache.insertList(s, i, strings), () -> backupCache.insertList(s, i, strings));
    }

    @Override
    public void setListObject(String s, int i, String s1) {
        doInvoker(() -> defaultCache.setListObject(s, i, s1), () -> backupCache.setListObject(s, i, s1));
    }

    @Override
    public String[] getList(String s) {
        return callBack(() -> defaultCache.getList(s), () -> backupCache.getList(s));
    }

    @Override
    public String[] getList(String s, int i, int i1) {
        return callBack(() -> defaultCache.getList(s, i, i1), () -> backupCache.getList(s, i, i1));
    }

    @Override
    public String getListObject(String s, int i) {
        return callBack(() -> defaultCache.getListObject(s, i), () -> backupCache.getListObject(s, i));
    }

    @Override
    public void removeListObject(String s, int i) {
        doInvoker(() -> defaultCache.removeListObject(s, i), () -> backupCache.removeListObject(s, i));
    }

    @Override
    public void removeListObjects(String s, int i, int i1) {
        doInvoker(() -> defaultCache.removeListObjects(s, i, i1), () -> backupCache.removeListObjects(s, i, i1));
    }

    @Override
    public int getListLength(String s) {
        return callBack(() -> defaultCache.getListLength(s), () -> backupCache.getListLength(s));
    }

    @Override
    public int addToSet(String s, String[] strings) {
        return callBackWrite(() -> defaultCache.addToSet(s, strings), () -> backupCache.addToSet(s, strings));
    }

    @Override
    public int addToSet(String s, String[] strings, int i, TimeUnit timeUnit) {
        return callBackWrite(() -> defaultCache.addToSet(s, strings, i, timeUnit), () -> backupCache.addToSet(s, strings, i, timeUnit));
    }

    @Override
    public void removeSetValues(String s, String[] strings) {
        doInvoker(() -> defaultCache.removeSetValues(s, strings), () -> backupCache.removeSetValues(s, strings));
    }

    @Override
    public String[] getSetValues(String s) {
        return callBack(() -> defaultCache.getSetValues(s), () -> backupCache.getSetValues(s));
    }

    @Override
    public int getSetLength(String s) {
        return callBack(() -> defaultCache.getSetLength(s), () -> backupCache.getSetLength(s));
    }

    @Override
    public void put(String s, byte[] bytes) {
        doInvoker(() -> defaultCache.put(s, bytes), () -> backupCache.put(s, bytes));
    }

    @Override
    public void put(String s, byte[] bytes, int i) {
        doInvoker(() -> defaultCache.put(s, bytes, i), () -> backupCache.put(s, bytes, i));
    }

    @Override
    public byte[] getByteValue(String s) {
        return callBack(() -> defaultCache.getByteValue(s), () -> backupCache.getByteValue(s));
    }

    @Override
    public void hset(String key, byte[] dataKey, byte[] dataValue) {
        doInvoker(() -> defaultCache.hset(key, dataKey, dataValue), () -> backupCache.hset(key, dataKey, dataValue));
    }

    @Override
    public void hset(String key, byte[] dataKey, byte[] dataValue, int timeoutSecond) {
        doInvoker(() -> defaultCache.hset(key, dataKey, dataValue, timeoutSecond), () -> backupCache.hset(key, dataKey, dataValue, timeoutSecond));
    }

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
        return callBack(() -> defaultCache.hmget(key, fields), () -> backupCache.hmget(key, fields));
    }

    /**
     * The script and keys go unchanged to whichever side runs, so the script must be usable by
     * both.
     */
    @Override
    public Object eval(String key, String script, List<String> keys) {
        return callBack(() -> defaultCache.eval(key, script, keys), () -> backupCache.eval(key, script, keys));
    }

    @Override
    public void put(String cacheKey, String indexKey) {
        doInvoker(() -> defaultCache.put(cacheKey, indexKey), () -> backupCache.put(cacheKey, indexKey));
    }

    @Override
    public void put(String cacheKey, String indexKey, int timeout, TimeUnit timeLevel) {
        doInvoker(() -> defaultCache.put(cacheKey, indexKey, timeout, timeLevel), () -> backupCache.put(cacheKey, indexKey, timeout, timeLevel));
    }

    @Override
    public long decr(String cacheKey, int expireTime, TimeUnit timeUnit) {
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
    public long incrBy(String cacheKey, int expireTime) {
        return callBackWrite(() -> defaultCache.incrBy(cacheKey, expireTime), () -> backupCache.incrBy(cacheKey, expireTime));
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

    /**
     * The distributed result is cast to String inside the lambda, so a value of another type
     * raises ClassCastException there rather than at the caller.
     */
    @Override
    public String get(String cacheKey) {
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

    @Override
    public void expireAfter(String cacheKey, int expireTime, TimeUnit timeUnit) {
        doInvoker(() -> defaultCache.expireAfter(cacheKey, expireTime, timeUnit), () -> backupCache.expireAfter(cacheKey, expireTime, timeUnit));
    }

    @Override
    public void expireAfterImmediateEffect(String cacheKey, int expireTime, TimeUnit timeUnit) {
        doInvoker(() -> defaultCache.expireAfterImmediateEffect(cacheKey, expireTime, timeUnit), () -> backupCache.expireAfterImmediateEffect(cacheKey, expireTime, timeUnit));
    }

    @Override
    public void pipelinedMode() {
        doInvoker(() -> defaultCache.pipelinedMode(), () -> backupCache.pipelinedMode());
    }

    /**
     * Mode switches are wrapped like writes, so the same side that was switched into pipelined
     * mode is expected to be switched back.
     */
    @Override
    public void singleMode() {
        doInvoker(() -> defaultCache.singleMode(), () -> backupCache.singleMode());
    }

    /**
     * This returns the results queued since pipelinedMode, read through the read path.
     */
    @Override
    public List<Object> syncAndReturn() {
        return callBack(() -> defaultCache.syncAndReturn(), () -> backupCache.syncAndReturn());
    }

    /**
     * Availability reflects only the distributed cache; the backup executor is never consulted.
     */
    @Override
    public boolean isAvailable() {
        return defaultCache.isAvailable();
    }
}
