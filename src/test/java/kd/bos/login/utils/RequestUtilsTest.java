package kd.bos.login.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.login.IMainPageFacadeService;
import kd.bos.testutil.SystemProperties;
import kd.bos.url.UrlService;

public class RequestUtilsTest {

    public static class TenantFacade implements IMainPageFacadeService {
    }

    public static class PlainFacade implements IMainPageFacadeService {
    }

    private static Server server;
    private static int port;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        connector.setPort(0);
        server.addConnector(connector);
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(new ServletHolder(new HttpServlet() {
            @Override
            protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
                String out = RequestUtils.getRequestBody(req) + "|" + RequestUtils.getParamerter(req, "a") + "|"
                        + RequestUtils.getParamerter(req, "b") + "|" + RequestUtils.getParamerter(req, "c") + "|"
                        + UrlService.getTenantCode(req);
                resp.setContentType("text/plain;charset=UTF-8");
                resp.getWriter().write(out);
            }
        }), "/echo");
        server.setHandler(context);
        server.start();
        port = connector.getLocalPort();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.stop();
    }

    private static String post(String query, String body, String headerA) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/echo?" + query).openConnection();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "text/plain; charset=UTF-8");
        if (headerA != null) {
            conn.setRequestProperty("a", headerA);
        }
        conn.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        try (InputStream in = conn.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void bodyAndHeaderBeforeParameter() throws Exception {
        String old = System.getProperty("domain.tenantCode");
        System.clearProperty("domain.tenantCode");
        try {
            assertEquals("正文 demo|fromHeader|paramB|null|demotc",
                    post("a=fromParam&b=paramB&c=&tenantCode=demotc", "正文 demo", "fromHeader"));
            assertEquals("|fromParam|null|null|", post("a=fromParam", "", null));
        } finally {
            if (old != null) {
                System.setProperty("domain.tenantCode", old);
            }
        }
    }

    @Test
    public void facadeServiceFromTenantKey() {
        String old = System.getProperty("main_page_facade_class");
        try {
            System.clearProperty("main_page_facade_class");
            assertNull(FrameCommonUtls.getFacadeService("demofac"));
            System.setProperty("main_page_facade_class", PlainFacade.class.getName());
            System.setProperty("demofac_main_page_facade_class", TenantFacade.class.getName());
            assertTrue(FrameCommonUtls.getFacadeService("demofac") instanceof TenantFacade);
            assertTrue(FrameCommonUtls.getFacadeService("demoother") instanceof PlainFacade);
        } finally {
            System.clearProperty("demofac_main_page_facade_class");
            SystemProperties.setOrClear("main_page_facade_class", old);
        }
    }
}
