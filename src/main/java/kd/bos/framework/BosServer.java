/*
 * Process entry point: start copies bos.properties into system properties, then builds Jetty on
 * the loopback interface at web.port (default 8080) with ThreadLifeCycleFilter on every request,
 * the temp-file download servlet and the MsgwatchEndpoint websocket endpoint, and finally starts
 * the lifecycle services. main registers a shutdown hook and then blocks until Jetty stops.
 */
package kd.bos.framework;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.EnumSet;
import java.util.Properties;

import javax.servlet.DispatcherType;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.websocket.javax.server.config.JavaxWebSocketServletContainerInitializer;

import kd.bos.framework.filter.ThreadLifeCycleFilter;
import kd.bos.framework.lifecycle.LifecycleManager;
import kd.bos.framework.web.TempFileDownloadServlet;
import kd.bos.msgjet.websocket.tomcat.MsgwatchEndpoint;

/**
 * 启动类：载入配置，启动 Jetty（过滤器、/msgwatch/、临时文件下载），再启动生命周期服务
 */
public class BosServer {

    private static Server server;

    public static void main(String[] args) throws Exception {
        start();
        // The hook stops lifecycle services before Jetty, so they shut down while the web layer is
        // still running.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            LifecycleManager.stop();
            try {
                server.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }, "bos-shutdown"));
        // Blocks the main thread so the process stays up until the server stops.
        server.join();
    }

    /**
     * 只启动一次，再次调用返回已启动的服务器
     */
    public static synchronized Server start() throws Exception {
        if (server != null) {
            return server;
        }
        loadSettings();
        Server jetty = new Server(new InetSocketAddress("127.0.0.1", Integer.getInteger("web.port", 8080)));
        ServletContextHandler context = new ServletContextHandler();
        context.setContextPath("/");
        context.addFilter(ThreadLifeCycleFilter.class, "/*", EnumSet.of(DispatcherType.REQUEST));
        context.addServlet(TempFileDownloadServlet.class, "/tempfile/download.do");
        // Websocket support is set up on the context before jetty.start, so the endpoint is
        // deployed as the server starts.
        JavaxWebSocketServletContainerInitializer.configure(context, (servletContext, container) -> {
            // 推送连接可长时间无消息，不按空闲超时断开（Jetty 默认 30 秒）
            container.setDefaultMaxSessionIdleTimeout(0);
            container.addEndpoint(MsgwatchEndpoint.class);
        });
        jetty.setHandler(context);
        jetty.start();
        // Assigned only after jetty.start succeeds, so a failed start leaves server null and a
        // later call builds a new one.
        server = jetty;
        // Lifecycle services start only once Jetty is listening; an exception here propagates with
        // server already set.
        LifecycleManager.start();
        return jetty;
    }

    /**
     * bos.properties 载入系统属性，命令行 -D 给出的优先
     */
    private static void loadSettings() throws IOException {
        Properties props = new Properties();
        // bos.properties must be on the classpath; otherwise getResourceAsStream yields null and
        // loading fails, aborting startup.
        try (InputStream in = BosServer.class.getResourceAsStream("/bos.properties")) {
            props.load(in);
        }
        props.stringPropertyNames().forEach(key -> {
            if (System.getProperty(key) == null) {
                // Only unset keys are written, and values from the file are trimmed of surrounding
                // spaces.
                System.setProperty(key, props.getProperty(key).trim());
            }
        });
    }
}
