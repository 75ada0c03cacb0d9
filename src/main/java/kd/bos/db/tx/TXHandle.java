/*
 * Owns one transaction connection, and close acts only once. It unbinds from TX, then commits, or
 * rolls back after markRollback. It always restores auto-commit and closes the connection, even
 * when commit fails; that failure is rethrown as KDException.
 */
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

/** 事务句柄：close 时提交（被标记回滚时回滚），并归还连接 */
public class TXHandle implements AutoCloseable {

    private final String name;
    private final Connection connection;
    /**
     * Once set there is no way to clear it; close will roll back.
     */
    private boolean rollback;
    private boolean closed;

    TXHandle(String name, Connection connection) {
        this.name = name;
        this.connection = connection;
    }

    public Connection getConnection() {
        return connection;
    }

    /** 标记回滚；DB 在语句失败时调用 */
    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        // A second close does nothing, so try-with-resources plus an explicit close will not
        // commit twice.
        if (closed) {
            return;
        }
        closed = true;
        // Unbinding first means the handle stops being current even if the commit throws.
        TX.unbind(this);
        try {
            if (rollback) {
                connection.rollback();
            } else {
                connection.commit();
            }
        } catch (SQLException e) {
            throw new KDException(e, BosErrorCode.systemError, "end transaction " + name + " failed: " + e.getMessage());
        } finally {
            try {
                connection.setAutoCommit(true);
                connection.close();
            } catch (SQLException ignore) {
                // 连接池会丢弃坏连接
            }
        }
    }
}
