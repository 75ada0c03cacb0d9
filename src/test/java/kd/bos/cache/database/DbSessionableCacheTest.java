/*
 * Checks the MariaDB session store in three ways. Connections from DbConnectionFactory must reach
 * the four sessionless tables and the three sessionable tables, each sessionable table with its
 * unique index. DbSessionableCache must round-trip the fields of one session, including its
 * expiry. The session-id registry must remove one id from a shared bucket without touching another
 * id there. Ids get a nanoTime suffix so runs do not clash, and each test removes what it wrote.
 */
package kd.bos.cache.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.Statement;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * Session store in MariaDB (alone mode): the KSQL driver, the pool and the tables, the session data
 * and the session-id registry.
 */
public class DbSessionableCacheTest {

    /**
     * A fresh instance rather than getInstance(); both work on the same tables.
     */
    private final DbSessionableCache cache = new DbSessionableCache();

    @Test
    public void poolThroughKsqlDriverCreatesTables() throws Exception {
        String table = TableName.getTableName("sqlstore-t-" + System.nanoTime());
        // Sessions are spread over three tables numbered 1 to 3.
        assertTrue(table, table.matches("t_sessionablecache_[123]"));
        try (Connection con = DbConnectionFactory.getInstance().getConnection();
             Statement st = con.createStatement()) {
            for (String type : new String[]{"string", "set", "list", "hash"}) {
                String name = TableName.getName(type);
                // Each value type has its own sessionless table, named by TableName.getName.
                assertEquals("t_sessionlesscache_" + type, name);
                // The query fails if the table is missing; its result is closed at once.
                st.executeQuery("select count(1) from " + name).close();
            }
            for (int i = 1; i <= 3; i++) {
                // Selects every column the store uses, so the query fails if any of them is
                // missing.
                st.executeQuery("select fkey, ftype, ffield, fvalue, ftime, fexpire from t_sessionablecache_" + i).close();
                // one row per session and field
                int unique = DB.query(DBRoute.log, "select count(distinct index_name) from information_schema.statistics"
                                + " where table_schema = database() and table_name = ? and index_name = ? and non_unique = 0",
                        new Object[]{"t_sessionablecache_" + i, "HA_SESSIONABLE_" + i}, rs -> rs.next() ? rs.getInt(1) : 0);
                // The schema query gives 1 only when an index named HA_SESSIONABLE_i exists on
                // table i and is unique; otherwise it gives 0.
                assertEquals(1, unique);
            }
        }
    }

    @Test
    public void sessionDataRoundTrip() {
        String sid = "sqlstore-s-" + System.nanoTime();
        cache.put(sid, "user.name", "alice");
        cache.put(sid, "user.id", "7");
        cache.put(sid, "lang", "zh");
        // The second put on "lang" replaces "zh", so the session still has three fields.
        cache.put(sid, "lang", "en");
        try {
            assertEquals("en", cache.get(sid, "lang"));
            // A missing field gives null at its position.
            assertEquals(Arrays.asList("en", null), cache.get(sid, new String[]{"lang", "none"}));
            assertEquals(3, cache.getAll(sid).size());
            assertEquals(new HashSet<>(Arrays.asList("user.name", "user.id", "lang")), new HashSet<>(cache.getKeys(sid)));
            assertEquals(new HashSet<>(Arrays.asList("user.name", "user.id")), new HashSet<>(cache.getKeysWithPrefix(sid, "user.")));
            assertTrue(cache.contains(sid, "lang"));
            assertTrue(cache.existsSession(sid));

            cache.remove(sid, "lang");
            // Both the single-field and the array form of remove are used; only user.name remains.
            cache.remove(sid, new String[]{"user.id"});
            assertFalse(cache.contains(sid, "lang"));
            assertEquals(1, cache.getAll(sid).size());

            cache.expireAfter(sid, 600);
            // expireAfter writes the seconds to fexpire on the session's rows, which are stored
            // under Executor.getKey(sid). The lambda gives 0 when there is no row.
            int expire = DB.query(DBRoute.log, "select fexpire from " + TableName.getTableName(sid) + " where fkey = ?",
                    new Object[]{Executor.getKey(sid)}, rs -> rs.next() ? rs.getInt(1) : 0);
            assertEquals(600, expire);
        } finally {
            cache.remove(sid);
        }
        // After remove(sid), neither the session nor any of its fields can be found.
        assertFalse(cache.existsSession(sid));
        assertNull(cache.get(sid, "user.name"));
    }

    @Test
    public void removeSessionIdRemovesOnlyThatIdFromItsBucket() {
        String base = "sqlstore-id-" + System.nanoTime();
        String first = base + "-0";
        String second = null;
        // Tries suffixes 1, 2 and so on until one maps to the same registry bucket as first, so
        // that both ids share a bucket.
        for (int i = 1; second == null; i++) {
            if (DbSessionableCache.getSessionIdsKey(base + "-" + i).equals(DbSessionableCache.getSessionIdsKey(first))) {
                second = base + "-" + i;
            }
        }
        cache.addSessionId(first, "acct");
        // Registry values are stored as given; both a plain account and the tenant@@@acct form
        // round-trip.
        cache.addSessionId(second, "tenant@@@acct");
        assertEquals("acct", registered(first));
        cache.removeSessionId(first);
        assertNull(registered(first));
        // The other id in the same bucket is still registered after first is removed.
        assertEquals("tenant@@@acct", registered(second));
        cache.removeSessionId(second);
        assertNull(registered(second));
    }

    /**
     * Reads the registry row directly: the bucket is the fkey and the session id is the ffield.
     * Returns null when there is no row.
     */
    private static String registered(String sid) {
        String bucket = DbSessionableCache.getSessionIdsKey(sid);
        return DB.query(DBRoute.log, "select fvalue from " + TableName.getTableName(bucket) + " where fkey = ? and ffield = ?",
                new Object[]{bucket, sid}, rs -> rs.next() ? rs.getString(1) : null);
    }
}
