/*
 * Drives SessionManager's request/response forms inside real Jetty requests and checks the
 * Set-Cookie and P3P headers they write, as well as sliding expiry triggered by a request. Ops
 * maps each path to one call. It binds tenant ierp for every path except /touch, which builds the
 * context from the request itself. call performs a GET with the tenantCode header and returns the
 * body, the joined Set-Cookie lines and P3P. Helpers and property restore come from
 * SessionManagerTest.
 */
package kd.bos.session;

import static kd.bos.session.SessionManagerTest.await;
import static kd.bos.session.SessionManagerTest.attr;
import static kd.bos.session.SessionManagerTest.prop;
import static kd.bos.session.SessionManagerTest.row;
import static kd.bos.session.SessionManagerTest.ttl;
import static kd.bos.session.SessionManagerTest.uid;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;

/** 请求/响应形式：在真实的 Jetty 请求中调用 SessionManager；请求触发的滑动过期 */
public class SessionWebTest {

    static Server jetty;
    static String base;

    /** 路径即操作 */
    public static class Ops extends HttpServlet {
        @Override
        protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            // Every path builds its SessionInfo from parameter u, and out stays empty for paths
            // that print nothing.
            String op = req.getPathInfo(), sid = req.getParameter("sid"), out = "";
            SessionInfo si = SessionManager.getSessionInfo(SessionManagerTest.info(req.getParameter("u")));
            if ("/touch".equals(op)) {
                // Here the context comes from the request, the sid parameter and si; the expiry
                // test relies on this path to extend each session it touches.
                RequestContextCreator.create(req, sid, si, true);
            } else {
                SessionManagerTest.bind("ierp");
            }
            if ("/new".equals(op)) {
                out = SessionManager.newSession(req, resp, si.toMap());
            } else if ("/newQuiet".equals(op)) {
                out = SessionManager.newSession(req, resp, si, false);
            } else if ("/remove".equals(op)) {
                SessionManager.removeSession(req, resp, sid);
            } else if ("/copy".equals(op)) {
                SessionManager.copySession(req, resp, sid);
            } else if ("/cookie".equals(op)) {
                SessionManager.writeCookieData(req, resp, "K1", "v1");
                out = SessionManager.getCookieDataByName(req, "K0");
            }
            // The context is cleared before the response is written, so the Jetty thread carries
            // none into its next request.
            RequestContext.set(null);
            resp.getWriter().print(out);
        }
    }

    @BeforeClass
    public static void startJetty() throws Exception {
        // Port 0 picks a free port; base is the server URI plus the servlet's s prefix, so call
        // paths start with a slash.
        jetty = new Server(new InetSocketAddress("127.0.0.1", 0));
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(Ops.class, "/s/*");
        jetty.setHandler(context);
        jetty.start();
        base = jetty.getURI() + "s";
    }

    @AfterClass
    public static void stopJetty() throws Exception {
        jetty.stop();
    }

    @After
    public void restore() {
        // Reuses SessionManagerTest's restore to put back properties saved by prop and to clear
        // the context.
        new SessionManagerTest().restore();
    }

    /** {body, Set-Cookie, P3P} */
    static String[] call(String path, String alias, String cookie) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
        c.setRequestProperty("tenantCode", alias);
        if (cookie != null) c.setRequestProperty("Cookie", cookie);
        // Any status other than 200 fails before the body is read.
        assertEquals(200, c.getResponseCode());
        String body = new String(c.getInputStream().readAllBytes(), "UTF-8");
        List<String> set = c.getHeaderFields().getOrDefault("Set-Cookie", Collections.emptyList());
        return new String[] {body, String.join("\n", set), c.getHeaderField("P3P")};
    }

    @Test
    public void requestFormsWriteTheTenantCookie() throws Exception {
        // A random alias keeps the cookie name and the alias-keyed properties unique per run.
        String alias = "w" + uid(), user = uid();
        String[] r = call("/new?u=" + user, alias, null);
        String sid = r[0];
        assertEquals(user, attr(sid, "userId"));
        // With default settings the cookie is KERPSESSIONID plus the alias, with root path,
        // HttpOnly and no Secure.
        assertTrue(r[1], r[1].startsWith("KERPSESSIONID" + alias + "=" + sid + "; Path=/; HttpOnly"));
        assertFalse(r[1].contains("Secure"));
        assertEquals("CP=CAO PSA OUR", r[2]);

        // An https context URL adds Secure, the alias-prefixed httponly setting FALSE drops
        // HttpOnly, and the cookie domain path becomes the Path.
        prop("domain.contextUrl", "https://erp.example.com/ierp");
        prop(alias + "config_httponly", "FALSE");
        prop(alias + "_cookie_domain_path", "app");
        r = call("/new?u=" + user, alias, null);
        assertEquals("KERPSESSIONID" + alias + "=" + r[0] + "; Path=/app; Secure", r[1]);

        r = call("/newQuiet?u=" + user, alias, null);
        assertEquals(user, attr(r[0], "userId"));
        // newSession with false stores the session but writes no cookie.
        assertEquals("", r[1]);
    }

    @Test
    public void removeSessionClearsCookieStoreAndRow() throws Exception {
        prop("ierp_bos.svc.session.isSyncDB", "true");
        String alias = "w" + uid();
        String sid = call("/new?u=" + uid(), alias, null)[0];
        await(() -> !row(sid).isEmpty());
        String[] r = call("/remove?sid=" + sid, alias, null);
        // Removal expires the cookie with an empty value and Max-Age=0.
        assertTrue(r[1], r[1].startsWith("KERPSESSIONID" + alias + "=; Path=/; Expires=") && r[1].contains("Max-Age=0; HttpOnly"));
        assertNull(attr(sid, "userId"));
        assertNull(SessionManager.getUserIdFromCach(sid));
        await(() -> row(sid).isEmpty());
    }

    @Test
    public void copySessionAndCookieData() throws Exception {
        String alias = "w" + uid();
        // copySession writes the given id into the cookie as it stands, even one that is not a
        // stored session.
        String[] r = call("/copy?sid=abc", alias, null);
        assertEquals("KERPSESSIONID" + alias + "=abc; Path=/; HttpOnly", r[1]);
        r = call("/cookie", alias, "K0=a; K9=x; K0=b");
        // With K0 sent twice, the later value b is returned; the written cookie gets root path and
        // HttpOnly.
        assertEquals("b", r[0]);
        assertEquals("K1=v1; Path=/; HttpOnly", r[1]);
    }

    @Test
    public void requestTouchSlidesExpiry() throws Exception {
        prop("ierp_bos.svc.session.isSyncDB", "true");
        // These settings feed the expiry refresh; after one request each, both 40-second sessions
        // must be pushed more than 3000 seconds ahead.
        prop("session_timeout", "0");
        prop("session_loop_refresh_interval", "200");
        prop("session_loop_refresh_step_interval", "1");
        prop("session_loop_refresh_sleep_interval", "10");
        SessionManagerTest.bind("ierp");
        String user = uid(), a = SessionManager.newSession("ierp", "100001", user, 40), b = SessionManager.newSession("ierp", "100001", user, 40);
        RequestContext.set(null);
        await(() -> !row(a).isEmpty() && !row(b).isEmpty());
        // Expiry before the touch, used below to show it started under a minute out.
        long oldExpiry = (Long) row(a).get(3);
        // 守护线程可能正按默认的 2 分钟休眠：唤醒它读新设置
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals("Session-Timeout-Daemon")) t.interrupt();
        }
        call("/touch?u=" + user + "&sid=" + a, "", null);
        call("/touch?u=" + user + "&sid=" + b, "", null);
        await(() -> ttl("Session-" + a) > 3000 && ttl("Session-" + b) > 3000);
        long now = System.currentTimeMillis();
        // The stored expiredTime is in milliseconds and must lie more than 3000 seconds ahead, and
        // the cached user key must get over 6000 seconds.
        assertTrue(Long.parseLong(attr(a, "expiredTime")) > now + 3000_000L);
        assertTrue(ttl("LOGIN_DATA_2:user_id-" + a) > 6000);
        await(() -> (Long) row(a).get(3) > now + 3000_000L && (Long) row(b).get(3) > now + 3000_000L);
        // The original expiry was within a minute, so the later values show the rows were moved
        // forward.
        assertTrue(oldExpiry < now + 60_000L);
        // Tenant ierp is bound again because the context was cleared after the sessions were
        // created.
        SessionManagerTest.bind("ierp");
        SessionManager.removeSession(a);
        SessionManager.removeSession(b);
    }
}
