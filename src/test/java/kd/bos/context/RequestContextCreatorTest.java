/*
 * Tests RequestContextCreator's entry points, each of which builds a RequestContext and binds it
 * to the thread. The web case starts an embedded Jetty with ThreadLifeCycleFilter and
 * EntryServlet, which creates a real session and prints context fields joined by "|". The batch,
 * preheat, TripSI, SDK, MQ and thread-pool entries are checked in-process through entry(), trace
 * ids and session attributes. @After unbinds the context and clears the tracer.
 */
package kd.bos.context;

import static org.junit.Assert.*;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.EnumSet;

import javax.servlet.DispatcherType;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.After;
import org.junit.Test;

import kd.bos.framework.filter.ThreadLifeCycleFilter;
import kd.bos.lang.Lang;
import kd.bos.session.SessionInfo;
import kd.bos.session.SessionManager;
import kd.bos.thread.ThreadTruck;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;

public class RequestContextCreatorTest {

    /** Creates the web context from the request and a session, and answers with what it holds. */
    public static class EntryServlet extends HttpServlet {
        @Override
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            // Creates a real session so the context has a session to read; removed in finally.
            String gsid = SessionManager.newSession("ierp", "100001", "42", 60);
            SessionInfo si = new SessionInfo();
            si.setTenantId("ierp");
            si.setUserId("42");
            si.setOrgId("9");
            si.setLanguage("en_US");
            // Without a client parameter this is null, and the context then reports "web".
            si.setClient(req.getParameter("client"));
            try {
                RequestContextCreator.create(req, gsid, si);
                RequestContext rc = RequestContext.get();
                resp.getWriter().print(rc.getTenantCode() + "|" + rc.getClientContextPath() + "|" + rc.getClientUrl() + "|"
                        + rc.getLang() + "|" + rc.getUserAgent() + "|" + rc.getLoginIP() + "|" + rc.getClient() + "|"
                        + (rc.getApi3rdAppId() == null ? "-" : rc.getApi3rdAppId()) + "|" + rc.getOrgId() + "|"
                        + (ThreadTruck.get("rcinfo") != null));
            } finally {
                SessionManager.removeSession(gsid);
            }
        }
    }

    @After
    public void unbind() {
        RequestContext.set(null);
        Tracer.clear();
    }

    private static String get(String url, String userAgent, String... headers) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestProperty("User-Agent", userAgent);
        // Headers are given as name, value pairs, so their count must be even.
        for (int i = 0; i < headers.length; i += 2) {
            c.setRequestProperty(headers[i], headers[i + 1]);
        }
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }

    @Test
    public void webRequestGivesTenantLanguageAndClientUrl() throws Exception {
        // Port 0 lets the system pick a free port, which is read back from the connector.
        Server jetty = new Server(new InetSocketAddress("127.0.0.1", 0));
        ServletContextHandler context = new ServletContextHandler();
        // The filter runs on REQUEST dispatch, so the servlet runs inside the filter's request
        // life cycle.
        context.addFilter(ThreadLifeCycleFilter.class, "/*", EnumSet.of(DispatcherType.REQUEST));
        context.addServlet(EntryServlet.class, "/entry");
        jetty.setHandler(context);
        jetty.start();
        try {
            String base = "http://127.0.0.1:" + ((ServerConnector) jetty.getConnectors()[0]).getLocalPort();
            // The tenantCode header gives tenant t9 and path /t9, the https header switches the
            // client url to https, and the query string is left out of the client url.
            assertEquals("t9|/t9|" + base.replace("http:", "https:") + "/entry|en_US|probe/1|127.0.0.1|web|-|9|true",
                    get(base + "/entry?x=1", "probe/1", "tenantCode", "t9", "https", "1"));
            // Without those headers, tenant code and context path are empty.
            assertEquals("||" + base + "/entry|en_US|probe/2|127.0.0.1|api|-|9|true", get(base + "/entry?client=api", "probe/2"));
        } finally {
            jetty.stop();
        }
    }

    /** user agent|client|tenant code|account id, and a session id is set */
    private static String entry() {
        RequestContext rc = RequestContext.get();
        assertNotNull(rc.getGlobalSessionId());
        return rc.getUserAgent() + "|" + rc.getClient() + "|" + rc.getTenantCode() + "|" + rc.getAccountId();
    }

    @Test
    public void batchContextsTakeTheCurrentTraceId() {
        try (TraceSpan span = Tracer.create("test", "batch")) {
            RequestContextCreator.createBatch("ierp", "42");
            // The two-argument form yields user agent Schedule, client batch and a null account.
            assertEquals("Schedule|batch|ierp|null", entry());
            // A batch context takes the trace id of the span that is open.
            assertEquals(span.getTraceId(), RequestContext.get().getTraceId());
        }
        RequestContextCreator.createBatch("ierp", "100001", "42");
        assertEquals("Schedule|batch|ierp|100001", entry());
        RequestContextCreator.createBatch("ierp", "100001", "42", 7L, Lang.en_US);
        assertEquals("7|en_US", RequestContext.get().getOrgId() + "|" + RequestContext.get().getLang());

        // The extra true also creates a session whose client attribute is batch; it is removed in
        // finally.
        RequestContextCreator.createBatch("ierp", "100001", "42", 7L, Lang.en_US, true);
        String gsid = RequestContext.get().getGlobalSessionId();
        try {
            assertEquals("batch", SessionManager.getAttributeFromSession(gsid, "client"));
        } finally {
            SessionManager.removeSession(gsid);
        }
    }

    @Test
    public void contextsOfTheOtherEntries() {
        RequestContextCreator.createOnlySession("sid-only");
        assertEquals("sid-only", RequestContext.get().getGlobalSessionId());
        RequestContextCreator.createForPreheat("ierp", "100001");
        assertEquals("Preheat|batch|ierp|100001", entry());
        RequestContextCreator.createForTripSI("ierp", "100001", "42");
        // TripSI, SDK and MQ contexts leave the tenant code null while keeping the account.
        assertEquals("TripSI|TRIPSI|null|100001", entry());
        RequestContextCreator.createForMserviceSDK("ierp", "100001", "42");
        assertEquals("MserviceSDK|MserviceSDK|null|100001", entry());
        String before = RequestContext.get().getTraceId();
        try (TraceSpan span = Tracer.create("test", "mq")) {
            RequestContextCreator.createFor3RDMQ("ierp", "100001", "42", Lang.zh_TW);
            assertEquals("MQ|MQ|null|100001", entry());
            // The 3RD MQ context gets a trace id that differs from the open span and from the
            // previous context.
            assertNotEquals(span.getTraceId(), RequestContext.get().getTraceId());
        }
        assertNotEquals(before, RequestContext.get().getTraceId());

        SessionInfo si = new SessionInfo();
        si.setTenantId("ierp");
        // The unknown language "xx" ends as zh_CN, and the session's client "mobile" wins over the
        // "web" argument.
        si.setLanguage("xx");
        si.setClient("mobile");
        RequestContextCreator.createForOnlySesssion("sid-2", si, "web");
        RequestContext rc = RequestContext.get();
        assertEquals("mobile|zh_CN", rc.getClient() + "|" + rc.getLang());
        assertNotNull(rc.getTraceId());
        // The trace id is reused as the request id.
        assertEquals(rc.getTraceId(), rc.getRequestId());
    }

    @Test
    public void snapshotsAndRestoresForMqAndThreadPools() {
        RequestContextCreator.createBatch("ierp", "100001", "42", 7L, Lang.en_US);
        RequestContext caller = RequestContext.get();
        caller.setTraceId("caller");
        caller.setTccTransactionId("tcc");
        RequestContext mq = RequestContextCreator.createForMQ();
        RequestContext pool = RequestContextCreator.createForThreadPool();
        // createForMQ and createForThreadPool return snapshots and leave the caller's context
        // bound.
        assertSame(caller, RequestContext.get());
        // The MQ snapshot keeps the TCC id but drops the trace id; the pool snapshot keeps the
        // language but drops the user agent and TCC id.
        assertEquals("MQ|tcc|null", mq.getClient() + "|" + mq.getTccTransactionId() + "|" + mq.getTraceId());
        assertEquals("ThreadPool|null|null|en_US", pool.getClient() + "|" + pool.getUserAgent() + "|"
                + pool.getTccTransactionId() + "|" + pool.getLang());

        RequestContext.set(null);
        RequestContextCreator.restoreForMQ(mq);
        RequestContext restored = RequestContext.get();
        // restoreForMQ binds a new context built from the snapshot, not the snapshot itself, and
        // it carries a fresh trace id.
        assertNotSame(mq, restored);
        assertEquals("42", restored.getUserId());
        assertNotNull(restored.getTraceId());
        RequestContextCreator.restoreForThreadPool(pool);
        assertEquals(7L, RequestContext.get().getOrgId());
        // Restoring the pool snapshot also brings a different trace id.
        assertNotEquals(restored.getTraceId(), RequestContext.get().getTraceId());

        RequestContext.set(null);
        // With no context bound, createForMQ returns a context whose client is null.
        assertNull(RequestContextCreator.createForMQ().getClient());
    }
}
