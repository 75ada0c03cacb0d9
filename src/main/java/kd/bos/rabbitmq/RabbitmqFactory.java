/*
 * Caches one AMQP connection per region in a concurrent map, returning it while open and replacing
 * it under a lock once closed; newConnection resolves the URL from system properties and turns any
 * failure into a KDException.
 */
package kd.bos.rabbitmq;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

/**
 * 按区域提供 RabbitMQ 连接：地址取 {@code rabbitmq.<区域>.url}，没有时取 {@code rabbitmq.url}，形如 {@code amqp://用户:密码@主机:端口/虚拟主机}
 */
public class RabbitmqFactory {

    private static final Map<String, Connection> connections = new ConcurrentHashMap<>();

    /**
     * 每个区域共用一个连接，连接关闭后重建
     */
    public static Connection getConnectionByRegion(String region) {
        // Lock-free fast path; a null region throws NullPointerException because ConcurrentHashMap
        // rejects null keys.
        Connection con = connections.get(region);
        if (con != null && con.isOpen()) {
            return con;
        }
        synchronized (connections) {
            // Re-checked under the lock so threads that all saw a closed connection create only
            // one replacement.
            con = connections.get(region);
            if (con == null || !con.isOpen()) {
                con = newConnection(region);
                connections.put(region, con);
            }
            return con;
        }
    }

    private static Connection newConnection(String region) {
        // Region "east" reads rabbitmq.east.url first and falls back to rabbitmq.url.
        String url = System.getProperty("rabbitmq." + region + ".url", System.getProperty("rabbitmq.url"));
        if (url == null || url.trim().isEmpty()) {
            throw new KDException(BosErrorCode.rabbitmqException, "no rabbitmq url for region " + region);
        }
        try {
            ConnectionFactory factory = new ConnectionFactory();
            factory.setUri(url.trim());
            // "amqp://host:5672/" 解析出空虚拟主机，按默认的 "/" 处理
            if (factory.getVirtualHost().isEmpty()) {
                factory.setVirtualHost("/");
            }
            // The client-provided connection name becomes msgjet-<region>, such as msgjet-east.
            return factory.newConnection("msgjet-" + region);
        } catch (Exception e) {
            throw new KDException(e, BosErrorCode.rabbitmqException, "can't connect rabbitmq of region " + region);
        }
    }
}
