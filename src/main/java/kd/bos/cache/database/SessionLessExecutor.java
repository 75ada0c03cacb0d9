/*
 * Implements the distributed sessionless cache interface on relational tables instead of a
 * key-value server. Strings, hashes, lists and sets each live in a table resolved through
 * TableName, with rows keyed by fkey and carrying ftime and fexpire columns. Every operation
 * borrows a connection from the shared DbConnectionFactory, binds parameters through
 * DbConnectionFactory.parameter, and commits explicitly. Byte keys, fields and values are stored
 * as hex text via HexUtils, and the String overloads hex-decode their arguments first, so both
 * forms end up in the same columns. Most list mutations and the counter serialize per key through
 * DbLock, a row in the string table used as a mutex. Timeouts pass through toExpireTime into
 * seconds, and deleteExpired purges rows by comparing ftime with fexpire.
 */
package kd.bos.cache.database;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.HexUtils;
import kd.bos.util.StringUtils;

/**
 * redis接口的实现
 */
public class SessionLessExecutor implements DistributeSessionlessCache {

    private static final Log log = LogFactory.getLog(SessionLessExecutor.class);

    /**
     * Shared connection source for every query here and for DbLock; each method takes its own
     * connection and closes it before returning, so no connection outlives a call.
     */
    private static final DbConnectionFactory connPool = DbConnectionFactory.getInstance();

    /**
     * Shared instance; the class keeps no mutable state in fields, so one object can serve all
     * callers.
     */
    public static final SessionLessExecutor instance = new SessionLessExecutor();

    /**
     * System property consulted on every call of getDefaultTimeout, so changing it at runtime
     * affects later writes without a restart.
     */
    private static final String DEFAULT_TIMEOUT_KEY = "redis.defaulttimeout";

    /**
     * Fallback lifetime in seconds, used when the property is absent or cannot be parsed.
     */
    private final int DEFAULT_TIMEOUT = 3600;

    /**
     * Resolves the default expiry in seconds: the trimmed property value if it parses as an int,
     * otherwise 3600. For example " 7200 " gives 7200, while "1h" logs an error and gives 3600. A
     * negative property value is returned unchanged.
     */
    private int getDefaultTimeout() {

        String defaultTimeout = System.getProperty(DEFAULT_TIMEOUT_KEY);
        if (defaultTimeout != null) {
            try {
                return Integer.parseInt(defaultTimeout.trim());
            } catch (Exception e) {
                log.error(DEFAULT_TIMEOUT_KEY + " is not legal integer: " + defaultTimeout);
                return DEFAULT_TIMEOUT;
            }
        } else {
            return DEFAULT_TIMEOUT;
        }

    }

    /**
     * Converts the timeout to whole seconds and substitutes the default for negatives: 2 MINUTES
     * gives 120, 1500 MILLISECONDS truncates to 1, and -1 SECONDS gives getDefaultTimeout(). The
     * long from toSeconds is cast to int, so second counts beyond Integer.MAX_VALUE wrap.
     */
    private int toExpireTime(int timeout, TimeUnit timeUnit) {
        int expire = (int) timeUnit.toSeconds(timeout);
        if (expire < 0) {
            expire = getDefaultTimeout();
        }
        return expire;
    }

    @Override
    public int addList(String key, String[] list) {
        return addList(key, list, getDefaultTimeout());
    }

    @Override
    public int addList(String key, String[] list, int timeout, TimeUnit timeUnit) {

        // Expiry in seconds written into fexpire for every appended row.
        int expire = toExpireTime(timeout, timeUnit);

        String tableName = TableName.getName("list");
        // Reads the highest index already stored for the key; the new items go right after it.
        String sql = "select max(findex) findex from " + tableName + " where fkey = ?";
        String insert = "insert into " + tableName + "(fkey,findex,fvalue,ftime,fexpire) values(?,?,?,now(),?)";

        int lastIndex;

        // The connection is taken before the lock, and the max() read, the batch insert and the
        // commit all run on it, so the append becomes visible in one commit.
        try (Connection connection = connPool.getConnection();
             PreparedStatement query = connection.prepareStatement(sql);
             PreparedStatement save = connection.prepareStatement(insert);) {

            DbConnectionFactory.parameter.set(query, key, 1, Types.VARCHAR);
            // Stays 0 when the key has no rows yet.
            int index = 0;

            try (DbLock lock = DbLock.create(key);) {
                // lock() returns true or throws, so this branch always runs. An empty array still
                // commits an empty batch.
                if (lock.lock()) {
                    // The max() query runs under the lock, so a concurrent append to the same key
                    // reads the max after this one commits.
                    try (ResultSet resultSet = query.executeQuery();) {
                        while (resultSet.next()) {
                            int i = resultSet.getInt("findex");
                            // max() over no rows yields SQL NULL, so an empty key starts writing at index 0.
                            if (!resultSet.wasNull()) {
                                index = i + 1;
                            }
                        }
                    }
                    // Each value takes the next index: with rows 0..2 stored, max is 2, so two new
                    // values land at 3 and 4.
                    for (String value : list) {
                        DbConnectionFactory.parameter.set(save, key, 1, Types.VARCHAR);
                        DbConnectionFactory.parameter.set(save, index, 2, Types.INTEGER);
                        DbConnectionFactory.parameter.set(save, value, 3, Types.VARCHAR);
                        DbConnectionFactory.parameter.set(save, expire, 4, Types.INTEGER);
                        save.addBatch();
                        index++;
                    }
                    save.executeBatch();
                    connection.commit();
                }
            }

            // The index after the last written row, e.g. 5 in the example above, or 3 when three
            // values go to an empty key.
            lastIndex = index;

        } catch (Exception e) {
            throw new DbSessionableCacheException(e, "addList error");
        }
        return lastIndex;
    }

    /**
     * Clears the key from every sessionless table through remove, not only from the list table,
     * then appends the new items; the two steps commit in separate transactions.
     */
    public int resetList(String key, String[] list, int timeout, TimeUnit timeUnit) {
        remove(key);
        return addList(key, list, timeout, timeUnit);
    }

    /**
     * Inserts items before an existing position: the row at index must exist, rows from index on
     * move up by list.length, and the new values fill the gap. Example: rows 0..3, insertList(k,
     * 1, [a, b]) moves 1..3 to 3..5 and writes a at 1 and b at 2, returning 2. Expiry is always
     * the default, and appending at the end goes through addList because index equal to the length
     * has no row.
     */
    @Override
    public int insertList(String sessionId, int index, String[] list) {
        String tableName = TableName.getName("list");
        // Existence probe for the target position; only whether a non-null value comes back
        // matters.
        String sql = "select fvalue, findex from " + tableName + " where fkey = ? and findex = ?";
        String insert = "insert into " + tableName + "(fkey,findex,fvalue,ftime,fexpire) values(?,?,?,now(),?)";
        String update = "update " + tableName + " set findex = (findex + ?) where fkey = ? and findex >=  ?";
        int expire = getDefaultTimeout();

        try (Connection connection = connPool.getConnection();
             PreparedStatement query = connection.prepareStatement(sql);
             PreparedStatement save = connection.prepareStatement(insert);
             PreparedStatement motify = connection.prepareStatement(update);) {

            // The existence check runs before the lock is taken.
            DbConnectionFactory.parameter.set(query, sessionId, 1, Types.VARCHAR);
            DbConnectionFactory.parameter.set(query, index, 2, Types.INTEGER);
            String tempValue = null;

            try (ResultSet resultSet = query.executeQuery();) {
                while (resultSet.next()) {
                    tempValue = resultSet.getString("fvalue");
                }
            }

            if (tempValue == null) {
                // Thrown inside the try, so callers receive it wrapped in
                // DbSessionableCacheException by the catch below.
                throw new IndexOutOfBoundsException("index:" + index);
            }

            try (DbLock lock = DbLock.create(sessionId);) {
                if (lock.lock()) {
                    // Rows from index on move up by the number of new items.
                    DbConnectionFactory.parameter.set(motify, list.length, 1, Types.INTEGER);
                    DbConnectionFactory.parameter.set(motify, sessionId, 2, Types.VARCHAR);
                    DbConnectionFactory.parameter.set(motify, index, 3, Types.INTEGER);
                    motify.execute();

                    // index advances in place, so consecutive values fill index, index + 1 and
                    // onward, the slots just vacated by the shift.
                    for (String value : list) {
                        DbConnectionFactory.parameter.set(save, sessionId, 1, Types.VARCHAR);
                        DbConnectionFactory.parameter.set(save, index, 2, Types.INTEGER);
                        DbConnectionFactory.parameter.set(save, value, 3, Types.VARCHAR);
                        DbConnectionFactory.parameter.set(save, expire, 4, Types.INTEGER);
                        save.addBatch();
                        index++;
                    }
                    save.executeBatch();
                    connection.commit();
                }
            }

        } catch (Exception e) {
            throw new DbSessionableCacheException(e, "addList error");
        }

        // Reports how many items were inserted, not the new list length.
        return list.length;
    }

    /**
     * Overwrites the value at an existing position under the key lock. A missing index raises
     * IndexOutOfBoundsException, which reaches the caller wrapped in DbSessionableCacheException.
     */
    @Override
    public void setListObject(String sessionId, int index, String value) {
        String tableName = TableName.getName("list");

        // The call commits whether or not a row matched.
        String update = "update " + tableName + " set fvalue = ? where fkey = ? and findex = ?";
        String sql = "select fvalue, findex from " + tableName + " where fkey = ? and findex = ?";

        try (Connection connection = connPool.getConnection();
             PreparedStatement query = connection.prepareStatement(sql);
             PreparedStatement motify = connection.prepareStatement(update);) {

            DbConnectionFactory.parameter.set(query, sessionId, 1, Types.VARCHAR);
            DbConnectionFactory.parameter.set(query, index, 2, Types.INTEGER);
            String tempValue = null;

            try (ResultSet resultSet = query.executeQuery();) {
                while (resultSet.next()) {
                    tempValue = resultSet.getString("fvalue");
                }
            }

            if (tempValue == null) {
                throw new IndexOutOfBoundsException("index:" + index);
            }

            try (DbLock lock = DbLock.create(sessionId);) {
                if (lock.lock()) {
                    DbConnectionFactory.parameter.set(motify, value, 1, Types.VARCHAR);
                    DbConnectionFactory.parameter.set(motify, sessionId, 2, Types.VARCHAR);
                    DbConnectionFactory.parameter.set(motify, index, 3, Types.INTEGER);
                    motify.execute();
                }
            }

            connection.commit();

        } catch (Exception e) {
            throw new DbSessionableCacheException(e, "addList error");
        }
    }

    /**
     * Reads the whole list by passing 0 and Integer.MAX_VALUE as the two BETWEEN bounds of the
     * overload below.
     */
    @Override
    public String[] getList(String sessionId) {
        return getList(sessionId, 0, Integer.MAX_VALUE);
    }

    /**
     * Returns values whose findex lies between index and length inclusive, ordered by findex; the
     * third argument is bound as the upper index, not as a count, so getList(k, 2, 4) yields the
     * items at 2, 3 and 4.
     */
    @Override
    public String[] getList(String sessionId, int index, int length) {

        List<String> result = new ArrayList<>(32);

        String tableName = TableName.getName("list");
        // ORDER BY findex makes the array follow list positions regardless of row storage order.
        String sql = "select fvalue from " + tableName + " where fkey = ? and findex between ? and ? order by findex";
        try (Connection conn = connPool.getConnection();
             PreparedStatement statement = conn.prepareStatement(sql);) {
            DbConnectionFactory.parameter.set(statement, sessionId, 1, Types.VARCHAR);
            DbConnectionFactory.parameter.set(statement, index, 2, Types.INTEGER);
            DbConnectionFactory.parameter.set(statement, length, 3, Types.INTEGER);

            try (ResultSet resultSet = statement.executeQuery();) {
                while (resultSet.next()) {
                    result.add(resultSet.getString("fvalue"));
                }
            }


        } catch (Exception e) {

        }
        // Returns the rows read, or an empty array when none matched.
        return result.toArray(new String[0]);
    }

    @Override
    public String getListObject(String sessionId, int index) {
        // Stays null when no row has this index.
        String result = null;
        String tableName = TableName.getName("list");
        String sql = "select fvalue from " + tableName + " where fkey = ? and findex = ?";
        try (Connection conn = connPool.getConnection();
             PreparedStatement statement = conn.prepareStatement(sql);) {
            DbConnectionFactory.parameter.set(statement, sessionId, 1, Types.VARCHAR);
            DbConnectionFactory.parameter.set(statement, index, 2, Types.INTEGER);

            try (ResultSet resultSet = statement.executeQuery();) {
                while (resultSet.next()) {
                    result = resultSet.getString("fvalue");
                }
            }


        } catch (Exception e) {
        }
        return result;
    }

    @Override
    public void removeListObject(String key, int index) {
        // A single removal is a range of one, so later positions shift down by 1.
        removeListObjects(key, index, 1);
    }

    /**
     * Deletes count consecutive positions and closes the gap. Example: rows 0..5,
     * removeListObjects(k, 2, 2) deletes 2 and 3, then rows 4 and 5 become 2 and 3.
     */
    @Override
    public void removeListObjects(String key, int index, int count) {
        String tableName = TableName.getName("list");
        String delete = "delete from " + tableName + " where fkey = ? and  findex between ? and ?";
        // Later rows are shifted down by count. Both statements run under the key lock and are
        // committed together.
        String update = "update " + tableName + " set findex = (findex - ?) where fkey = ? and findex >=  ?";

        // BETWEEN is inclusive, so the last deleted index is index + count - 1; int arithmetic can
        // overflow for very large counts.
        int endIndex = index + count - 1;

        // Here the lock is taken before the connection, so the connection is closed before the
        // lock row is deleted.
        try (DbLock lock = DbLock.create(key);) {
            if (lock.lock()) {
                try (Connection connection = connPool.getConnection();
                     PreparedStatement del = connection.prepareStatement(delete);
                     PreparedStatement motify = connection.prepareStatement(update);) {

                    DbConnectionFactory.parameter.set(del, key, 1, Types.VARCHAR);
                    DbConnectionFactory.parameter.set(del, index, 2, Types.INTEGER);
                    DbConnectionFactory.parameter.set(del, endIndex, 3, Types.INTEGER);
                    del.execute();

                    // After the delete, every remaining row with findex >= index was above
                    // endIndex, so subtracting count makes the positions contiguous again.
                    DbConnectionFactory.parameter.set(motify, count, 1, Types.INTEGER);
                    DbConnectionFactory.parameter.set(motify, key, 2, Types.VARCHAR);
                    DbConnectionFactory.parameter.set(motify, index, 3, Types.INTEGER);
                    motify.execute();

                    connection.commit();
                }
            }

        } catch (Exception e) {
            throw new DbSessionableCacheException(e, "removeListObjects error");
        }
    }

    @Override
    public int getListLength(String sessionId) {
        // Stays 0 when the key has no rows.
        int length = 0;
        String tableName = TableName.getName("list");
        String sql = "select count(1) length from " + tableName + " where fkey = ?";
        try (Connection conn = connPool.getConnection();
             PreparedStatement statement = conn.prepareStatement(sql);) {
            DbConnectionFactory.parameter.set(statement, sessionId, 1, Types.VARCHAR);

            try (ResultSet resultSet = statement.executeQuery();) {
                while (resultSet.next()) {
                    length = resultSet.getInt("length");
                }
            }

        } catch (Exception e) {
        }
        return length;
    }

    @Override
    public int addToSet(String key, String[] members) {
        // Uses the fixed 3600 seconds rather than getDefaultTimeout, so the system property does
        // not apply to this overload.
        return set(key, members, DEFAULT_TIMEOUT, TimeUnit.SECONDS);
    }

    @Override
    public int addToSet(String key, String[] members, int timeout, TimeUnit timeUnit) {
        return set(key, members, timeout, timeUnit);
    }

    /**
     * Deletes the given members in one statement with one placeholder per member; null or empty
     * input returns without touching the database, and members that are absent are ignored.
     */
    @Override
    public void removeSetValues(String key, String[] members) {
        if (members == null || members.length <= 0) {
            return;
        }
        String tableName = TableName.getName("set");
        // The IN list is built with placeholders only, so member values are bound, not spliced
        // into the SQL.
        StringBuilder sql = new StringBuilder("delete from ").append(tableName).append(" where fkey = ? and fvalue in (");

        List<String> mark = new ArrayList<>(32);
        for (String ignored : members) {
            mark.add("?");
        }
        // Three members give "fvalue in (?,?,?)".
        sql.append(String.join(",", mark)).append(")");
        try (Connection connection = connPool.getConnection();
             PreparedStatement delStatement = connection.prepareStatement(sql.toString());) {
            // Position 1 holds the key, so member i binds at position i + 2.
            DbConnectionFactory.parameter.set(delStatement, key, 1, Types.VARCHAR);

            int size = mark.size();
            for (int i = 0; i < size; i++) {
                String value = members[i];
                DbConnectionFactory.parameter.set(delStatement, value, i + 2, Types.VARCHAR);
            }
            delStatement.execute();
            connection.commit();
        } catch (Exception e) {
            throw new DbSessionableCacheException(e, "addList error");
        }
    }

    /**
     * Returns every stored value for the key in database order; an unknown key yields an empty
     * array.
     */
    @Override
    public String[] getSetValues(String key) {
        String tableName = TableName.getName("set");
        String sql = "select fvalue from " + tableName + " where fkey = ?";

        try (Connection connection = connPool.getConnection();
             PreparedStatement statement = connection.prepareStatement(sql);) {

            DbConnectionFactory.parameter.set(statement, key, 1, Types.VARCHAR);
            List<String> values = new ArrayList<>();

            try (ResultSet resultSet = statement.executeQuery();) {
                while (resultSet.next()) {
                    values.add(resultSet.getString("fvalue"));
                }
            }

            return values.toArray(new String[0]);
        } catch (Exception e) {
            throw new DbSessionableCacheException(e, "addList error");
        }
    }

    /**
     * count(1) always yields one row, so the if reads it; a key with no members counts 0.
     */
    @Override
    public int getSetLength(String key) {
        String tableName = TableName.getName("set");
        String sql = "select count(1) as count from " + tableName + " where fkey = ?";

        try (Connection connection = connPool.getConnection();
             PreparedStatement statement = connection.prepareStatement(sql);) {

            DbConnectionFactory.parameter.set(statement, key, 1, Types.VARCHAR);

            int count = 0;
            try (ResultSet resultSet = statement.executeQuery();) {
                if (resultSet.next()) {
                    count = resultSet.getInt("count");
                }
            }


            return count;
        } catch (Exception e) {
            throw new DbSessionableCacheException(e, "addList error");
        }
    }

    @Override
    public void put(String key, byte[] value) {
        put(key, value, getDefaultTimeout());
    }

    /**
     * Replaces the string value: the old row is deleted and the hex-encoded new one inserted in
     * the same transaction, with timeout normalized to seconds by toExpireTime.
     */
    @Override
    public void put(String key, byte[] value, int timeout) {
        int timeoutSeconds = toExpireTime(timeout, TimeUnit.SECONDS);
        try {
            String tableName = TableName.getName("string");
            String fvalue = HexUtils.toHex(value);
            // Deleting first replaces the previous value instead of adding a second row beside it.
            String delSql = "delete from " + tableName + " where fkey = ?";
            String insert = "insert into " + tableName + "(fkey,fvalue,ftime,fexpire) values(?,?,now(),?)";

            try (Connection connection = connPool.getConnection();
                 PreparedStatement del = connection.prepareStatement(delSql);
                 PreparedStatement ins = connection.prepareStatement(insert);) {

                DbConnectionFactory.parameter.set(del, key, 1, Types.VARCHAR);
                DbConnectionFactory.parameter.set(ins, key, 1, Types.VARCHAR);
                DbConnectionFactory.parameter.set(ins, fvalue, 2, Types.VARCHAR);
                DbConnectionFactory.parameter.set(ins, timeoutSeconds, 3, Types.INTEGER);

                del.execute();
                ins.execute();

                connection.commit();
            }
        } catch (Exception e) {
            throw new DbSessionableCacheException(e, "addList error");
        }
    }

    /**
     * Reads the hex text stored by put and decodes it back to bytes; with several rows the last
     * one read wins.
     */
    @Override
    public byte[] getByteValue(String key) {
        try {
            String tableName = TableName.getName("string");
            String sql = "select fvalue from " + tableName + " where fkey = ?";

            try (Connection connection = connPool.getConnection();
                 PreparedStatement statement = connection.prepareStatement(sql);) {

                DbConnectionFactory.parameter.set(statement, key, 1, Types.VARCHAR);
                String value = "";

                try (ResultSet resultSet = statement.executeQuery();) {
                    while (resultSet.next()) {
                        value = resultSet.getString("fvalue");
                    }
                }

                return HexUtils.fromHex(value);
            }
        } catch (Exception e) {
            throw new DbSessionableCacheException(e, "addList error");
        }
    }

    @Override
    public void hset(String key, byte[] field, byte[] value) {
        hset(key, field, value, getDefaultTimeout());
    }

    /**
     * Replaces one hash field: field and value are hex-encoded, any row for (key, field) is
     * deleted and a new one inserted, then both commit together. timeout goes into fexpire exactly
     * as passed, without toExpireTime, so it is taken as seconds and a negative value is stored
     * unchanged.
     */
    @Override
    public void hset(String key, byte[] field, byte[] value, int timeout) {
        String ffield = HexUtils.toHex(field);
        String fvalue = HexUtils.toHex(value);

        Connection connection = null;
        PreparedStatement delete = null;
        PreparedStatement insert = null;

        String tableName = TableName.getName("hash");
        try {
            connection = connPool.getConnection();
            // The delete matches the hex form of the field, the same text the insert writes below.
            delete = connection.prepareStatement("delete from  " + tableName + " where fkey = ? and ffield = ?");

            DbConnectionFactory.parameter.set(delete, key, 1, Types.VARCHAR);
            DbConnectionFactory.parameter.set(delete, ffield, 2, Types.VARCHAR);

            delete.execute();

            insert = connection.prepareStatement("insert into " + tableName + "(fkey,ffield,fvalue,ftime,fexpire) values(?,?,?,now(),?)");

            DbConnectionFactory.parameter.set(insert, key, 1, Types.VARCHAR);
            DbConnectionFactory.parameter.set(insert, ffield, 2, Types.VARCHAR);
            DbConnectionFactory.parameter.set(insert, fvalue, 3, Types.VARCHAR);
            DbConnectionFactory.parameter.set(insert, timeout, 4, Types.INTEGER);

            insert.execute();

            connection.commit();

        } catch (Exception e) {
            throw new DbSessionableCacheException(e, "hset error, tableName: %s,sessionId: %s", tableName, key);
        } finally {
            // Closes statements before the connection; nulls left by an early failure are skipped.
            release(delete, insert, connection);
        }

    }

    @Override
    public void hmset(String key, Map<byte[], byte[]> hash) {
        hmset(key, hash, getDefaultTimeout());
    }

    /**
     * Writes several hash fields in one transaction: inserts are queued as a batch while the loop
     * collects each hex field, then one delete removes existing rows for all those fields, and
     * only then does the batch run. Example: fields f1 and f2 give "ffield in (?,?) and fkey = ?",
     * with the key bound at position 3.
     */
    @Override
    public void hmset(String key, Map<byte[], byte[]> hash, int timeout) {
        String tableName = TableName.getName("hash");

        Set<Map.Entry<byte[], byte[]>> entrySet = hash.entrySet();
        // Iteration order of the map decides the order of both the batch rows and the delete
        // placeholders; the two only need to cover the same fields.
        Iterator<Map.Entry<byte[], byte[]>> iterator = entrySet.iterator();
        List<String> values = new ArrayList<>(16);
        List<String> questionMark = new ArrayList<>(16);
        Connection connection = null;
        PreparedStatement insertStatement = null;
        PreparedStatement deleteStatement = null;
        try {
            connection = connPool.getConnection();

            String insert = "insert into " + tableName + "(fkey,ffield,fvalue,ftime,fexpire) values(?,?,?,now(),?)";
            insertStatement = connection.prepareStatement(insert);
            while (iterator.hasNext()) {
                Map.Entry<byte[], byte[]> entry = iterator.next();
                byte[] entryKey = entry.getKey();
                byte[] entryValue = entry.getValue();

                String ffield = HexUtils.toHex(entryKey);
                String fvalue = HexUtils.toHex(entryValue);

                values.add(ffield);
                questionMark.add("?");

                DbConnectionFactory.parameter.set(insertStatement, key, 1, Types.VARCHAR);
                DbConnectionFactory.parameter.set(insertStatement, ffield, 2, Types.VARCHAR);
                DbConnectionFactory.parameter.set(insertStatement, fvalue, 3, Types.VARCHAR);
                DbConnectionFactory.parameter.set(insertStatement, timeout, 4, Types.INTEGER);

                insertStatement.addBatch();
            }

            int size = values.size();
            // An empty map skips the delete, since "in ()" is not valid SQL; the empty batch still
            // executes before the commit.
            if (size > 0) {
                StringBuilder delete = new StringBuilder("delete from " + tableName + " where ffield in (");
                delete.append(String.join(",", questionMark)).append(") and fkey = ?");
                deleteStatement = connection.prepareStatement(delete.toString());
                for (int i = 0; i < size; i++) {
                    DbConnectionFactory.parameter.set(deleteStatement, values.get(i), i + 1, Types.VARCHAR);
                }
                DbConnectionFactory.parameter.set(deleteStatement, key, size + 1, Types.VARCHAR);
                deleteStatement.execute();
            }


            // The batch must run after the delete, or the fresh rows would be removed along with
            // the old ones.
            insertStatement.executeBatch();

            connection.commit();

        } catch (Exception e) {
            throw new DbSessionableCacheException(e, "put error, tableName: %s,sessionId: %s", tableName, key);
        } finally {
            release(deleteStatement, insertStatement, connection);
        }
    }

    /**
     * Closes each non-null resource in argument order, logging a failure and carrying on, so one
     * failing close does not leave the rest open.
     */
    private static void release(AutoCloseable... resources) {
        for (AutoCloseable resource : resources) {
            try {
                if (resource != null) {
                    resource.close();
                }
            } catch (Exception e) {
                log.error("close resource error", e);
            }
        }
    }

    /**
     * Looks up one field by its hex form and decodes the stored hex value; the last matching row
     * wins.
     */
    @Override
    public byte[] hget(String key, byte[] field) {
        String tableName = TableName.getName("hash");
        String result = "";
        String sql = "select fvalue from " + tableName + " where fkey = ? and ffield = ?";
        try (Connection con = connPool.getConnection();
             PreparedStatement statement = con.prepareStatement(sql);) {
            DbConnectionFactory.parameter.set(statement, key, 1, Types.VARCHAR);
            DbConnectionFactory.parameter.set(statement, HexUtils.toHex(field), 2, Types.VARCHAR);
            try (ResultSet resultSet = statement.executeQuery();) {
                while (resultSet.next()) {
                    result = resultSet.getString("fvalue");
                }

                return HexUtils.fromHex(result);
            }
        } catch (Exception e) {
            throw new DbSessionableCacheException(e, "query session error,sessionId: %s, field: %s", key, HexUtils.toHex(field));
        }
    }

    /**
     * Decodes every field and value of the hash. The map is keyed by byte arrays, whose equals is
     * identity, so callers must iterate it rather than look up with a new array of the same
     * content.
     */
    @Override
    public Map<byte[], byte[]> hgetAll(String key) {
        String tableName = TableName.getName("hash");
        String sql = "select ffield,fvalue from " + tableName + " where fkey = ?";
        Map<byte[], byte[]> result = new HashMap<>(8);
        try (Connection con = connPool.getConnection();
             PreparedStatement statement = con.prepareStatement(sql);) {
            DbConnectionFactory.parameter.set(statement, key, 1, Types.VARCHAR);

            ResultSet resultSet = statement.executeQuery();
            while (resultSet.next()) {
                String field = resultSet.getString("ffield");
                String fvalue = resultSet.getString("fvalue");
                result.put(HexUtils.fromHex(field), HexUtils.fromHex(fvalue));
            }
            return result;
        } catch (Exception e) {
            throw new DbSessionableCacheException(e, "query error, tableName: %s, sessionId: %s", tableName, key);
        }
    }

    /**
     * Loads all fields of the key in one query, then answers each requested field from that map by
     * its hex form, so the result keeps the order of fields and one round trip serves any number
     * of them.
     */
    @Override
    public java.util.List<byte[]> hmget(String key, byte[]... fields) {
        List<byte[]> results = new ArrayList<>();
        String tableName = TableName.getName("hash");
        String sql = "select ffield,fvalue from " + tableName + " where fkey = ?";
        // Keyed by hex strings, which compare by content, unlike the byte[] arguments.
        Map<String, String> map = new HashMap<>(fields.length);
        try (Connection con = connPool.getConnection();
             PreparedStatement statement = con.prepareStatement(sql);) {
            DbConnectionFactory.parameter.set(statement, key, 1, Types.VARCHAR);

            try (ResultSet resultSet = statement.executeQuery();) {
                while (resultSet.next()) {
                    map.put(resultSet.getString("ffield"), resultSet.getString("fvalue"));
                }
            }

            for (byte[] field : fields) {
                String ffield = HexUtils.toHex(field);
                String fvalue = map.get(ffield);

                results.add(HexUtils.fromHex(fvalue));
            }

            return results;
        } catch (Exception e) {
            throw new DbSessionableCacheException(e, "query error, tableName: %s, sessionId: %s", tableName, key);
        }
    }

    /**
     * 脚本批量操作，数据库实现不支持，始终返回null
     */
    @Override
    public Object eval(String key, String script, List<String> args) {
        return null;
    }

    @Override
    public void put(String key, String value) {
        put(key, value, getDefaultTimeout(), TimeUnit.SECONDS);
    }

    /**
     * value is read as hex text and decoded before the byte[] put re-encodes it, so callers must
     * pass hex rather than plain text.
     */
    @Override
    public void put(String key, String value, int timeout, TimeUnit timeUnit) {
        put(key, HexUtils.fromHex(value), toExpireTime(timeout, timeUnit));
    }

    @Override
    public long decr(String key, int timeout, TimeUnit timeUnit) {
        // Counter step of -1 through inc.
        return inc(key, -1, timeout, timeUnit);
    }

    @Override
    public long inc(String key, int timeout, TimeUnit timeUnit) {
        return inc(key, 1, timeout, timeUnit);
    }

    @Override
    public long inc(String key) {
        return inc(key, getDefaultTimeout(), TimeUnit.SECONDS);
    }

    /**
     * Adds value, which may be negative, with the default lifetime.
     */
    @Override
    public long incrBy(String key, int value) {
        return inc(key, value, getDefaultTimeout(), TimeUnit.SECONDS);
    }

    @Override
    public long decr(String key) {
        return decr(key, getDefaultTimeout(), TimeUnit.SECONDS);
    }

    @Override
    public void put(String key, Map<String, String> value) {
        put(key, value, getDefaultTimeout(), TimeUnit.SECONDS);
    }

    /**
     * Field names and values are hex strings; each pair is decoded and the whole map goes to hmset
     * with the converted expiry.
     */
    @Override
    public void put(String key, Map<String, String> value, int timeout, TimeUnit timeUnit) {

        // Decoded arrays become fresh identity keys, so two equal hex field names would still
        // produce two entries here.
        HashMap<byte[], byte[]> hashMap = new HashMap<>(value.size());
        Iterator<Entry<String, String>> ite = value.entrySet().iterator();
        while (ite.hasNext()) {
            Entry<String, String> next = ite.next();
            String field = next.getKey();
            String fieldValue = next.getValue();
            hashMap.put(HexUtils.fromHex(field), HexUtils.fromHex(fieldValue));
        }
        hmset(key, hashMap, toExpireTime(timeout, timeUnit));
    }

    @Override
    public void put(String key, String field, String value) {
        put(key, field, value, getDefaultTimeout(), TimeUnit.SECONDS);
    }

    /**
     * The hex field and value are decoded and written through hset, with the expiry converted here
     * because hset stores its timeout unchanged.
     */
    @Override
    public void put(String key, String field, String value, int timeout, TimeUnit timeUnit) {
        hset(key, HexUtils.fromHex(field), HexUtils.fromHex(value), toExpireTime(timeout, timeUnit));
    }

    /**
     * Returns the stored text as is, which for values written by put is their hex form; null when
     * no row exists, otherwise the last row read.
     */
    @Override
    public String get(String key) {
        String name = TableName.getName("string");
        String sql = "select fvalue from " + name + " where fkey = ?";
        String result = null;
        try (Connection conn = connPool.getConnection();
             PreparedStatement statement = conn.prepareStatement(sql);) {
            DbConnectionFactory.parameter.set(statement, key, 1, Types.VARCHAR);
            try (ResultSet resultSet = statement.executeQuery();) {
                while (resultSet.next()) {
                    result = resultSet.getString("fvalue");
                }
            }
        } catch (Exception e) {
            throw new DbSessionableCacheException(e, "remove error");
        }
        return result;
    }

    /**
     * Hex round trip: the field is decoded for hget and the stored bytes are re-encoded as hex.
     */
    @Override
    public String get(String key, String field) {
        byte[] bytes = hget(key, HexUtils.fromHex(field));
        return HexUtils.toHex(bytes);
    }

    /**
     * Decodes each hex field, fetches all of them in one hmget call and re-encodes the results, so
     * result i belongs to fields[i].
     */
    @Override
    public List<String> get(String key, String[] fields) {
        List<String> result = new ArrayList<>(16);

        int length = fields.length;
        List<byte[]> params = new ArrayList<>(length);

        for (int i = 0; i < length; i++) {
            params.add(HexUtils.fromHex(fields[i]));
        }
        List<byte[]> list = hmget(key, params.toArray(new byte[0][]));
        for (byte[] bytes : list) {
            result.add(HexUtils.toHex(bytes));
        }

        return result;
    }

    /**
     * Converts the byte-keyed map from hgetAll into hex strings, giving a map that can be looked
     * up by content.
     */
    @Override
    public Map<String, String> getAll(String key) {
        Map<byte[], byte[]> hgetAll = hgetAll(key);
        Map<String, String> result = new HashMap<>(16);
        Iterator<Entry<byte[], byte[]>> ite = hgetAll.entrySet().iterator();
        while (ite.hasNext()) {
            Entry<byte[], byte[]> next = ite.next();
            byte[] field = next.getKey();
            byte[] value = next.getValue();
            result.put(HexUtils.toHex(field), HexUtils.toHex(value));
        }
        return result;
    }

    /**
     * Deletes the key from every sessionless table over one connection and commits once after all
     * deletes.
     */
    @Override
    public void remove(String key) {
        Collection<String> tables = TableName.getAllSessionlessTable();
        try (Connection conn = connPool.getConnection();) {
            for (String table : tables) {
                try (PreparedStatement statement = conn.prepareStatement("delete from " + table + " where fkey = ?");) {
                    DbConnectionFactory.parameter.set(statement, key, 1, Types.VARCHAR);
                    statement.execute();
                }
            }
            conn.commit();
        } catch (Exception e) {
            throw new DbSessionableCacheException(e, "remove error");
        }
    }

    @Override
    public void remove(String[] keys) {
        // Each key is removed in its own transaction; a failure stops the loop with the earlier
        // keys already committed.
        for (String key : keys) {
            remove(key);
        }
    }

    @Override
    public void remove(String key, String field) {
        remove(key, new String[]{field});
    }

    /**
     * Deletes hash rows for the key, restricted to the given fields when any are passed; an empty
     * array deletes the whole hash. Fields are compared with ffield exactly as given, so they must
     * already be in hex form.
     */
    @Override
    public void remove(String key, String[] fields) {
        String tableName = TableName.getName("hash");
        // params holds the key first and the fields after it, matching placeholder positions 1 to
        // fields.length + 1.
        String[] params = new String[fields.length + 1];
        params[0] = key;
        StringBuilder sql = new StringBuilder("delete from ").append(tableName).append(" where fkey = ?");
        if (fields.length > 0) {
            List<String> questionMark = new ArrayList<>(16);
            for (int i = 0; i < fields.length; i++) {
                params[i + 1] = fields[i];
                questionMark.add("?");
            }
            sql.append("and ffield in (").append(String.join(",", questionMark)).append(")");
        }
        // 删除session数据
        try (Connection con = connPool.getConnection();
             PreparedStatement statement = con.prepareStatement(sql.toString());) {

            for (int i = 0; i < params.length; i++) {
                DbConnectionFactory.parameter.set(statement, params[i], i + 1, Types.VARCHAR);
            }
            statement.execute();
            con.commit();
        } catch (Exception e) {
            throw new DbSessionableCacheException(e, "remove error, tableName: %s", tableName);
        }
    }

    @Override
    public void removeType(String type) {
        // Treats the type name as a key and removes it from every table.
        remove(type);
    }

    /**
     * key对应数据是否存在
     */
    @Override
    public boolean contains(String key) {
        // Checks the tables in turn, with a fresh connection each, and stops at the first one
        // holding a row for the key. An SQLException is logged and the next table is tried, so a
        // failing table counts as not containing the key.
        boolean result = false;
        Collection<String> tables = TableName.getAllSessionlessTable();
        for (String table : tables) {
            String sql = "select fvalue from " + table + " where fkey = ?";
            try (Connection con = connPool.getConnection();
                 PreparedStatement statement = con.prepareStatement(sql);) {
                DbConnectionFactory.parameter.set(statement, key, 1, Types.VARCHAR);

                try (ResultSet resultSet = statement.executeQuery();) {
                    if (resultSet.next()) {
                        result = true;
                        break;
                    }
                }
            } catch (SQLException e) {
                log.error("contains error, key: " + key, e);
            }
        }
        return result;
    }

    /**
     * hash中对应字段对应数据是否存在
     */
    @Override
    public boolean contains(String key, String field) {
        return StringUtils.isNotEmpty(get(key, field));
    }

    /**
     * 获取hash中所有key
     */
    @Override
    public List<String> getKeys(String key) {
        // A null prefix makes the overload below return every field of the hash.
        return getKeysWithPrefix(key, null);
    }

    /**
     * ffield holds hex text, so preFix must be given in that hex form; a % or _ inside it acts as
     * a LIKE wildcard.
     */
    @Override
    public List<String> getKeysWithPrefix(String key, String preFix) {
        String name = TableName.getName("hash");
        String sql = "select ffield from " + name + " where fkey = ?";
        if (StringUtils.isNotEmpty(preFix)) {
            return queryColumn(sql + " and ffield like ?", key, preFix + "%");
        }
        return queryColumn(sql, key);
    }

    /**
     * 以 key 开头的 hash 键
     */
    @Override
    public List<String> getKeysWithPrefix(String key) {
        // Returns distinct hash keys that start with key; % and _ in key act as LIKE wildcards.
        return queryColumn("select distinct fkey from " + TableName.getName("hash") + " where fkey like ?", key + "%");
    }

    /**
     * Binds every param as VARCHAR in order from position 1 and collects the first column of each
     * row.
     */
    private List<String> queryColumn(String sql, String... params) {
        List<String> result = new ArrayList<>();
        try (Connection conn = connPool.getConnection();
             PreparedStatement statement = conn.prepareStatement(sql);) {

            for (int i = 0; i < params.length; i++) {
                DbConnectionFactory.parameter.set(statement, params[i], i + 1, Types.VARCHAR);
            }

            try (ResultSet resultSet = statement.executeQuery();) {
                while (resultSet.next()) {
                    result.add(resultSet.getString(1));
                }
            }
        } catch (Exception e) {
            throw new DbSessionableCacheException(e, "expireAfterImmediateEffect error");
        }
        return result;
    }

    /**
     * Same as the immediate variant, since the tables have no deferred expiry.
     */
    @Override
    public void expireAfter(String key, int timeout, TimeUnit timeUnit) {
        expireAfterImmediateEffect(key, timeout, timeUnit);
    }

    /**
     * Sets a new lifetime on the key in every table and restarts its clock by setting ftime to
     * now, committing once after all updates.
     */
    @Override
    public void expireAfterImmediateEffect(String key, int timeout, TimeUnit timeUnit) {
        int timeoutSeconds = toExpireTime(timeout, timeUnit);
        Collection<String> tables = TableName.getAllSessionlessTable();
        try (Connection conn = connPool.getConnection();) {
            for (String table : tables) {
                String sql = "update " + table + " set fexpire = ?, ftime = now() where fkey = ?";
                try (PreparedStatement statement = conn.prepareStatement(sql);) {
                    DbConnectionFactory.parameter.set(statement, timeoutSeconds, 1, Types.INTEGER);
                    DbConnectionFactory.parameter.set(statement, key, 2, Types.VARCHAR);
                    statement.execute();
                }
            }

            conn.commit();
        } catch (Exception e) {
            throw new DbSessionableCacheException(e, "expireAfterImmediateEffect error");
        }
    }

    @Override
    public void pipelinedMode() {
        //do nothing
    }

    @Override
    public void singleMode() {
        //do nothing
    }

    /**
     * There is no pipeline; every call has already executed on its own, so there are no queued
     * results to return.
     */
    @Override
    public List<Object> syncAndReturn() {
        return Collections.emptyList();
    }

    /**
     * Per-key mutex kept as a row in the string table: lock() inserts the row and keeps retrying
     * while the insert is rejected, unlock() deletes it. As an AutoCloseable it is released by
     * try-with-resources once the guarded work ends.
     */
    static class DbLock implements AutoCloseable {

        /**
         * Lock rows share the string table with cached values under a prefixed key, so
         * deleteExpired treats a leftover lock row like any other expiring entry.
         */
        private static final String tableName = TableName.getName("string");

        private final String key;

        private boolean locked;

        private DbLock(String key) {
            // The prefix keeps lock rows apart from the value stored under the same key by put or
            // inc.
            this.key = "sessionLess_lock_key_" + key;
        }

        static DbLock create(String key) {
            return new DbLock(key);
        }

        // 插入锁记录，锁被占用时等待后重试，直到成功；其他错误抛出
        boolean lock() {

            for (; ; ) {
                // The 600-second fexpire lets deleteExpired eventually clear a lock row whose
                // holder never unlocked.
                String sql = "insert into " + tableName + "(fkey,fvalue,ftime,fexpire) values(?,?,now(),600)";

                try (Connection connection = connPool.getConnection();
                     PreparedStatement statement = connection.prepareStatement(sql);) {

                    DbConnectionFactory.parameter.set(statement, key, 1, Types.VARCHAR);
                    DbConnectionFactory.parameter.set(statement, "lock", 2, Types.VARCHAR);

                    // The insert commits on its own connection, so other callers see the lock row
                    // before the guarded work starts.
                    statement.execute();

                    connection.commit();

                    // Marks ownership so unlock deletes the row only when this instance inserted
                    // it.
                    locked = true;
                    return true;
                } catch (SQLException e) {
                    // 23：锁记录已存在；40：并发插入锁记录时的死锁回滚
                    String state = String.valueOf(e.getSQLState());
                    // Any other SQL error ends the loop with an exception; a held lock alone never
                    // makes lock() give up.
                    if (!state.startsWith("23") && !state.startsWith("40")) {
                        throw new DbSessionableCacheException(e, "lock error, key: %s", key);
                    }
                    // Waits 10 seconds (10,000,000,000 ns) before retrying, so a contended lock is
                    // granted no sooner than that.
                    LockSupport.parkNanos(10000000000L);
                }
            }
        }

        /**
         * Deletes the lock row for this key once lock() has taken it. Errors are swallowed so
         * close never throws.
         */
        void unlock() {
            // Without this check, closing a DbLock whose lock() had thrown would delete another
            // holder's row.
            if (!locked) {
                return;
            }
            String sql = "delete from " + tableName + " where fkey = ?";

            try (Connection connection = connPool.getConnection();
                 PreparedStatement statement = connection.prepareStatement(sql);) {

                DbConnectionFactory.parameter.set(statement, key, 1, Types.VARCHAR);

                statement.execute();

                connection.commit();
            } catch (Exception e) {

            }
        }

        @Override
        public void close() throws Exception {
            unlock();
        }
    }

    /**
     * 向集合中写入值，已存在的相同值先删除
     */
    private int set(String key, String[] list, int timeout, TimeUnit timeUnit) {
        // Null or empty input writes nothing and returns 0 without opening a connection.
        if (list != null && list.length > 0) {
            String tableName = TableName.getName("set");
            int expire = toExpireTime(timeout, timeUnit);
            String insert = "insert into " + tableName + "(fkey,fvalue,ftime,fexpire) values(?,?,now(),?)";
            List<String> members = Arrays.asList(list);

            StringBuilder delete = new StringBuilder("delete from ").append(tableName).append(" where fkey = ? and fvalue in (");

            List<String> mark = new ArrayList<>(32);
            for (String ignored : members) {
                mark.add("?");
            }
            // Three members give "fvalue in (?,?,?)".
            delete.append(String.join(",", mark)).append(")");

            try (Connection connection = connPool.getConnection();
                 PreparedStatement delStatement = connection.prepareStatement(delete.toString());
                 PreparedStatement statement = connection.prepareStatement(insert);) {

                int size = members.size();

                DbConnectionFactory.parameter.set(delStatement, key, 1, Types.VARCHAR);

                // One loop fills both statements: member i is bound at delete position i + 2 and
                // queued as an insert row.
                for (int i = 0; i < size; i++) {
                    String value = members.get(i);
                    DbConnectionFactory.parameter.set(delStatement, value, i + 2, Types.VARCHAR);

                    DbConnectionFactory.parameter.set(statement, key, 1, Types.VARCHAR);
                    DbConnectionFactory.parameter.set(statement, value, 2, Types.VARCHAR);
                    DbConnectionFactory.parameter.set(statement, expire, 3, Types.INTEGER);
                    statement.addBatch();
                }

                // Existing copies of the members are deleted before the batch inserts them, so
                // re-adding a member replaces its earlier row and resets its ftime and fexpire.
                delStatement.execute();
                statement.executeBatch();
                connection.commit();
            } catch (Exception e) {
                throw new DbSessionableCacheException(e, "addToSet error");
            }
            // Counts the members passed, including ones that already existed.
            return list.length;
        }
        return 0;
    }

    /**
     * 自增（自减）
     */
    public long inc(String key, int i, int timeout, TimeUnit timeUnit) {

        // Adds i to the counter under the key lock. Example: with no row, inc(k, 5, ...) inserts 5
        // and returns 5; a later inc(k, -1, ...) reads 5, updates to 4 and returns 4. The expiry
        // is only set when the row is created; the update keeps the existing fexpire and ftime.
        int expire = toExpireTime(timeout, timeUnit);

        String tableName = TableName.getName("string");
        String select = "select fvalue from " + tableName + " where fkey = ?";
        long value = 0;
        boolean exists = false;
        // The key lock is held until the commit, so concurrent calls neither insert a second row
        // nor return the same value.
        try (Connection con = connPool.getConnection();
             PreparedStatement sel = con.prepareStatement(select);
             DbLock lock = DbLock.create(key);) {
            // Returns only after the lock row is inserted, or throws.
            lock.lock();
            DbConnectionFactory.parameter.set(sel, key, 1, Types.VARCHAR);

            try (ResultSet resultSet = sel.executeQuery();) {
                while (resultSet.next()) {
                    // Rows are summed, so a single row gives its own value; fvalue must hold text
                    // that reads as a long.
                    value += resultSet.getLong("fvalue");
                    exists = true;
                }
            }

            String sql;
            if (!exists) {
                sql = "insert into " + tableName + "(fkey,fvalue,ftime,fexpire) values(?,?,now(),?)";
                try (PreparedStatement statement = con.prepareStatement(sql);) {
                    DbConnectionFactory.parameter.set(statement, key, 1, Types.VARCHAR);
                    DbConnectionFactory.parameter.set(statement, i, 2, Types.INTEGER);
                    DbConnectionFactory.parameter.set(statement, expire, 3, Types.INTEGER);

                    statement.execute();
                }
            } else {
                sql = "update " + tableName + " set fvalue = (fvalue + ?) where fkey = ?";
                try (PreparedStatement statement = con.prepareStatement(sql);) {
                    DbConnectionFactory.parameter.set(statement, i, 1, Types.INTEGER);
                    DbConnectionFactory.parameter.set(statement, key, 2, Types.VARCHAR);

                    statement.execute();
                }
            }
            con.commit();

            // Computed from the value read under the lock, so it matches what the insert or update
            // stored.
            return value + i;
        } catch (Exception e) {
            throw new DbSessionableCacheException(e, "query error, tableName: %s, sessionId: %s", tableName, key);
        }
    }

    /**
     * Purges expired rows from every sessionless table in one batch and one commit; rows with
     * fexpire -1 are kept, a value that reaches fexpire through hset or a default property of -1.
     * Failures are logged rather than thrown.
     */
    public void deleteExpired() {
        Collection<String> tableNames = TableName.getAllSessionlessTable();
        try (Connection con = connPool.getConnection();
             Statement statement = con.createStatement();) {

            for (String tableName : tableNames) {
                // One statement per table is added to the batch, so the tables are cleared in a
                // single round trip.
                String sql = "delete from " + tableName + " where DATEDIFF(ftime,now()) > fexpire and fexpire != -1";
                statement.addBatch(sql);
            }

            statement.executeBatch();

            con.commit();
        } catch (Exception e) {
            log.error("delete expire key error", e);
        }
    }
}
