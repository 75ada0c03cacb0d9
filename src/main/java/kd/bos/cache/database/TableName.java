/*
 * Maps cache sessions and cache data types to database table names, creating tables and indexes
 * the first time they are needed. For session data, getTableName turns the session id into a
 * runtime key through DbSessionableCache and builds one TableName per key. Its constructor creates
 * the numbered t_sessionablecache_ tables and a ConsistentHashingBucket that hashes each session
 * id onto one of them. For sessionless data, getName gives each of the types string, set, list and
 * hash one fixed table, created once per type. Both mappings live in static ConcurrentHashMaps,
 * and loading the class starts ExpireClearService.
 */
package kd.bos.cache.database;

import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.cache.redis.ConsistentHashingBucket;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

class TableName {
    private final static Log log = LogFactory.getLog(TableName.class);
    //表名前缀
    private static final String tableNamePre = "t_sessionablecache_";
    /**
     * Holds only the tables whose CREATE TABLE succeeded, so sessions are never hashed onto a
     * table whose creation threw.
     */
    private ConsistentHashingBucket tableNameBucket;

    /**
     * Read once, when the class loads, from the system property db.serversForSession.tableNum,
     * with 3 as the default. With the default the tables are t_sessionablecache_1 to
     * t_sessionablecache_3.
     */
    private static final int initTableNum = Integer.getInteger("db.serversForSession.tableNum", 3);

    //hash映射不同session下三张表名
    private static final Map<String, TableName> tableNameMap = new ConcurrentHashMap<>(8);

    /**
     * Template in which each tableVariable is replaced by the real table name. The IF NOT EXISTS
     * guard makes repeated runs from every new instance harmless.
     */
    private static final String createTableSql = "IF NOT EXISTS (SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = 'tableVariable') " +
            "CREATE TABLE tableVariable(" +
            "FKEY VARCHAR(1000) NOT NULL," +
            "FTYPE VARCHAR(10)," +
            "FFIELD VARCHAR(1000) NOT NULL," +
            "FVALUE CLOB NOT NULL," +
            "FTIME DATETIME NOT NULL," +
            "FEXPIRE INT DEFAULT -1" +
            ")";

    /**
     * Both placeholders are filled in by getCreateIndexSql. For i = 2 this becomes index
     * HA_SESSIONABLE_2 on t_sessionablecache_2, which keeps the index names distinct per table.
     */
    private static final String createIndexSql = "IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES WHERE KSQL_INDNAME = 'HA_SESSIONABLE_indexVariable') " +
            "CREATE UNIQUE INDEX HA_SESSIONABLE_indexVariable ON tableVariable (FKEY,FFIELD)";
    /**
     * Creates the tables one at a time. A failure is logged and the loop moves on to the next
     * number, so a partial failure still yields a bucket over the tables that were created.
     */
    private TableName() {
        List<String> tableNames = new ArrayList<>(initTableNum);
        for (int i = 1; i <= initTableNum; i++) {
            String tableName = tableNamePre + i;
            try {
                Executor.getExecutor().createTableOrIndex(getCreateTableSql(tableName));
                // The table is added before its index is created, so a failed index still leaves a
                // usable table in the bucket.
                tableNames.add(tableName);
                Executor.getExecutor().createTableOrIndex(getCreateIndexSql(i, tableName));
            } catch (Exception e) {
                log.error("init table error", e);
            }
        }
        this.tableNameBucket = new ConsistentHashingBucket(tableNames);
    }

    static {
        // Runs at class initialisation, so expiry cleanup starts on the first use of any static
        // member of this class.
        ExpireClearService.start();
    }

    /**
     * The first call for a runtime key runs the constructor's DDL inside computeIfAbsent, so
     * concurrent callers for that key wait and get the same instance. The session id, not the
     * runtime key, selects the bucket.
     */
    public static String getTableName(String sessionId) {
        String runtimeKey = DbSessionableCache.getRuntimeKey(sessionId);
        TableName tableName = tableNameMap.computeIfAbsent(runtimeKey, k -> new TableName());
        return tableName.get().getBucket(sessionId);
    }

    public ConsistentHashingBucket get() {
        return tableNameBucket;
    }

    /**
     * replaceAll treats its arguments as a regex and a replacement. The generated names contain no
     * $ or backslash, so they are inserted literally.
     */
    private static String getCreateTableSql(String tableName) {
        return createTableSql.replaceAll("tableVariable", tableName);
    }

    private static String getCreateIndexSql(int index, String tableName) {
        return createIndexSql.replaceAll("indexVariable", index + "").replaceAll("tableVariable", tableName);
    }

    /**
     * Builds a fresh list on each call, so the returned read-only view does not follow later
     * additions to the map.
     */
    public static Collection<String> getAllTableName() {
        List<String> allTables = new ArrayList<>(16);
        for (TableName value : tableNameMap.values()) {
            allTables.addAll(value.get().getBuckets());
        }
        return Collections.unmodifiableCollection(allTables);
    }

    //hash映射不同session下四种数据结构表
    private static final Map<String, String> tableNameMap_sessionLess = new ConcurrentHashMap<>(8);
    /**
     * Unknown types throw IllegalArgumentException from the mapping function. A failed CREATE
     * throws KDException. In both cases nothing is stored, so a later call tries again. A failed
     * index, in contrast, is only logged, and the name is still cached.
     */
    public static String getName(String type) {
        return tableNameMap_sessionLess.computeIfAbsent(type, key -> {
            final String tableName;
            String sql = "";
            switch (key) {
                case "string":
                    tableName = "t_sessionlesscache_string";
                    // The string and set tables have the same columns. The list table adds FINDEX
                    // and the hash table adds FFIELD. All four default FEXPIRE to 3600.
                    sql = "IF NOT EXISTS (SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = '" + tableName + "') CREATE TABLE " + tableName + "( " +
                            "FKEY VARCHAR(2000) NOT NULL," +
                            "FVALUE CLOB NOT NULL," +
                            "FTIME DATETIME NOT NULL," +
                            "FEXPIRE INT DEFAULT 3600" +
                            ");";
                    break;
                case "set":
                    tableName = "t_sessionlesscache_set";
                    sql = "IF NOT EXISTS (SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = '" + tableName + "') CREATE TABLE " + tableName + "( " +
                            "FKEY VARCHAR(2000) NOT NULL," +
                            "FVALUE CLOB NOT NULL," +
                            "FTIME DATETIME NOT NULL," +
                            "FEXPIRE INT DEFAULT 3600" +
                            ");";
                    break;
                case "list":
                    tableName = "t_sessionlesscache_list";
                    sql = "IF NOT EXISTS (SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = '" + tableName + "') CREATE TABLE " + tableName + "(" +
                            "FKEY VARCHAR(2000) NOT NULL," +
                            "FINDEX INT NOT NULL," +
                            "FVALUE CLOB NOT NULL," +
                            "FTIME DATETIME NOT NULL," +
                            "FEXPIRE INT DEFAULT 3600" +
                            ");";
                    break;
                case "hash":
                    tableName = "t_sessionlesscache_hash";
                    sql = "IF NOT EXISTS (SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = '" + tableName + "') CREATE TABLE " + tableName + "(" +
                            "FKEY VARCHAR(2000) NOT NULL," +
                            "FFIELD VARCHAR(2000) NOT NULL," +
                            "FVALUE CLOB NOT NULL," +
                            "FTIME DATETIME NOT NULL," +
                            "FEXPIRE INT DEFAULT 3600" +
                            ");";
                    break;
                default:
                    throw new IllegalArgumentException(key);
            }

            // Uses its own connection and commits explicitly, so the new table is committed before
            // its name is cached.
            try (Connection connection = DbConnectionFactory.getInstance().getConnection();
                 Statement statement = connection.createStatement()
            ) {
                statement.execute(sql);
                connection.commit();
            } catch (Exception e) {
                log.error("create table error,tableName: " + tableName);
                throw new KDException(BosErrorCode.systemError, e);
            }
            // A unique fkey makes DbLock's insert fail while the lock row exists. A failure (e.g.
            // rows already repeating a key) is logged and leaves the table usable.
            if ("string".equals(key)) {
                try {
                    Executor.getExecutor().createTableOrIndex("IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES WHERE KSQL_INDNAME = 'HA_SESSIONLESS_string') "
                            + "CREATE UNIQUE INDEX HA_SESSIONLESS_string ON " + tableName + " (FKEY)");
                } catch (Exception e) {
                    log.error("create index error,tableName: " + tableName, e);
                }
            }
            return tableName;
        });
    }


    /**
     * A read-only view over the map's live values, so it includes only types already requested
     * through getName and grows as more are created.
     */
    public static Collection<String> getAllSessionlessTable() {
        return Collections.unmodifiableCollection(tableNameMap_sessionLess.values());
    }

}
