/*
 * Runs SQL for every DBRoute against one lazily built Hikari pool. execute, executeBatch and query
 * wrap their JDBC work in run. run counts the statement and uses the innermost thread
 * transaction's connection if TX has one, or else a pooled connection it closes afterwards. It
 * turns failures into KDException and marks the transaction for rollback. bind maps positional
 * parameters, with special cases for SqlParameter and dates.
 */
package kd.bos.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;
import java.util.List;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

/** 数据库访问入口：所有路由共用一个库（db.url/db.user/db.password），经 KSQL 驱动执行；线程上有 TX 时加入该事务 */
public class DB {

    /**
     * volatile so the double-checked creation in getConnection publishes a fully built pool.
     */
    private static volatile HikariDataSource dataSource;

    private DB() {
    }

    public static boolean execute(DBRoute route, String sql) {
        return execute(route, sql, null);
    }

    /** 执行成功返回 true，失败抛 KDException */
    public static boolean execute(DBRoute route, String sql, Object[] params) {
        return run(route, sql, con -> {
            try (PreparedStatement ps = con.prepareStatement(sql)) {
                bind(ps, params);
                ps.execute();
                return true;
            }
        });
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        return run(route, sql, con -> {
            try (PreparedStatement ps = con.prepareStatement(sql)) {
                // The same statement is reused; each row's parameters overwrite the last before
                // addBatch, and an empty list runs an empty batch.
                for (Object[] params : paramsList) {
                    bind(ps, params);
                    ps.addBatch();
                }
                return ps.executeBatch();
            }
        });
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        return run(route, sql, con -> {
            try (PreparedStatement ps = con.prepareStatement(sql)) {
                bind(ps, params);
                try (ResultSet rs = ps.executeQuery()) {
                    // The handler sees the ResultSet only while it is open; it is closed as soon
                    // as handle returns.
                    return handler.handle(rs);
                }
            }
        });
    }

    /** 从连接池取一个新连接（自动提交），供 TX 开启事务使用 */
    public static Connection getConnection() throws SQLException {
        HikariDataSource ds = dataSource;
        if (ds == null) {
            // Re-read under the lock so only one thread builds the pool; if createDataSource
            // throws, the field stays null and the next call tries again.
            synchronized (DB.class) {
                ds = dataSource;
                if (ds == null) {
                    ds = dataSource = createDataSource();
                }
            }
        }
        return ds.getConnection();
    }

    private static HikariDataSource createDataSource() throws SQLException {
        String url = System.getProperty("db.url");
        if (url == null || url.isEmpty()) {
            throw new SQLException("setting db.url is missing");
        }
        HikariConfig config = new HikariConfig();
        config.setPoolName("kd.bos.db.DB");
        config.setDriverClassName("kd.bos.ksql.shell.Driver");
        config.setJdbcUrl(url);
        config.setUsername(System.getProperty("db.user"));
        config.setPassword(System.getProperty("db.password"));
        // Each open TXHandle holds one of these ten connections until closed.
        config.setMaximumPoolSize(10);
        config.setMinimumIdle(1);
        // 库不可用时也能建池，连接在首次使用时再报错
        config.setInitializationFailTimeout(-1);
        return new HikariDataSource(config);
    }

    private interface Work<T> {
        T apply(Connection con) throws Exception;
    }

    private static <T> T run(DBRoute route, String sql, Work<T> work) {
        // Counted before running, so failing statements are counted too.
        DBLimiter.record();
        TXHandle tx = TX.current();
        try {
            if (tx != null) {
                // The transaction's connection is left open here; TXHandle.close commits or rolls
                // back and returns it.
                return work.apply(tx.getConnection());
            }
            try (Connection con = getConnection()) {
                return work.apply(con);
            }
        } catch (Exception e) {
            if (tx != null) {
                // Any failure, including one thrown by a ResultSetHandler, dooms the current
                // transaction, but the caller still has to close its handle.
                tx.markRollback();
            }
            // KDException passes through unchanged; anything else is wrapped with the route,
            // message and SQL text.
            if (e instanceof KDException) {
                throw (KDException) e;
            }
            throw new KDException(e, BosErrorCode.systemError, "db route " + route + ": " + e.getMessage() + ", sql: " + sql);
        }
    }

    private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        if (params == null) {
            return;
        }
        for (int i = 0; i < params.length; i++) {
            Object value = params[i];
            // JDBC positions are 1-based: params[0] fills the first placeholder.
            int index = i + 1;
            if (value instanceof SqlParameter) {
                SqlParameter p = (SqlParameter) value;
                value = p.getValue();
                int type = p.getSqlType();
                // A typed null keeps its declared type; an untyped null below uses Types.NULL.
                if (value == null) {
                    ps.setNull(index, type);
                    continue;
                }
                // Date values and DATE or TIMESTAMP types fall through to the untyped branches: a
                // Date with type DATE is bound with setTimestamp, while a String with type DATE
                // reaches setObject without a type.
                if (!(value instanceof Date) && type != Types.DATE && type != Types.TIMESTAMP) {
                    ps.setObject(index, value, type);
                    continue;
                }
            }
            if (value == null) {
                ps.setNull(index, Types.NULL);
            } else if (value instanceof Date) {
                // java.util.Date 与 Types.DATE 都按时间戳绑定，保留时分秒
                ps.setTimestamp(index, new Timestamp(((Date) value).getTime()));
            } else if (value instanceof Long) {
                ps.setLong(index, (Long) value);
            } else {
                ps.setObject(index, value);
            }
        }
    }
}
