/*
 * Drives DBExecutor and the session DBUtils through the platform DB layer. The first test writes
 * fields under one key, overwrites a field, writes several at once, reads them singly, in batches,
 * in full and by prefix, and removes one. It then sets an expiry, moves ftime back an hour and
 * expects deleteExpired to drop the key. The second test writes through DBUtils' single and batch
 * inserts, reads the rows back, and checks that a delete made in TX.requiresNew stays invisible to
 * another thread until the handle closes.
 */
package kd.bos.cache.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlParameter;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dc.api.model.Account;
import kd.bos.session.service.DBUtils;

/**
 * The platform DB layer (kd.bos.db.DB, TX) on MariaDB through the KSQL driver, as DBExecutor and
 * the session DBUtils use it.
 */
public class DBExecutorTest {

    @Test
    public void dbExecutorOnItsTables() {
        DBExecutor executor = DBExecutor.instance;
        String sid = "sqlstore-dbx-" + System.nanoTime();
        executor.put(sid, "a.1", "x");
        // The second put on the same field replaces "x"; the read below expects "y".
        executor.put(sid, "a.1", "y");
        Map<String, String> values = new HashMap<>();
        values.put("a.2", "z");
        values.put("b", "w");
        executor.putAll(sid, values);
        assertEquals("y", executor.query(sid, "a.1"));
        // A field that is missing gives null at its own position in the result list.
        assertEquals(Arrays.asList("w", null), executor.query(sid, new String[]{"b", "none"}));
        // Three fields remain: a.1, a.2 and b.
        assertEquals(3, executor.queryAll(sid).size());
        assertEquals(new HashSet<>(Arrays.asList("a.1", "a.2")), new HashSet<>(executor.getKeysWithPrefix(sid, "a.")));
        executor.remove(sid, "b");
        assertEquals(2, executor.queryAll(sid).size());

        executor.expireAfter(sid, 600);
        // With ftime one hour back and a 600-second expiry, the key is past due.
        // Executor.getKey(sid) gives the fkey under which sid's rows are stored.
        DB.execute(DBRoute.log, "update " + TableName.getTableName(sid) + " set ftime = ? where fkey = ?",
                new Object[]{new Date(System.currentTimeMillis() - 3_600_000L), Executor.getKey(sid)});
        executor.deleteExpired();
        assertFalse(executor.exists(sid));
    }

    @Test
    public void dbUtilsRunInOneTransactionCommittedOnClose() throws Exception {
        Account account = new Account("sqlstore-acct", "sqlstore-tenant", null);
        String key = "sqlstore-dbu-" + System.nanoTime();
        // The same table that TableName picks for this key, so the inserts and the read below all
        // use it.
        String table = TableName.getTableName(key);
        String insert = "insert into " + table + "(fkey,ffield,fvalue,ftime,fexpire) values(?,?,?,?,?)";
        Date time = new Date(1700000000000L);
        DBUtils.execute(account, DBRoute.log, insert, new Object[]{key, "f0", "v0", new Date(), -1});
        List<Object[]> rows = new ArrayList<>();
        // The time is passed as a SqlParameter typed Types.DATE, yet the read below expects the
        // full millisecond value 1700000000000 back.
        rows.add(new Object[]{key, "f1", "v1", new SqlParameter(":ftime", Types.DATE, time), -1});
        DBUtils.executeBatch(account, DBRoute.log, insert, rows);
        List<String> read = DBUtils.query(account, DBRoute.log, "select ffield, ftime from " + table + " where fkey = ? order by ffield",
                new Object[]{key}, rs -> {
                    List<String> r = new ArrayList<>();
                    while (rs.next()) {
                        r.add(rs.getString(1));
                        if ("f1".equals(rs.getString(1))) {
                            assertEquals(time.getTime(), rs.getTimestamp(2).getTime());
                        }
                    }
                    return r;
                });
        assertEquals(Arrays.asList("f0", "f1"), read);

        // The delete runs in a new transaction that is only committed when try-with-resources
        // closes the handle.
        try (TXHandle tx = TX.requiresNew()) {
            DB.execute(DBRoute.log, "delete from " + table + " where fkey = ?", new Object[]{key});
            // The other thread does not share this transaction, so it still counts 2 rows.
            assertEquals(2, countOnOtherThread(table, key));
        }
        // After the handle closes, the delete is committed and the count is 0.
        assertEquals(0, countOnOtherThread(table, key));
    }

    /**
     * The query runs on a fresh thread so that it does not join the caller's open transaction. It
     * gives -1 only if the result has no row.
     */
    private static int countOnOtherThread(String table, String key) throws InterruptedException {
        int[] count = new int[1];
        Thread thread = new Thread(() -> count[0] = DB.query(DBRoute.log, "select count(1) from " + table + " where fkey = ?",
                new Object[]{key}, rs -> rs.next() ? rs.getInt(1) : -1));
        thread.start();
        thread.join();
        return count[0];
    }
}
