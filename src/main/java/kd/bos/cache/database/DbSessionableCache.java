/*
 * Stores session data in a database by passing each operation, keyed by session id, to the
 * package's Executor singleton. Session ids themselves are registered under one of a fixed set of
 * bucket keys chosen by consistent hashing, so the set of all ids is split across several keys.
 * One shared instance is created at class load and returned by getInstance.
 */
package kd.bos.cache.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.cache.DistributeSessionableCache;
import kd.bos.cache.SessionableCacheExt;
import kd.bos.cache.redis.ConsistentHashingBucket;
import kd.bos.instance.Instance;
import kd.bos.util.StringUtils;

public class DbSessionableCache implements DistributeSessionableCache, SessionableCacheExt {
    private static final ConsistentHashingBucket hashBucket;
    /**
     * Includes the cluster name, so the buckets of different clusters get different keys.
     */
    private static final String SESSION_MANAGER_MAP_KEY = "allsessionidswithtenant" + Instance.getClusterName();
    private static final DbSessionableCache dbSessionableCache = new DbSessionableCache();

    static {
        // Runs after the field initializers above, so SESSION_MANAGER_MAP_KEY is already set. With
        // the default of 16, the bucket keys are that prefix followed by 0 through 15. A
        // non-integer property fails class initialization.
        int sessionSplits = Integer.parseInt(System.getProperty("db.sessionable.sessionids.split", "16"));
        List<String> ls = new ArrayList<>(sessionSplits);
        for (int i = 0; i < sessionSplits; i++) {
            ls.add(SESSION_MANAGER_MAP_KEY + i);
        }
        hashBucket = new ConsistentHashingBucket(ls);
    }

    static DbSessionableCache getInstance() {
        return dbSessionableCache;
    }

    @Override
    public void put(String sessionId, String key, String value) {
        Executor.getExecutor().put(sessionId, key, value);
    }

    public void put(String sessionId, Map<String, String> map) {
        Executor.getExecutor().putAll(sessionId, map);
    }

    @Override
    public String get(String sessionId, String key) {
        return Executor.getExecutor().query(sessionId, key);
    }

    @Override
    public List<String> get(String sessionId, String[] keys) {
        return Executor.getExecutor().query(sessionId, keys);
    }

    public Map<String, String> getAll(String sessionId) {
        return Executor.getExecutor().queryAll(sessionId);
    }

    @Override
    public void remove(String sessionId, String key) {
        Executor.getExecutor().remove(sessionId, key);
    }

    @Override
    public void remove(String sessionId, String[] keys) {
        Executor.getExecutor().remove(sessionId, keys);
    }

    public void remove(String sessionId) {
        Executor.getExecutor().remove(sessionId);
    }

    @Override
    public boolean contains(String sessionId, String key) {
        // Reads the value itself, so a key stored with an empty string is reported as absent.
        String result = Executor.getExecutor().query(sessionId, key);
        return StringUtils.isNotEmpty(result);
    }

    public List<String> getKeys(String sessionId) {
        // A null prefix asks the executor for every key of the session.
        return Executor.getExecutor().getKeysWithPrefix(sessionId, null);
    }

    public List<String> getKeysWithPrefix(String sessionId, String prefix) {
        return Executor.getExecutor().getKeysWithPrefix(sessionId, prefix);
    }

    @Override
    public void expireAfter(String sessionId, int second) {
        Executor.getExecutor().expireAfter(sessionId, second);
    }

    public int getSessionCount() {
        // Always reports zero; this store does not count sessions.
        return 0;
    }

    public void addSessionId(String sessionId, String accountid) {
        // The same id always hashes to the same bucket, which getSessionIdsKey exposes.
        String key = hashBucket.getBucket(sessionId);
        Executor.getExecutor().insert(key, sessionId, accountid);
    }

    /**
     * The executor deletes each id's row from the id's bucket. An empty call passes an empty array.
     */
    public void removeSessionId(String... sessionIds) {
        Executor.getExecutor().delete(sessionIds);
    }

    /**
     * The bucket that addSessionId writes the id under.
     */
    static String getSessionIdsKey(String sessionId) {
        return hashBucket.getBucket(sessionId);
    }


    public boolean existsSession(String sessionId) {
        return Executor.getExecutor().exists(sessionId);
    }

    public static String getRuntimeKey(String sessionId) {
        // The argument is ignored; every session maps to the same constant key.
        return "distributeSessionlableCache";
    }

}
