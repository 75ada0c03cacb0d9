/*
 * Drives SessionLessExecutor through one key per test instance. It covers strings and bytes with
 * expiries, counters, hash fields, list indexing, inserts and range removal, a row lock, sets, and
 * resetting an expiry. The hash tests use hex-encoded strings. Some tests move ftime back with SQL
 * to check time-based behaviour. cleanUp removes the key and key-h2 after each test.
 */
package kd.bos.cache.database;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDException;
import kd.bos.util.HexUtils;

/**
 * Sessionless store in MariaDB: strings, counters, hashes, lists, sets, keys and expiry.
 */
public class SessionLessExecutorTest {

    private final SessionLessExecutor store = SessionLessExecutor.instance;
    /**
     * JUnit builds a new instance for each test, so each test gets its own key.
     */
    private final String key = "sqlstore-sl-" + System.nanoTime() + "-k";

    @After
    public void cleanUp() {
        store.remove(new String[]{key, key + "-h2"});
    }

    private static String hex(String s) {
        return HexUtils.toHex(s.getBytes());
    }

    /**
     * Reads fexpire directly; gives 0 when there is no row.
     */
    private static int expireOf(String table, String key) {
        return DB.query(DBRoute.log, "select fexpire from " + table + " where fkey = ?", new Object[]{key},
                rs -> rs.next() ? rs.getInt(1) : 0);
    }

    @Test
    public void stringsBytesAndCounters() {
        store.put(key, hex("hello"));
        assertEquals(hex("hello"), store.get(key));
        assertTrue(store.contains(key));
        // The byte overload replaces the string under the same key, with 60 seconds to live.
        store.put(key, new byte[]{1, 2, 3}, 60);
        assertArrayEquals(new byte[]{1, 2, 3}, store.getByteValue(key));
        store.put(key, hex("x"), 2, TimeUnit.MINUTES);
        // Two minutes are stored as 120, so fexpire holds seconds.
        assertEquals(120, expireOf("t_sessionlesscache_string", key));
        store.remove(key);
        assertFalse(store.contains(key));

        // After removal, a counter starts again at 1; adding 5 gives 6, and decr gives 5.
        assertEquals(1, store.inc(key));
        assertEquals(6, store.incrBy(key, 5));
        assertEquals(5, store.decr(key));
        // a counter back at zero is still one row
        assertEquals(0, store.incrBy(key, -5));
        assertEquals(1, store.inc(key));
        assertEquals(2, store.inc(key));
        assertEquals(3, store.inc(key));
    }

    @Test
    public void hashesAndTheirKeys() {
        // The map overload adds g1 next to f1 and does not replace the hash.
        store.put(key, hex("f1"), hex("v1"));
        store.put(key, Collections.singletonMap(hex("g1"), hex("w1")));
        store.put(key + "-h2", hex("other"), hex("o"));
        assertEquals(hex("v1"), store.get(key, hex("f1")));
        assertEquals(Arrays.asList(hex("v1"), hex("w1")), store.get(key, new String[]{hex("f1"), hex("g1")}));
        assertEquals(2, store.getAll(key).size());
        assertEquals(new HashSet<>(Arrays.asList(hex("f1"), hex("g1"))), new HashSet<>(store.getKeys(key)));
        // hex("g") is a prefix of hex("g1"), since each byte becomes two hex characters, so only
        // g1 matches.
        assertEquals(Collections.singletonList(hex("g1")), store.getKeysWithPrefix(key, hex("g")));
        // The key-prefix overload lists matching keys: here the key itself and key-h2.
        assertEquals(new HashSet<>(Arrays.asList(key, key + "-h2")), new HashSet<>(store.getKeysWithPrefix(key)));
        store.remove(key, hex("f1"));
        assertFalse(store.contains(key, hex("f1")));
        assertTrue(store.contains(key, hex("g1")));
    }

    @Test
    public void listsKeepIndexOrder() {
        // addList returns the list length after the add, here 3.
        assertEquals(3, store.addList(key, new String[]{"a", "b", "c"}));
        assertEquals("a", store.getListObject(key, 0));
        // The range is inclusive: indexes 1 to 2 give b and c.
        assertArrayEquals(new String[]{"b", "c"}, store.getList(key, 1, 2));
        store.addList(key, new String[]{"d"});
        // Returns the 2 items inserted and places them before index 2, giving a, b, x, y, c, d.
        assertEquals(2, store.insertList(key, 2, new String[]{"x", "y"}));
        assertArrayEquals(new String[]{"a", "b", "x", "y", "c", "d"}, store.getList(key));
        // a row written a minute ago is still changed
        DB.execute(DBRoute.log, "update t_sessionlesscache_list set ftime = ? where fkey = ?",
                new Object[]{new Date(System.currentTimeMillis() - 60_000L), key});
        // Index 1 ("b") becomes "z"; the length stays 6.
        store.setListObject(key, 1, "z");
        assertEquals("z", store.getListObject(key, 1));
        assertEquals(6, store.getListLength(key));
        // resetList replaces the whole list with the given items.
        store.resetList(key, new String[]{"r"}, 60, TimeUnit.SECONDS);
        assertArrayEquals(new String[]{"r"}, store.getList(key));
    }

    @Test
    public void removeListObjectsRemovesCountItems() {
        store.addList(key, new String[]{"a", "b", "c", "d", "e", "f"});
        // Starting at index 3, two items (d and e) are removed, leaving a, b, c, f.
        store.removeListObjects(key, 3, 2);
        assertArrayEquals(new String[]{"a", "b", "c", "f"}, store.getList(key));
        // Removes the item at index 1 ("b").
        store.removeListObject(key, 1);
        assertArrayEquals(new String[]{"a", "c", "f"}, store.getList(key));
    }

    @Test
    public void aHeldLockRefusesASecondLockRow() {
        // The lock is held as a row in the string table under "sessionLess_lock_key_" plus the
        // key, so a second insert of that fkey is rejected while the lock is held.
        SessionLessExecutor.DbLock lock = SessionLessExecutor.DbLock.create(key);
        assertTrue(lock.lock());
        try {
            DB.execute(DBRoute.log, "insert into t_sessionlesscache_string(fkey,fvalue,ftime,fexpire) values(?,'lock',now(),600)",
                    new Object[]{"sessionLess_lock_key_" + key});
            fail("second lock row written");
        } catch (KDException expected) {
            // the key is held
        } finally {
            // Unlocked in finally, so the lock row does not outlive the test.
            lock.unlock();
        }
    }

    @Test
    public void sets() {
        store.addToSet(key, new String[]{"m1", "m2", "m3"});
        // Adding m2 again does not duplicate it; this overload also takes 60 seconds to live.
        store.addToSet(key, new String[]{"m2"}, 60, TimeUnit.SECONDS);
        store.removeSetValues(key, new String[]{"m1"});
        assertEquals(new HashSet<>(Arrays.asList("m2", "m3")), new HashSet<>(Arrays.asList(store.getSetValues(key))));
        // m1 was removed, so two members remain.
        assertEquals(2, store.getSetLength(key));
    }

    @Test
    public void expireAfterCountsFromNow() {
        store.put(key, new byte[]{1}, 3600);
        // written half an hour ago: 10 minutes from then are past, 10 minutes from now are not
        DB.execute(DBRoute.log, "update t_sessionlesscache_string set ftime = ? where fkey = ?",
                new Object[]{new Date(System.currentTimeMillis() - 1_800_000L), key});
        // The stored value is 600 seconds. The key survives deleteExpired, so these seconds count
        // from now rather than from the old ftime.
        store.expireAfterImmediateEffect(key, 10, TimeUnit.MINUTES);
        assertEquals(600, expireOf("t_sessionlesscache_string", key));
        store.deleteExpired();
        assertTrue(store.contains(key));

        // One hour is stored as 3600 seconds.
        store.expireAfter(key, 1, TimeUnit.HOURS);
        assertEquals(3600, expireOf("t_sessionlesscache_string", key));
    }
}
