/*
 * Counts SQL statements per thread between init and end. DB.run calls record for each statement,
 * and end clears the counter and logs a warning when the count exceeds db.limiter.warncount, 1000
 * by default.
 */
package kd.bos.db;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/** 请求级数据库访问计数：init 开始计数，end 结束并在语句数超限时告警 */
public class DBLimiter {

    private static final Log log = LogFactory.getLog(DBLimiter.class);
    private static final ThreadLocal<int[]> COUNTER = new ThreadLocal<>();

    private DBLimiter() {
    }

    public static void init() {
        // A one-element array acts as a mutable int, so record increments it without setting the
        // ThreadLocal again; calling init again restarts at zero.
        COUNTER.set(new int[1]);
    }

    /** DB 每执行一条语句调用一次；未 init 的线程不计数 */
    static void record() {
        int[] counter = COUNTER.get();
        if (counter != null) {
            counter[0]++;
        }
    }

    public static void end() {
        int[] counter = COUNTER.get();
        COUNTER.remove();
        // Read on every end call; with the default, 1001 statements warn and 1000 do not.
        int warnCount = Integer.getInteger("db.limiter.warncount", 1000);
        if (counter != null && counter[0] > warnCount) {
            log.warn("too many sql statements in one request: " + counter[0] + " > " + warnCount);
        }
    }
}
