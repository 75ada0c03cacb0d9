/*
 * Database-backed Executor used as the backup store. Each cached value is one row (fkey, ffield,
 * fvalue, ftime, fexpire) in a table that TableName picks from the id, all on the log route. Most
 * methods derive fkey with Executor.getKey(sessionId) but choose the table from the raw sessionId.
 * Writes that replace a value delete the old row and insert the new one inside a TX.requiresNew
 * handle. fexpire -1 marks a row with no expiry; expireAfter sets a number of seconds, and
 * deleteExpired sweeps every table. Most failures are wrapped in DbSessionableCacheException, the
 * type CacheWrapper logs.
 */
package kd.bos.cache.database;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;

public class DBExecutor implements Executor {

    /**
     * Single shared instance; the private constructor stops others from being made.
     */
    public static final DBExecutor instance = new DBExecutor();

    private DBExecutor() {
    }

    @Override
    public void createTableOrIndex(String sql) {
        try {
            DB.execute(DBRoute.log, sql);
        } catch (Exception e) {
            throw new DbSessionableCacheException(e, "create table error");
        }
    }

    @Override
    public String query(String sessionId, String field) {
        // The table is chosen from the raw sessionId, while rows are matched on
        // Executor.getKey(sessionId); both forms are needed for the lookup to hit.
        String tableName = TableName.getTableName(sessionId);
        String sql = "select fvalue from " + tableName + " where fkey = ? and ffield = ?";
        try {
            // Reads only the first row and returns null when none exists, so a missing session and
            // a missing field look the same.
            return DB.query(DBRoute.log, sql, new Object[]{Executor.getKey(sessionId), field}, resultSet -> {
                if (resultSet.next()) {
                    return resultSet.getString("fvalue");
                }
                return null;
            });
        } catch (Exception e) {
            throw new DbSessionableCacheException(e, "query session error,sessionId: %s, field: %s", sessionId,
                    field);
        }
    }

    @Override
    public List<String> getKeysWithPrefix(String sessionId, String prefix) {
        String tableName = TableName.getTableName(sessionId);
        String sql = "select ffield from " + tableName + " where fkey = ?";
        Object[] params = new Object[]{Executor.getKey(sessionId)};
        // With a null prefix, every field name under the key is returned. Otherwise LIKE matches
        // prefix + "%", e.g. "user" matches "user.name". Any "%" or "_" inside the prefix also
        // acts as a wildcard.
        if (prefix != null) {
            sql += " and ffield like ?";
            params = new Object[]{Executor.getKey(sessionId), prefix + "%"};
        }
        try {
            return DB.query(DBRoute.log, sql, params, rs -> {
                List<String> results = new ArrayList<>(16);
                while (rs.next()) {
                    results.add(rs.getString("ffield"));
                }
                return results;
            });
        } catch (Exception e) {
            throw new DbSessionableCacheException(e, "get keys error,tableName: %s,sessionId: %s, prefix: %s",
                    tableName, sessionId, prefix);
        }
    }

    @Override
    public List<String> query(String sessionId, String[] fields) {
        List<String> results = new ArrayList<>();
        String tableName = TableName.getTableName(sessionId);
        String sql = "select ffield,fvalue from " + tableName + " where fkey = ?";
        try {
            return DB.query(DBRoute.log, sql, new Object[]{Executor.getKey(sessionId)}, rs -> {
                // The results list is created outside the lambda and filled inside it.
                Map<String, String> map = new HashMap<>(fields.length);
                while (rs.next()) {
                    map.put(rs.getString("ffield"), rs.getString("fvalue"));
                }
                for (String field : fields) {
                    results.add(map.get(field));
                }
                return results;
            });
        } catch (Exception e) {
            throw new DbSessionableCacheException(e, "query error, tableName: %s, sessionId: %s", tableName, sessionId);
        }
    }

    @Override
    public Map<String, String> queryAll(String sessionId) {
        String tableName = TableName.getTableName(sessionId);
        String sql = "select ffield,fvalue from " + tableName + " where fkey = ?";
        try {
            return DB.query(DBRoute.log, sql, new Object[]{Executor.getKey(sessionId)}, resultSet -> {
                // Returns an empty map, not null, when the session has no rows.
                Map<String, String> result = new HashMap<>(8);
                while (resultSet.next()) {
                    String field = resultSet.getString("ffield");
                    result.put(field, resultSet.getString("fvalue"));
                }
                return result;
            });
        } catch (Exception e) {
            throw new DbSessionableCacheException(e, "query error, tableName: %s, sessionId: %s", tableName, sessionId);
        }
    }

    @Override
    public void put(String sessionId, String field, String value) {
        String tableName = TableName.getTableName(sessionId);
        String delete = "delete from " + tableName + " where fkey = ? and ffield = ?";
        // The value is stored with fexpire -1, so deleteExpired never removes it; ftime is set by
        // the database's now().
        String insert = "insert into " + tableName + "(fkey,ffield,fvalue,ftime,fexpire) values(?,?,?,now(),-1)";
        String key = Executor.getKey(sessionId);
        // This method has no catch block, so a database error reaches the caller without being
        // wrapped in DbSessionableCacheException.
        try (TXHandle handle = TX.requiresNew("put")) {
            DB.execute(DBRoute.log, delete, new Object[]{key, field});
            DB.execute(DBRoute.log, insert, new Object[]{key, field, value});
        }
    }

    @Override
    public void putAll(String sessionId, Map<String, String> keyValues) {
        String tableName = TableName.getTableName(sessionId);
        String key = Executor.getKey(sessionId);
        Set<Map.Entry<String, String>> entrySet = keyValues.entrySet();
        Iterator<Map.Entry<String, String>> iterator = entrySet.iterator();
        List<String> questionMark = new ArrayList<>(16);
        String insert = "insert into " + tableName + "(fkey,ffield,fvalue,ftime,fexpire) values(?,?,?,now(),-1)";
        // Holds one slot per map key plus one for fkey, which goes last to match the placeholder
        // order of the delete.
        Object[] fields = new Object[keyValues.size() + 1];
        int i = 0;
        try {
            List<Object[]> params = new ArrayList<>(32);
            while (iterator.hasNext()) {
                Map.Entry<String, String> entry = iterator.next();
                String entryKey = entry.getKey();
                String entryValue = entry.getValue();
                fields[i] = entryKey;
                questionMark.add("?");
                // One parameter row per entry for the batch insert, in the column order fkey,
                // ffield, fvalue.
                params.add(new String[]{key, entryKey, entryValue});
                i++;
            }
            // For map {a:1, b:2}, fields becomes ["a","b",key] and the delete reads "... where
            // ffield in (?,?) and fkey = ?".
            fields[i] = key;
            StringBuilder delete = new StringBuilder("delete from " + tableName + " where ffield in (");
            delete.append(String.join(",", questionMark)).append(") and fkey = ?");

            // The delete of old fields and the batch insert of new ones share one requiresNew
            // handle.
            try (TXHandle handle = TX.requiresNew("putAll")) {
                DB.execute(DBRoute.log, delete.toString(), fields);
                DB.executeBatch(DBRoute.log, insert, params);
            }
        } catch (Exception e) {
            throw new DbSessionableCacheException(e, "put error, tableName: %s,sessionId: %s", tableName, sessionId);
        }
    }

    @Override
    public void remove(String sessionId, String... keys) {
        String tableName = TableName.getTableName(sessionId);
        String key = Executor.getKey(sessionId);
        // params[0] is fkey, and field names fill positions 1 to n, matching the order of the
        // placeholders.
        String[] params = new String[keys.length + 1];
        params[0] = key;
        StringBuilder sql = new StringBuilder("delete from ").append(tableName).append(" where fkey = ?");
        // With no keys given, every row of the session is deleted.
        if (keys.length > 0) {
            List<String> questionMark = new ArrayList<>(16);
            for (int i = 0; i < keys.length; i++) {
                params[i + 1] = keys[i];
                questionMark.add("?");
            }
            sql.append("and ffield in (").append(String.join(",", questionMark)).append(")");
        }
        try (TXHandle handle = TX.requiresNew("remove")) {
            DB.execute(DBRoute.log, sql.toString(), params);
        } catch (Exception e) {
            throw new DbSessionableCacheException(e, "remove error, tableName: %s,sessionId: %s", tableName, sessionId);
        }
    }

    @Override
    public void expireAfter(String sessionId, int second) {
        String tableName = TableName.getTableName(sessionId);
        String key = Executor.getKey(sessionId);
        // Applies the expiry to every field of the session and resets ftime, so the countdown
        // starts from this call.
        String sql = "update " + tableName + " set fexpire = ?,ftime = now() where fkey = ?";
        try (TXHandle handle = TX.requiresNew("expireAfter")) {
            DB.execute(DBRoute.log, sql, new Object[]{second, key});
        } catch (Exception e) {
            throw new DbSessionableCacheException(e, "expireAfter error, tableName: %s,sessionId: %s",
                    tableName, sessionId);
        }
    }

    @Override
    public void deleteExpired() {
        Collection<String> tableNames = TableName.getAllTableName();
        for (String tableName : tableNames) {
            // Rows with fexpire -1 are skipped. A failure on one table is ignored so that the
            // remaining tables are still swept.
            String sql = "delete from " + tableName + " where DATEDIFF(ftime,now()) > fexpire and fexpire != -1";
            try {
                DB.execute(DBRoute.log, sql);
            } catch (Exception e) {
                //ignore exception
            }
        }
    }

    @Override
    public void insert(String key, String field, String value) {
        // Unlike the session methods, the key picks the table and is stored as fkey as given,
        // without Executor.getKey; the row gets fexpire -1.
        String tableName = TableName.getTableName(key);
        String delete = "delete from " + tableName + " where fkey = ? and ffield = ?";
        String insert = "insert into " + tableName + "(fkey,ffield,fvalue,ftime,fexpire) values(?,?,?,now(),?)";

        try (TXHandle handle = TX.requiresNew("insert")) {
            DB.execute(DBRoute.log, delete, new Object[]{key, field});
            DB.execute(DBRoute.log, insert, new Object[]{key, field, value, -1});
        } catch (Exception e) {
            throw new DbSessionableCacheException(e, "expireAfter error, tableName: %s,sessionId: %s", tableName, key);
        }
    }

    @Override
    public void delete(String... sessionIds) {
        for (String sessionId : sessionIds) {
            // Each session id is removed from the row whose fkey is getSessionIdsKey(sessionId)
            // and whose ffield is the session id itself. Failures are ignored per id, so the rest
            // are still deleted.
            String key = DbSessionableCache.getSessionIdsKey(sessionId);
            StringBuilder sb = new StringBuilder("delete from ").append(TableName.getTableName(key))
                    .append(" where fkey = ? and ffield = ?");
            try {
                DB.execute(DBRoute.log, sb.toString(), new Object[]{key, sessionId});
            } catch (Exception e) {
                //ignore exception
            }
        }
    }

    @Override
    public boolean exists(String sessionId) {
        String tableName = TableName.getTableName(sessionId);
        String sql = "select fkey from " + tableName + " where fkey = ?";
        try {
            // Returns true as soon as one row exists for the key, whatever its fields hold.
            return DB.query(DBRoute.log, sql, new Object[]{Executor.getKey(sessionId)}, resultSet -> {
                if (resultSet.next()) {
                    String fkey = resultSet.getString("fkey");
                    return fkey != null;
                }
                return false;
            });
        } catch (Exception e) {
            throw new DbSessionableCacheException(e, "exists error, tableName: %s,sessionId: %s", tableName, sessionId);
        }
    }
}
