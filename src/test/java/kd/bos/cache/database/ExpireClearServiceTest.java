/*
 * Sets up three keys across the session and sessionless stores and moves their ftime one hour
 * back. It then polls for up to 10 seconds until the purge thread deletes the expired key from
 * both stores. The session with no expiry and the string with a 7200-second expiry must survive.
 * The finally block removes the survivors.
 */
package kd.bos.cache.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Date;

import org.junit.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * The purge thread that TableName starts deletes rows whose fexpire seconds have passed since
 * ftime, and keeps rows with fexpire -1.
 */
public class ExpireClearServiceTest {

    @Test
    public void purgeDeletesExpiredRowsAndKeepsOthers() throws InterruptedException {
        DbSessionableCache cache = DbSessionableCache.getInstance();
        SessionLessExecutor store = SessionLessExecutor.instance;
        String base = "sqlstore-purge-" + System.nanoTime();
        String expired = base + "-expired";
        String forever = base + "-forever";
        String notYet = base + "-notyet";
        cache.put(expired, "k", "v");
        cache.expireAfter(expired, 600);
        // No expiry is set on this session, so it must outlive the purge.
        cache.put(forever, "k", "v");
        // The same name in the sessionless string store, with 600 seconds, so the purge is checked
        // on both stores.
        store.put(expired, new byte[]{1}, 600);
        store.put(notYet, new byte[]{1}, 7200);
        // an hour ago: past 600 seconds, not past 7200 (nor past 600 minutes or days)
        Date hourAgo = new Date(System.currentTimeMillis() - 3_600_000L);
        for (String sid : new String[]{expired, forever}) {
            DB.execute(DBRoute.log, "update " + TableName.getTableName(sid) + " set ftime = ? where fkey = ?",
                    new Object[]{hourAgo, Executor.getKey(sid)});
        }
        DB.execute(DBRoute.log, "update t_sessionlesscache_string set ftime = ? where fkey in (?, ?)",
                new Object[]{hourAgo, expired, notYet});
        try {
            long end = System.currentTimeMillis() + 10_000;
            // The purge runs on its own thread, so the test polls every 100 ms until both copies
            // of the expired key are gone or 10 seconds pass.
            while ((cache.existsSession(expired) || store.contains(expired)) && System.currentTimeMillis() < end) {
                Thread.sleep(100);
            }
            assertFalse(cache.existsSession(expired));
            assertFalse(store.contains(expired));
            // Reading forever's field shows that rows without an expiry were kept.
            assertEquals("v", cache.get(forever, "k"));
            assertTrue(store.contains(notYet));
        } finally {
            cache.remove(forever);
            store.remove(notYet);
        }
    }
}
