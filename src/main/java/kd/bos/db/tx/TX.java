/*
 * Keeps a per-thread stack of transactions. requiresNew borrows a new connection from DB with
 * auto-commit off and pushes its handle. current returns the innermost handle, whose connection
 * DB.run uses, and TXHandle.close calls unbind to drop it. Nested handles hold separate
 * connections, so an inner commit is not undone by an outer rollback.
 */
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Deque;

import kd.bos.db.DB;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

/** 线程事务：requiresNew 绑定一个新连接（关闭自动提交），可嵌套，直到其 TXHandle 关闭 */
public class TX {

    private static final ThreadLocal<Deque<TXHandle>> STACK = new ThreadLocal<>();

    private TX() {
    }

    public static TXHandle requiresNew() {
        return requiresNew("requiresNew");
    }

    public static TXHandle requiresNew(String name) {
        Connection con = null;
        try {
            con = DB.getConnection();
            con.setAutoCommit(false);
        } catch (SQLException e) {
            // con is non-null here only when setAutoCommit failed after the borrow, so it is
            // closed back to the pool.
            if (con != null) {
                try {
                    con.close();
                } catch (SQLException ignore) {
                    // 原始异常更重要
                }
            }
            throw new KDException(e, BosErrorCode.systemError, "begin transaction " + name + " failed: " + e.getMessage());
        }
        TXHandle handle = new TXHandle(name, con);
        Deque<TXHandle> stack = STACK.get();
        if (stack == null) {
            stack = new ArrayDeque<>();
            STACK.set(stack);
        }
        // push adds at the head, so current's peek returns the most recently opened transaction.
        stack.push(handle);
        return handle;
    }

    /** 当前线程最内层的事务，没有时为 null */
    public static TXHandle current() {
        Deque<TXHandle> stack = STACK.get();
        return stack == null ? null : stack.peek();
    }

    static void unbind(TXHandle handle) {
        Deque<TXHandle> stack = STACK.get();
        if (stack != null) {
            // Removes the handle wherever it sits, so closing an outer handle first leaves the
            // inner one as current.
            stack.remove(handle);
            if (stack.isEmpty()) {
                // Dropping the empty stack leaves no ThreadLocal entry behind on the thread.
                STACK.remove();
            }
        }
    }
}
