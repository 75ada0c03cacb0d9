/*
 * Exercises SessionManager and SessionQuery against the configured Redis and the basedata
 * database. Each test creates sessions through one of the newSession forms, then reads back Redis
 * keys and their TTLs, the session-id registry, the cached user line and, with DB sync on, the
 * T_BAS_SESSIONS row. The helpers are static and package-visible so SessionWebTest can reuse them.
 * prop records each property's first prior value so restore can put them back after every test;
 * restore also drops the request context. Rows are polled with await, because they appear some
 * time after the call.
 */
package kd.bos.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;

import kd.bos.cache.redis.RedisSessionableCache;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.encrypt.Encrypters;
import kd.bos.testutil.SystemProperties;
import redis.clients.jedis.Jedis;

/** 会话的创建、结束、读写、复制与查询，落到 Redis 与 MariaDB */
public class SessionManagerTest {

    static final String ACC = "100001";
    /**
     * Holds each key's value from before its first change in the current test; putIfAbsent keeps a
     * second prop call on the same key from saving the test's own value.
     */
    static final Map<String, String> saved = new HashMap<>();

    static void prop(String key, String value) {
        saved.putIfAbsent(key, System.getProperty(key));
        System.setProperty(key, value);
    }

    @After
    public void restore() {
        saved.forEach(SystemProperties::setOrClear);
        saved.clear();
        RequestContext.set(null);
    }

    static String uid() {
        // Ten-digit random user id between 1000000000 and 9000000000, so it parses as a long for
        // fuserid and keeps runs apart.
        return String.valueOf(ThreadLocalRandom.current().nextLong(1_000_000_000L, 9_000_000_000L));
    }

    static void bind(String tenantId) {
        RequestContext rc = RequestContext.create();
        rc.setTenantId(tenantId);
        rc.setAccountId(ACC);
    }

    static Map<String, String> info(String userId) {
        Map<String, String> m = new HashMap<>();
        String[] kv = {"tenantId", "ierp", "accountId", ACC, "userId", userId, "orgId", "11", "client", "web",
            "loginIP", "10.0.0.9,10.0.0.1", "loginTime", "2030-01-01 10:00:00"};
        // kv alternates key and value; loginIP holds two addresses, and only the first appears in
        // the cached user line.
        for (int i = 0; i < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
        return m;
    }

    static long ttl(String key) {
        // Connects directly to the session Redis named by redis.serversForSession; Redis TTL gives
        // seconds left, -1 for no expiry and -2 for a missing key.
        try (Jedis j = new Jedis(URI.create(System.getProperty("redis.serversForSession")))) {
            return j.ttl(key);
        }
    }

    /** 会话 id 登记表中的值：读遍 16 个桶，轮读的位置回到原处 */
    static String registered(String sid) {
        // getOrDefault keeps the last value found, so the result is the entry from whichever
        // bucket holds sid, or null if none does.
        RedisSessionableCache cache = new RedisSessionableCache();
        String v = null;
        for (int i = 0; i < 16; i++) {
            v = cache.getPartSessionIdsWithAccountId().getOrDefault(sid, v);
        }
        return v;
    }

    static String attr(String sid, String key) {
        return SessionDAOFactory.getSessionDAO(sid).getAttribute(key);
    }

    /** T_BAS_SESSIONS 中按 fid = encode(sid) 找到的行：fid, fkdcsrftoken, fuserid, fexpiredtime(毫秒)；没有时为空 */
    static List<Object> row(String sid) {
        return DB.query(DBRoute.basedata, "select fid, fkdcsrftoken, fuserid, fexpiredtime from T_BAS_SESSIONS where fid = ?",
            new Object[] {Encrypters.encode(sid)}, rs -> rs.next()
                ? Arrays.asList(rs.getString(1), rs.getString(2), rs.getLong(3), rs.getTimestamp(4).getTime())
                : Collections.emptyList());
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        // Polls every 100 ms and fails once 8 seconds pass without done returning true.
        for (long end = System.currentTimeMillis() + 8000; !done.getAsBoolean(); Thread.sleep(100)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
        }
    }

    @Test
    public void everyNewSessionFormStoresRegistersAndCaches() {
        // A tenant-prefixed timeout of 1234 seconds must bring the Session- key's TTL to just
        // under 1234, while the LOGIN_DATA_2 user key lasts over 2400 seconds.
        prop("ierp_session.timeout.seconds", "1234");
        String user = uid();
        Map<String, String> info = info(user);
        String sid = SessionManager.newSession(info);
        // Ids from the map form are the account id, an underscore and 100 letters or digits.
        assertTrue(sid.matches("100001_[A-Za-z0-9]{100}"));
        assertEquals(user, attr(sid, "userId"));
        // kdCsrfToken is read from info after newSession, so the call fills that entry in the
        // caller's map.
        assertEquals(info.get("kdCsrfToken"), attr(sid, "kdCsrfToken"));
        assertTrue(ttl("Session-" + sid) > 1200 && ttl("Session-" + sid) <= 1234);
        assertEquals("ierp@@@100001", registered(sid));
        // The cached line is userId, orgId, client, accountId, tenantId and the first login IP,
        // comma separated.
        assertEquals(user + ",11,web,100001,ierp,10.0.0.9", SessionManager.getUserIdFromCach(sid));
        assertTrue(ttl("LOGIN_DATA_2:user_id-" + sid) > 2400);

        SessionInfo si = SessionManager.getSessionInfo(info(user));
        // The explicit timeouts 77 and 88 cap those TTLs, while s2 uses the 1234-second setting.
        String s2 = SessionManager.newSession(si), s3 = SessionManager.newSession(si, 77);
        String s4 = SessionManager.newSession("ierp", ACC, user, 88);
        assertTrue(ttl("Session-" + s2) > 1200 && ttl("Session-" + s3) <= 77 && ttl("Session-" + s4) <= 88);
        assertEquals("ierp@@@100001", registered(s4));

        // This form yields a bare 100-character id, registers only the tenant id, and caches null
        // for client and account.
        String s5 = SessionManager.newSession("12", "ierp", user, "bob", "open1", "10.0.0.2");
        assertEquals(100, s5.length());
        assertEquals("bob", attr(s5, "userName"));
        assertEquals("ierp", registered(s5));
        assertEquals(user + ",12,null,null,ierp,10.0.0.2", SessionManager.getUserIdFromCach(s5));
        for (String s : new String[] {sid, s2, s3, s4, s5}) SessionManager.removeSession(s);
    }

    @Test
    public void syncSwitchIsTenantScopedAndRowIdIsEncoded() throws Exception {
        // DB sync is switched on only under the ierp prefix, so the session made while bound to
        // tenant other gets no row.
        prop("ierp_bos.svc.session.isSyncDB", "true");
        String user = uid();
        bind("other");
        String off = SessionManager.newSession(info(user));
        bind("ierp");
        Map<String, String> info = info(user);
        String sid = SessionManager.newSession(info);
        await(() -> !row(sid).isEmpty());
        List<Object> r = row(sid);
        assertEquals(sid, Encrypters.decode((String) r.get(0)));
        assertEquals(info.get("kdCsrfToken"), Encrypters.decode((String) r.get(1)));
        assertEquals(Long.parseLong(user), r.get(2));
        // The expiry column lies one hour after the login time in info.
        assertEquals(java.sql.Timestamp.valueOf("2030-01-01 11:00:00").getTime(), r.get(3));
        assertTrue(row(off).isEmpty());
        assertEquals(Collections.singletonList(sid), SessionQuery.getUserSessions(ACC, user));

        SessionManager.removeSession(sid);
        // Removal clears the stored attributes and the cached user line, and the row disappears
        // later.
        await(() -> row(sid).isEmpty());
        assertNull(attr(sid, "userId"));
        assertNull(SessionManager.getUserIdFromCach(sid));
        SessionManager.removeSession(off);
    }

    @Test
    public void readAndChangeSession() throws Exception {
        prop("ierp_bos.svc.session.isSyncDB", "true");
        bind("ierp");
        String user = uid();
        Map<String, String> info = info(user);
        String sid = SessionManager.newSession(info);
        assertEquals("11", SessionManager.getAttributeFromSession(sid, "orgId"));
        // An empty session id gives an empty string, not null.
        assertEquals("", SessionManager.getAttributeFromSession("", "orgId"));
        assertEquals(info.get("kdCsrfToken"), SessionManager.getCSRFTokenValue(sid));
        SessionManager.editSessionValue(sid, "language", "en_US");
        assertEquals("en_US", attr(sid, "language"));

        // editOrgSession and editLoginOrgSession act on the session id held in the current
        // RequestContext.
        RequestContext.get().setGlobalSessionId(sid);
        SessionManager.editOrgSession("22");
        SessionManager.editLoginOrgSession("ORG9");
        assertEquals("22", attr(sid, "orgId"));
        assertEquals("ORG9", attr(sid, "loginOrg"));

        await(() -> !row(sid).isEmpty());
        // The row is awaited before the sessions are looked up by account and user.
        SessionManager.editOrgSessionByUserId(ACC, user, "33");
        assertEquals(Collections.singletonMap(sid, "33"), SessionManager.getSessionOrgByUserId(ACC, user));

        // expireCacheValue must bring the LOGIN_DATA_2 key's TTL down to 50 seconds or less.
        SessionManager.expireCacheValue(sid, 50);
        assertTrue(ttl("LOGIN_DATA_2:user_id-" + sid) <= 50);
        SessionManager.removeCacheValue(sid);
        assertNull(SessionManager.getUserIdFromCach(sid));
        SessionManager.removeSession(sid);
        await(() -> row(sid).isEmpty());
    }

    @Test
    public void copyKeepsAttributesUnderNewId() {
        String user = uid();
        // Copying with 90 gives a new 100-character id with a TTL between 80 and 90 seconds,
        // registered under tenant and account like a fresh session.
        String sid = SessionManager.copySession(SessionManager.getSessionInfo(info(user)), 90);
        assertEquals(100, sid.length());
        assertEquals(user, attr(sid, "userId"));
        assertTrue(ttl("Session-" + sid) <= 90 && ttl("Session-" + sid) > 80);
        assertEquals("ierp@@@100001", registered(sid));
        assertTrue(SessionManager.getUserIdFromCach(sid).startsWith(user + ",11,web,"));
        SessionManager.removeSession(sid);
    }

    @Test
    public void queriesReadStoreAndHistory() {
        String user = uid();
        String live = SessionManager.newSession(info(user));
        // The live session appears in getAllSessions as a map that holds only the requested userId
        // attribute.
        assertTrue(SessionQuery.getAllSessions(new String[] {"userId"}).contains(Collections.singletonMap("userId", user)));
        SessionManager.removeSession(live);
        // 历史表由别的模块写入：放入 web、mobile 与已登出的 web 三行
        String[] ids = {uid(), uid(), uid()}, clients = {"web", "mobile", "web"};
        try {
            for (int i = 0; i < 3; i++) {
                DB.execute(DBRoute.basedata, "insert into t_bas_session_history(fid, fsessionid, fuserid, fclient, fkdcsrftoken, flogouttime)"
                    + " values (?, ?, ?, ?, ?, ?)", new Object[] {"it-" + ids[i], Encrypters.encode("s" + ids[i]),
                        Long.parseLong(ids[i]), clients[i], Encrypters.encode("tok"), i == 2 ? new Date() : null});
            }
            // Only this test's ids are compared, in the order of ids, because mine leaves out
            // sessions of other runs.
            assertEquals("[s" + ids[0] + ", s" + ids[1] + "]", mine(SessionQuery.getUserSessions(ACC), ids));
            assertEquals("[s" + ids[0] + "]", mine(SessionQuery.getWebUserSessions(ACC), ids));
            assertEquals(2, SessionQuery.getAllSessions(ACC, null).stream().filter(m -> "tok".equals(m.get("kdCsrfToken"))
                && (ids[0].equals(m.get("userId")) || ids[1].equals(m.get("userId")))).count());
            // An unknown account gives an empty list.
            assertTrue(SessionQuery.getUserSessions("nope").isEmpty());
        } finally {
            // The inserted history rows are deleted even when an assertion fails.
            for (String id : ids) DB.execute(DBRoute.basedata, "delete from t_bas_session_history where fid = ?", new Object[] {"it-" + id});
        }
    }

    static String mine(List<SessionInfo> list, String[] ids) {
        StringBuilder sb = new StringBuilder();
        for (String id : ids) {
            // Appends, in ids order, each id whose s-prefixed session id appears in the list.
            if (list.stream().anyMatch(s -> ("s" + id).equals(s.getGloableSessionId()))) sb.append(sb.length() == 0 ? "s" : ", s").append(id);
        }
        return "[" + sb + "]";
    }

    @Test
    public void tenantSettingWinsOverGlobal() {
        // A tenant-prefixed key wins only for that tenant, so t8, which has no key of its own,
        // gets the global 8, and a key set nowhere gives the default 5.
        prop("it.sess.k", "8");
        prop("t9_it.sess.k", "9");
        assertEquals(Integer.valueOf(9), SystemPropertyUtils.getInteger("t9", "it.sess.k", 5));
        assertEquals("8", SystemPropertyUtils.getProptyByTenant("it.sess.k", "t8"));
        assertEquals(Integer.valueOf(5), SystemPropertyUtils.getInteger("t9", "it.sess.none", 5));
    }
}
