/*
 * Keeps a session cache in relational tables, with one row per key and field pair holding fvalue
 * plus ftime and fexpire columns, and implements Executor's read, write, expiry and delete
 * operations over JDBC. Per-session methods pick a table with TableName from the session id and
 * derive the row key through Executor.getKey (insert and delete are the exceptions). Each method
 * opens its own connection from the shared DbConnectionFactory and binds statement values through
 * the factory's parameter helper. Writes built from several statements (put, putAll, insert,
 * delete, executeBatch) run on one connection and end with commit, calling rollback on any
 * exception. Most failures are rethrown as DbSessionableCacheException carrying the table and
 * session id, while executeBatch and delete only log them. The class holds no per-call state and
 * is reached through the singleton instance.
 */
package kd.bos.cache.database;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 执行具体数据库操作
 */
class SqlExecutor implements Executor {

    /**
     * Shared logger for close failures and for the errors that executeBatch and delete log instead
     * of rethrowing.
     */
    private static final Log log = LogFactory.getLog(SqlExecutor.class);

    /**
     * Single factory supplying every connection and the parameter helper that binds statement
     * values; it is static, so every call through instance shares it.
     */
    private static final DbConnectionFactory connectionFactory = DbConnectionFactory.getInstance();

    /**
     * Eagerly created singleton; the private constructor below keeps it the only instance.
     */
    public static final SqlExecutor instance = new SqlExecutor();

    private SqlExecutor() {

    }

    /**
     * Closes each resource in argument order, so callers pass statements before their connection.
     * Null entries are skipped, and a failing close is logged without stopping the remaining
     * closes or reaching the caller.
     */
    private static void release(AutoCloseable ... closeables) {
        for (AutoCloseable closeable : closeables) {
            try {
                if (closeable != null) {
                    closeable.close();
                }
            } catch (Exception e) {
                log.error("close resource error", e);
            }
        }
    }

    /**
     * Undoes uncommitted work on a connection that is still null when getConnection itself failed.
     * Callers invoke it inside their catch block, so a rollback failure throws its own
     * DbSessionableCacheException, and the caller's own wrapped exception, or executeBatch's log
     * line, is never reached.
     */
    private static void rollback(Connection con) {
        try {
            if (con != null) {
                con.rollback();
            }
        } catch (SQLException e) {
            throw new DbSessionableCacheException(e, "sql rollback error");
        }
    }

    // 执行批量操作
    void executeBatch(List<String> ksqls) {
        // Sends all given statements as one JDBC batch on a single connection and commits once,
        // rolling back on any exception. Failures are only logged, so the caller gets no signal.
        // An empty list still opens a connection, executes an empty batch and commits.
        Connection con = null;
        Statement statement = null;
        try {
            con = this.connectionFactory.getConnection();
            statement = con.createStatement();
            for (String ksql : ksqls) {
                statement.addBatch(ksql);
            }
            statement.executeBatch();
            commit(con);
        } catch (Exception e) {
            rollback(con);
            log.error("executeBatch error", e);
        } finally {
            release(statement, con);
        }
    }

    // 创建表或索引
    @Override
    public void createTableOrIndex(String sql) {
        // Runs the given SQL as one statement and commits. Unlike executeBatch, a failure here is
        // rethrown as DbSessionableCacheException.
        Connection con = null;
        Statement statement = null;
        try {
            con = this.connectionFactory.getConnection();
            statement = con.createStatement();
            statement.execute(sql);
            commit(con);
        } catch (Exception e) {
            throw new DbSessionableCacheException(e, "create table error");
        } finally {
            release(statement, con);
        }
    }

    // 查询某个key的值
    @Override
    public String query(String sessionId, String field) {
        // Returns the fvalue of the row matching the session key and field, or null when no row
        // matches. If several rows match, the loop keeps overwriting result, so the last row read
        // wins.
        String result = null;
        String tableName = TableName.getTableName(sessionId);
        // Only the table name is concatenated into the SQL, and it comes from TableName; the key
        // and field are bound as parameters 1 and 2.
        String sql = "select fvalue from " + tableName + " where fkey = ? and ffield = ?";
        try {
            Connection con = this.connectionFactory.getConnection();
            // Nested try/finally blocks close the result set, then the statement, then the
            // connection. When a body already threw, a close failure is attached to it with
            // addSuppressed instead of replacing it. The same pattern recurs in the other query
            // methods, remove, expireAfter and exists.
            Throwable throwable = null;
            try {
                PreparedStatement statement = con.prepareStatement(sql);
                Throwable throwable1 = null;
                try {
                    this.connectionFactory.parameter.set(statement, Executor.getKey(sessionId), 1, 12);
                    this.connectionFactory.parameter.set(statement, field, 2, 12);
                    ResultSet resultSet = statement.executeQuery();
                    Throwable throwable2 = null;
                    try {
                        while (resultSet.next()) {
                            result = resultSet.getString("fvalue");
                        }
                        // Returning from inside the innermost try still runs all three finally
                        // blocks before the value leaves the method.
                        return result;
                    } catch (Throwable throwable3) {
                        throwable2 = throwable3;
                        throw throwable3;
                    } finally {
                        if (resultSet != null) {
                            if (throwable2 != null) {
                                try {
                                    resultSet.close();
                                } catch (Throwable throwable3) {
                                    throwable2.addSuppressed(throwable3);
                                }
                            } else {
                                resultSet.close();
                            }
                        }
                    }
                } catch (Throwable throwable2) {
                    throwable1 = throwable2;
                    throw throwable2;
                } finally {
                    if (statement != null) {
                        if (throwable1 != null) {
                            try {
                                statement.close();
                            } catch (Throwable throwable2) {
                                throwable1.addSuppressed(throwable2);
                            }
                        } else {
                            statement.close();
                        }
                    }
                }
            } catch (Throwable throwable1) {
                throwable = throwable1;
                throw throwable1;
            } finally {
                if (con != null) {
                    if (throwable != null) {
                        try {
                            con.close();
                        } catch (Throwable throwable1) {
                            throwable.addSuppressed(throwable1);
                        }
                    } else {
                        con.close();
                    }
                }
            }
        } catch (Exception e) {
            // Any SQL or connection failure ends here, including a failure while closing. It is
            // wrapped with the session id and field for the log.
            throw new DbSessionableCacheException(e, "query session error,sessionId: %s, field: %s",
                    sessionId, field);
        }
    }

    /**
     * Lists the field names stored under the session key, narrowed to fields that start with
     * prefix when one is given; a null prefix returns every field. The prefix is bound as a LIKE
     * pattern, so "user." becomes "user.%" and matches "user.name" but not "admin.user". An empty
     * list comes back when no rows match.
     */
    @Override
    public List<String> getKeysWithPrefix(String sessionId, String prefix) {
        List<String> results = new ArrayList<String>(16);
        String tableName = TableName.getTableName(sessionId);
        try {
            String sql = "select ffield from " + tableName + " where fkey = ?";
            // The extra clause and its second parameter are added under the same null test, so the
            // placeholder count always matches the bound values.
            if (prefix != null) {
                sql = sql + " and ffield like ?";
            }
            Connection con = this.connectionFactory.getConnection();
            Throwable throwable = null;
            try {
                PreparedStatement statement = con.prepareStatement(sql);
                Throwable throwable1 = null;
                try {
                    this.connectionFactory.parameter.set(statement, Executor.getKey(sessionId), 1, 12);
                    if (prefix != null) {
                        this.connectionFactory.parameter.set(statement, prefix + "%", 2, 12);
                    }
                    ResultSet resultSet = statement.executeQuery();
                    while (resultSet.next()) {
                        String ffield = resultSet.getString("ffield");
                        results.add(ffield);
                    }
                    return results;
                } catch (Throwable throwable2) {
                    throwable1 = throwable2;
                    throw throwable2;
                } finally {
                    if (statement != null) {
                        if (throwable1 != null) {
                            try {
                                statement.close();
                            } catch (Throwable throwable2) {
                                throwable1.addSuppressed(throwable2);
                            }
                        } else {
                            statement.close();
                        }
                    }
                }
            } catch (Throwable throwable1) {
                throwable = throwable1;
                throw throwable1;
            } finally {
                if (con != null) {
                    if (throwable != null) {
                        try {
                            con.close();
                        } catch (Throwable throwable1) {
                            throwable.addSuppressed(throwable1);
                        }
                    } else {
                        con.close();
                    }
                }
            }
        } catch (Exception e) {
            throw new DbSessionableCacheException(e,
                    "get keys error,tableName: %s,sessionId: %s, prefix: %s", tableName, sessionId,
                            prefix);
        }
    }

    /**
     * Fetches the values for the requested fields in one query: every field/value row of the
     * session key is loaded into map, then map is read in the order of fields. A field with no row
     * yields null at its position, and a field listed twice appears twice. For fields {"a","c"}
     * with rows a=1 and b=2, the result is ["1", null].
     */
    @Override
    public List<String> query(String sessionId, String[] fields) {
        List<String> results = new ArrayList<String>();
        String tableName = TableName.getTableName(sessionId);
        String sql = "select ffield,fvalue from " + tableName + " where fkey = ?";
        // fields.length is read before the try, so a null array throws NullPointerException
        // directly instead of DbSessionableCacheException.
        Map<String, String> map = new HashMap<String, String>(fields.length);
        try {
            Connection con = this.connectionFactory.getConnection();
            Throwable throwable = null;
            try {
                PreparedStatement statement = con.prepareStatement(sql);
                Throwable throwable1 = null;
                try {
                    this.connectionFactory.parameter.set(statement, Executor.getKey(sessionId), 1, 12);
                    ResultSet resultSet = statement.executeQuery();
                    Throwable throwable2 = null;
                    try {
                        while (resultSet.next()) {
                            map.put(resultSet.getString("ffield"), resultSet.getString("fvalue"));
                        }
                    } catch (Throwable throwable3) {
                        throwable2 = throwable3;
                        throw throwable3;
                    } finally {
                        if (resultSet != null) {
                            if (throwable2 != null) {
                                try {
                                    resultSet.close();
                                } catch (Throwable throwable3) {
                                    throwable2.addSuppressed(throwable3);
                                }
                            } else {
                                resultSet.close();
                            }
                        }
                    }
                    // This lookup runs after the result set is closed and turns the unordered map
                    // back into the caller's order.
                    for (String field : fields)
                        results.add(map.get(field));
                    return results;
                } catch (Throwable throwable3) {
                    throwable1 = throwable3;
                    throw throwable3;
                } finally {
                    if (statement != null) {
                        if (throwable1 != null) {
                            try {
                                statement.close();
                            } catch (Throwable throwable3) {
                                throwable1.addSuppressed(throwable3);
                            }
                        } else {
                            statement.close();
                        }
                    }
                }
            } catch (Throwable throwable1) {
                throwable = throwable1;
                throw throwable1;
            } finally {
                if (con != null) {
                    if (throwable != null) {
                        try {
                            con.close();
                        } catch (Throwable throwable1) {
                            throwable.addSuppressed(throwable1);
                        }
                    } else {
                        con.close();
                    }
                }
            }
        } catch (Exception e) {
            throw new DbSessionableCacheException(e, "query error, tableName: %s, sessionId: %s",
                    tableName, sessionId);
        }
    }

    // 查询session里所有键值
    @Override
    public Map<String, String> queryAll(String sessionId) {
        // Returns every field and value of the session key as a HashMap, which is empty when the
        // key has no rows. A later duplicate field overwrites an earlier one, and map order is not
        // row order.
        String tableName = TableName.getTableName(sessionId);
        String sql = "select ffield,fvalue from " + tableName + " where fkey = ?";
        Map<String, String> result = new HashMap<String, String>(8);
        try {
            Connection con = this.connectionFactory.getConnection();
            Throwable throwable = null;
            try {
                PreparedStatement statement = con.prepareStatement(sql);
                Throwable throwable1 = null;
                try {
                    this.connectionFactory.parameter.set(statement, Executor.getKey(sessionId), 1, 12);
                    ResultSet resultSet = statement.executeQuery();
                    while (resultSet.next()) {
                        String field = resultSet.getString("ffield");
                        result.put(field, resultSet.getString("fvalue"));
                    }
                    return result;
                } catch (Throwable throwable2) {
                    throwable1 = throwable2;
                    throw throwable2;
                } finally {
                    if (statement != null) {
                        if (throwable1 != null) {
                            try {
                                statement.close();
                            } catch (Throwable throwable2) {
                                throwable1.addSuppressed(throwable2);
                            }
                        } else {
                            statement.close();
                        }
                    }
                }
            } catch (Throwable throwable1) {
                throwable = throwable1;
                throw throwable1;
            } finally {
                if (con != null) {
                    if (throwable != null) {
                        try {
                            con.close();
                        } catch (Throwable throwable1) {
                            throwable.addSuppressed(throwable1);
                        }
                    } else {
                        con.close();
                    }
                }
            }
        } catch (Exception e) {
            throw new DbSessionableCacheException(e, "query error, tableName: %s, sessionId: %s",
                    tableName, sessionId);
        }
    }

    // 新增键值，如果已经存在则更新它
    @Override
    public void put(String sessionId, String field, String value) {
        // Upserts one field: an update is tried first, and an insert runs only when the update
        // changed no rows; both share one connection and are committed together. An existing row
        // keeps its ftime and fexpire and only gets the new value, while a new row starts with
        // ftime now() and fexpire -1.
        Connection connection = null;
        PreparedStatement update = null;
        PreparedStatement insert = null;
        String tableName = TableName.getTableName(sessionId);
        try {
            String key = Executor.getKey(sessionId);
            connection = this.connectionFactory.getConnection();
            //  更新
            update = connection
                    .prepareStatement("update " + tableName + " set fvalue = ? where fkey = ? and ffield = ?");
            this.connectionFactory.parameter.set(update, value, 1, 12);
            this.connectionFactory.parameter.set(update, key, 2, 12);
            this.connectionFactory.parameter.set(update, field, 3, 12);
            // The update count decides the branch. A count of 0 means no row exists for this key
            // and field, so one is inserted; 1 or more means existing rows were overwritten.
            int i = update.executeUpdate();
            if (i == 0) {
                //  插入
                insert = connection.prepareStatement("insert into " + tableName
                        + "(fkey,ffield,fvalue,ftime,fexpire) values(?,?,?,now(),-1)");
                this.connectionFactory.parameter.set(insert, key, 1, 12);
                this.connectionFactory.parameter.set(insert, field, 2, 12);
                this.connectionFactory.parameter.set(insert, value, 3, 12);
                insert.execute();
            }
            commit(connection);
        } catch (Exception e) {
            rollback(connection);
            throw new DbSessionableCacheException(e, "put error, tableName: %s,sessionId: %s",
                    tableName, sessionId);
        } finally {
            // insert stays null when the update alone was enough, and release skips nulls.
            release(update, insert, connection);
        }
    }

    /**
     * Replaces the given fields of the session key in one transaction: rows for those field names
     * are deleted, then one fresh row per entry is inserted with ftime now() and fexpire -1.
     * Fields not in keyValues are left untouched. For {"a":"1","b":"2"}, the delete is "... where
     * ffield in (?,?) and fkey = ?" bound as a, b, key, followed by a two-row insert batch.
     */
    @Override
    public void putAll(String sessionId, Map<String, String> keyValues) {
        String tableName = TableName.getTableName(sessionId);
        String key = Executor.getKey(sessionId);
        // The iterator walks the entries once, filling both the insert batch and the values and
        // questionMark lists, so the delete's field list and placeholders match the batched rows
        // one to one.
        Set<Map.Entry<String, String>> entrySet = keyValues.entrySet();
        Iterator<Map.Entry<String, String>> iterator = entrySet.iterator();
        List<String> values = new ArrayList<String>(16);
        List<String> questionMark = new ArrayList<String>(16);
        Connection connection = null;
        PreparedStatement insertStatement = null;
        PreparedStatement deleteStatement = null;
        try {
            connection = this.connectionFactory.getConnection();
            String insert = "insert into " + tableName + "(fkey,ffield,fvalue,ftime,fexpire) values(?,?,?,now(),-1)";
            insertStatement = connection.prepareStatement(insert);
            while (iterator.hasNext()) {
                Map.Entry<String, String> entry = iterator.next();
                String entryKey = entry.getKey();
                String entryValue = entry.getValue();
                values.add(entryKey);
                questionMark.add("?");
                this.connectionFactory.parameter.set(insertStatement, key, 1, 12);
                this.connectionFactory.parameter.set(insertStatement, entryKey, 2, 12);
                this.connectionFactory.parameter.set(insertStatement, entryValue, 3, 12);
                // addBatch only queues the row. Nothing is inserted until executeBatch below,
                // which lets the delete run first even though the batch was built earlier.
                insertStatement.addBatch();
            }
            int size = values.size();
            // With an empty map no delete is built, since "in ()" would be invalid SQL; the empty
            // batch is still executed and committed.
            if (size > 0) {
                StringBuilder delete = new StringBuilder("delete from " + tableName + " where ffield in (");
                delete.append(String.join(",", questionMark)).append(") and fkey = ?");
                deleteStatement = connection.prepareStatement(delete.toString());
                // Field names take placeholders 1 to size in the order they were collected, and
                // the session key takes the last one, size + 1.
                for (int i = 0; i < size; i++)
                    this.connectionFactory.parameter.set(deleteStatement, values.get(i), i + 1, 12);
                this.connectionFactory.parameter.set(deleteStatement, key, size + 1, 12);
                deleteStatement.execute();
            }
            // Running the insert batch after the delete keeps a field from ending up with both its
            // old row and its new row.
            insertStatement.executeBatch();
            commit(connection);
        } catch (Exception e) {
            rollback(connection);
            throw new DbSessionableCacheException(e, "put error, tableName: %s,sessionId: %s",
                    tableName, sessionId);
        } finally {
            release(deleteStatement, insertStatement, connection);
        }
    }

    /**
     * Deletes the named fields of the session key, or every row of the session when no field names
     * are passed. params holds the key first and then each field, matching the placeholder order
     * of the built SQL. Keys ["x","y"] produce "where fkey = ? and ffield in (?,?)" bound as key,
     * x, y.
     */
    @Override
    public void remove(String sessionId, String... keys) {
        String tableName = TableName.getTableName(sessionId);
        String key = Executor.getKey(sessionId);
        // Sized keys.length + 1 so that slot 0 holds the key; an empty keys array leaves only the
        // key.
        String[] params = new String[keys.length + 1];
        params[0] = key;
        StringBuilder sql = (new StringBuilder("delete from ")).append(tableName).append(" where fkey = ?");
        // Skipping the in-clause when keys is empty avoids an empty "in ()" and widens the delete
        // to every row of the key.
        if (keys.length > 0) {
            List<String> questionMark = new ArrayList<String>(16);
            for (int i = 0; i < keys.length; i++) {
                params[i + 1] = keys[i];
                questionMark.add("?");
            }
            sql.append(" and ffield in (").append(String.join(",", questionMark)).append(")");
        }
        try {
            Connection con = this.connectionFactory.getConnection();
            Throwable throwable = null;
            try {
                PreparedStatement statement = con.prepareStatement(sql.toString());
                Throwable throwable1 = null;
                try {
                    for (int i = 0; i < params.length; i++)
                        this.connectionFactory.parameter.set(statement, params[i], i + 1, 12);
                    statement.execute();
                    // Commit runs inside the statement block, so it happens before the statement
                    // and connection are closed.
                    commit(con);
                } catch (Throwable throwable2) {
                    throwable1 = throwable2;
                    throw throwable2;
                } finally {
                    if (statement != null) {
                        if (throwable1 != null) {
                            try {
                                statement.close();
                            } catch (Throwable throwable2) {
                                throwable1.addSuppressed(throwable2);
                            }
                        } else {
                            statement.close();
                        }
                    }
                }
            } catch (Throwable throwable1) {
                throwable = throwable1;
                throw throwable1;
            } finally {
                if (con != null) {
                    if (throwable != null) {
                        try {
                            con.close();
                        } catch (Throwable throwable1) {
                            throwable.addSuppressed(throwable1);
                        }
                    } else {
                        con.close();
                    }
                }
            }
        } catch (Exception e) {
            throw new DbSessionableCacheException(e, "remove error, tableName: %s,sessionId: %s",
                    tableName, sessionId);
        }
    }

    // 更新key的过期时长
    @Override
    public void expireAfter(String sessionId, int second) {
        // Sets fexpire to second and resets ftime to now() on every row of the session key, so all
        // its fields share one expiry window counted from this call. A key with no rows updates
        // nothing and raises no error.
        String tableName = TableName.getTableName(sessionId);
        String key = Executor.getKey(sessionId);
        String sql = "update " + tableName + " set fexpire = ?,ftime = now() where fkey = ?";
        try {
            Connection con = this.connectionFactory.getConnection();
            Throwable throwable = null;
            try {
                PreparedStatement statement = con.prepareStatement(sql);
                Throwable throwable1 = null;
                try {
                    // The int is bound with type code 4, while every string in this class is bound
                    // with 12.
                    this.connectionFactory.parameter.set(statement, second, 1, 4);
                    this.connectionFactory.parameter.set(statement, key, 2, 12);
                    statement.executeUpdate();
                    commit(con);
                } catch (Throwable throwable2) {
                    throwable1 = throwable2;
                    throw throwable2;
                } finally {
                    if (statement != null) {
                        if (throwable1 != null) {
                            try {
                                statement.close();
                            } catch (Throwable throwable2) {
                                throwable1.addSuppressed(throwable2);
                            }
                        } else {
                            statement.close();
                        }
                    }
                }
            } catch (Throwable throwable1) {
                throwable = throwable1;
                throw throwable1;
            } finally {
                if (con != null) {
                    if (throwable != null) {
                        try {
                            con.close();
                        } catch (Throwable throwable1) {
                            throwable.addSuppressed(throwable1);
                        }
                    } else {
                        con.close();
                    }
                }
            }
        } catch (Exception e) {
            throw new DbSessionableCacheException(e, "expireAfter error, tableName: %s,sessionId: %s",
                    tableName, sessionId);
        }
    }

    // 删除过期的key
    @Override
    public void deleteExpired() {
        // Builds one delete per table known to TableName and runs them together through
        // executeBatch, so a failure is logged rather than thrown. The condition excludes rows
        // with fexpire -1, the value put, putAll and insert write, so this method never removes
        // them.
        Collection<String> tableNames = TableName.getAllTableName();
        List<String> sqls = new ArrayList<String>(tableNames.size());
        for (String tableName : tableNames) {
            String sql = "delete from " + tableName + " where DATEDIFF(ftime,now()) > fexpire and fexpire != -1";
            sqls.add(sql);
        }
        executeBatch(sqls);
    }

    // 删除旧值后插入新键值
    @Override
    public void insert(String key, String field, String value) {
        // Replaces one field with a delete followed by an insert, on one connection with a single
        // commit. Unlike put, it uses key directly as fkey without Executor.getKey and picks the
        // table from that same key. The new row always gets fexpire -1, even if the old row had an
        // expiry.
        String tableName = TableName.getTableName(key);
        String delete = "delete from " + tableName + " where fkey = ? and ffield = ?";
        String insert = "insert into " + tableName + "(fkey,ffield,fvalue,ftime,fexpire) values(?,?,?,now(),?)";
        Connection con = null;
        PreparedStatement deleteStatement = null;
        PreparedStatement statement = null;
        try {
            con = this.connectionFactory.getConnection();
            deleteStatement = con.prepareStatement(delete);
            this.connectionFactory.parameter.set(deleteStatement, key, 1, 12);
            this.connectionFactory.parameter.set(deleteStatement, field, 2, 12);
            // The delete must run first so the insert never adds a second row for the same key and
            // field.
            deleteStatement.execute();
            statement = con.prepareStatement(insert);
            this.connectionFactory.parameter.set(statement, key, 1, 12);
            this.connectionFactory.parameter.set(statement, field, 2, 12);
            this.connectionFactory.parameter.set(statement, value, 3, 12);
            // Here -1 is bound as a parameter, while put and putAll write it as a literal in the
            // SQL.
            this.connectionFactory.parameter.set(statement, -1, 4, 4);
            statement.execute();
            commit(con);
        } catch (Exception e) {
            rollback(con);
            throw new DbSessionableCacheException(e, "expireAfter error, tableName: %s,sessionId: %s",
                    tableName, key);
        } finally {
            release(deleteStatement, statement, con);
        }
    }

    /**
     * Propagates SQLException, so a failed commit lands in the caller's catch block and is rolled
     * back or wrapped there.
     */
    private void commit(Connection conn) throws SQLException {
        conn.commit();
    }

    /**
     * Removes each session id from the index bucket given by DbSessionableCache.getSessionIdsKey,
     * all on one connection with a single commit at the end. A failure triggers rollback before
     * that commit is reached and is only logged, so the caller is not told. An empty array just
     * commits with nothing done.
     */
    @Override
    public void delete(String... sessionIds) {
        Connection con = null;
        PreparedStatement statement = null;
        try {
            con = this.connectionFactory.getConnection();
            for (String sessionId : sessionIds) {
                String key = DbSessionableCache.getSessionIdsKey(sessionId);
                // The table is chosen from the bucket key, not from the session id, so ids in
                // different buckets may hit different tables within the same transaction.
                statement = con.prepareStatement("delete from " + TableName.getTableName(key) + " where fkey = ? and ffield = ?");
                // The bucket is fkey and the raw sessionId is ffield, as addSessionId inserts them.
                this.connectionFactory.parameter.set(statement, key, 1, 12);
                this.connectionFactory.parameter.set(statement, sessionId, 2, 12);
                statement.execute();
                // Each statement is closed inside the loop and its variable nulled. The finally
                // block then closes only a statement still open when an exception struck, and
                // never one twice.
                release(statement);
                statement = null;
            }
            commit(con);
        } catch (Exception e) {
            rollback(con);
            log.error("executeBatch error", e);
        } finally {
            release(statement, con);
        }
    }

    /**
     * Reports whether the session key has at least one row. Only the first row is read, and the
     * key counts as present when that row's fkey is non-null.
     */
    @Override
    public boolean exists(String sessionId) {
        String tableName = TableName.getTableName(sessionId);
        String sql = "select fkey from " + tableName + " where fkey = ?";
        try {
            Connection con = this.connectionFactory.getConnection();
            Throwable throwable = null;
            try {
                PreparedStatement statement = con.prepareStatement(sql);
                Throwable throwable1 = null;
                try {
                    this.connectionFactory.parameter.set(statement, Executor.getKey(sessionId), 1, 12);
                    ResultSet resultSet = statement.executeQuery();
                    Throwable throwable2 = null;
                    try {
                        if (resultSet.next()) {
                            String fkey = resultSet.getString("fkey");
                            // Returning here still runs the result-set, statement and connection
                            // finally blocks in turn.
                            return (fkey != null);
                        }
                    } catch (Throwable throwable3) {
                        throwable2 = throwable3;
                        throw throwable3;
                    } finally {
                        if (resultSet != null) {
                            if (throwable2 != null) {
                                try {
                                    resultSet.close();
                                } catch (Throwable throwable3) {
                                    throwable2.addSuppressed(throwable3);
                                }
                            } else {
                                resultSet.close();
                            }
                        }
                    }
                    // Reached only when the query returned no rows.
                    return false;
                } catch (Throwable throwable2) {
                    throwable1 = throwable2;
                    throw throwable2;
                } finally {
                    if (statement != null) {
                        if (throwable1 != null) {
                            try {
                                statement.close();
                            } catch (Throwable throwable2) {
                                throwable1.addSuppressed(throwable2);
                            }
                        } else {
                            statement.close();
                        }
                    }
                }
            } catch (Throwable throwable1) {
                throwable = throwable1;
                throw throwable1;
            } finally {
                if (con != null) {
                    if (throwable != null) {
                        try {
                            con.close();
                        } catch (Throwable throwable1) {
                            throwable.addSuppressed(throwable1);
                        }
                    } else {
                        con.close();
                    }
                }
            }
        } catch (Exception e) {
            throw new DbSessionableCacheException(e, "exists error, tableName: %s,sessionId: %s",
                    tableName, sessionId);
        }
    }
}
