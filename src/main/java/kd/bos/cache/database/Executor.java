/*
 * Contract for a string store that is grouped under a data key. It covers reads, writes, removal,
 * expiry and purging of expired rows. getExecutor hands out the SQL implementation, and getKey
 * prefixes session identifiers.
 */
package kd.bos.cache.database;

import java.util.List;
import java.util.Map;

interface Executor {
    /**
     * Prefix prepended by getKey to every session identifier.
     */
    String sessionKeyPrefix = "Session-";

    /**
     * Example: "abc" becomes "Session-abc".
     */
    static String getKey(String sessionId) {
        return sessionKeyPrefix + sessionId;
    }

    void createTableOrIndex(String table);

    String query(String dataKey, String key);

    List<String> getKeysWithPrefix(String dataKey, String indexKey);

    List<String> query(String dataKey, String[] keys);

    Map<String, String> queryAll(String dataKey);

    void put(String dataKey, String key, String val);

    void putAll(String dataKey, Map<String, String> keyVals);

    void remove(String tableKey, String... keys);

    void expireAfter(String tableKey, int timeSeconds);

    void deleteExpired();

    void insert(String tableKey, String key, String val);

    void delete(String... keys);

    boolean exists(String key);

    /**
     * Always returns the shared SqlExecutor instance.
     */
    static Executor getExecutor() {
        return SqlExecutor.instance;
    }
}
