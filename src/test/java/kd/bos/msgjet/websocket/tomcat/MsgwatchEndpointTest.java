/*
 * Checks the /msgwatch/ WebSocket push end to end on a running server. A session record stored
 * under sid lets clients connect by token, or by a cookie whose name is given in tenantsessionkey.
 * Broadcasts sent through the default channel reach clients whose identifytype matches the
 * identity prefix, and reach all clients when the broadcast has no prefix. Client records tagged
 * text frames and its close code, and broadcastUntilReceived keeps resending until one arrives.
 * Further tests cover a session whose send throws and a token with no stored session.
 */
package kd.bos.msgjet.websocket.tomcat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.websocket.ClientEndpointConfig;
import javax.websocket.CloseReason;
import javax.websocket.ContainerProvider;
import javax.websocket.Endpoint;
import javax.websocket.EndpointConfig;
import javax.websocket.Session;
import javax.websocket.WebSocketContainer;
import javax.websocket.server.HandshakeRequest;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.cache.database.DistributeSessionCacheWrapper;
import kd.bos.framework.BosServer;
import kd.bos.msgjet.Constants;
import kd.bos.msgjet.channel.ChannelFactory;

/**
 * 经运行中的程序推送：MsgJetSubscribeService 登记的 MsgReceiveImpl 把广播交给 /msgwatch/ 上该标识的会话
 */
public class MsgwatchEndpointTest {

    /**
     * Session store shared with the server; the entry under sid with a userid is what makes
     * token=sid a valid login.
     */
    private static final DistributeSessionCacheWrapper store = new DistributeSessionCacheWrapper();
    private static final String sid = "it-msgwatch-" + UUID.randomUUID();
    // 共用 Redis 上别的进程也在广播：客户端只记带本标记的消息
    private static final String tag = UUID.randomUUID().toString();
    private static final WebSocketContainer container = ContainerProvider.getWebSocketContainer();

    @BeforeClass
    public static void start() throws Exception {
        BosServer.start();
        // The stored session must exist before any test connects; it is removed once after all
        // tests.
        store.put(sid, "userid", "1");
    }

    @AfterClass
    public static void removeSession() {
        store.remove(sid);
    }

    /**
     * Keeps only frames that contain tag, records the close code and counts down closed, so a test
     * can wait for the close.
     */
    private static class Client extends Endpoint {
        final BlockingQueue<String> got = new LinkedBlockingQueue<>();
        final CountDownLatch closed = new CountDownLatch(1);
        volatile int closeCode;

        @Override
        public void onOpen(Session session, EndpointConfig config) {
            session.addMessageHandler(String.class, msg -> {
                if (msg.contains(tag)) {
                    got.add(msg);
                }
            });
        }

        @Override
        public void onClose(Session session, CloseReason reason) {
            closeCode = reason.getCloseCode().getCode();
            closed.countDown();
        }
    }

    /**
     * A non-null cookie is sent as the Cookie header of the handshake; the port comes from the
     * web.port system property.
     */
    private static Session connect(Client client, String query, String cookie) throws Exception {
        ClientEndpointConfig config = ClientEndpointConfig.Builder.create().configurator(new ClientEndpointConfig.Configurator() {
            @Override
            public void beforeRequest(Map<String, List<String>> headers) {
                if (cookie != null) {
                    headers.put("Cookie", Collections.singletonList(cookie));
                }
            }
        }).build();
        return container.connectToServer(client, config,
            URI.create("ws://127.0.0.1:" + System.getProperty("web.port") + "/msgwatch/?" + query));
    }

    /**
     * 广播到 text 为止（订阅在启动线程上异步完成，之前的广播收不到）
     */
    private static void broadcastUntilReceived(String msg, Client client, String text) throws Exception {
        // Only the first tagged frame is compared, and any later tagged frames stay in got for the
        // caller. After 50 tries of 200 ms it gives up with an AssertionError.
        for (int i = 0; i < 50; i++) {
            ChannelFactory.getChannel().send(msg);
            String received = client.got.poll(200, TimeUnit.MILLISECONDS);
            if (received != null) {
                assertEquals(text, received);
                return;
            }
        }
        throw new AssertionError("not received: " + text);
    }

    @Test
    public void validSessionReceivesBroadcastForItsIdentity() throws Exception {
        // Both clients use the same stored session but different identities: byToken passes the
        // token, while byCookie gets the session id from the itsk cookie named by tenantsessionkey
        // and uses identity ident-other.
        String ident = "it-ident-" + UUID.randomUUID();
        Client byToken = new Client();
        Client byCookie = new Client();
        Session s1 = connect(byToken, "token=" + sid + "&identifytype=" + ident, null);
        Session s2 = connect(byCookie, "tenantsessionkey=itsk&identifytype=" + ident + "-other", "a=b; itsk=" + sid);
        try {
            String mine = "for " + ident + " " + tag;
            // A broadcast made of IDENTIFY_TYPE, the identity and a newline targets that identity;
            // only the text after the newline is expected at the client.
            broadcastUntilReceived(Constants.IDENTIFY_TYPE + ident + "\n" + mine, byToken, mine);
            // 不带标识的广播推给所有会话，带标识的只推给该标识
            String all = "to all " + tag;
            broadcastUntilReceived(all, byCookie, all);
            String got;
            // Resends of mine may still be queued on byToken ahead of all, so they are skipped
            // until all arrives; each frame must come within one second of the previous one.
            while ((got = byToken.got.poll(1, TimeUnit.SECONDS)) != null && !got.equals(all)) {
                assertEquals(mine, got);
            }
            assertEquals(all, got);
            // byCookie's identity differs by the -other suffix, so it must not have received mine.
            assertFalse(byCookie.got.contains(mine));
            assertTrue(s1.isOpen() && s2.isOpen());
        } finally {
            s1.close();
            s2.close();
        }
    }

    @Test
    public void sendErrorOfOneSessionLeavesTheOthers() throws Exception {
        String ident = "it-ident-" + UUID.randomUUID();
        // Handshake parameters for the fake session, returned by a proxied HandshakeRequest whose
        // getParameterMap yields them and whose other methods yield an empty map.
        Map<String, List<String>> params = Map.of("token", List.of(sid), "identifytype", List.of(ident));
        ClassLoader loader = getClass().getClassLoader();
        Object request = Proxy.newProxyInstance(loader, new Class<?>[] {HandshakeRequest.class},
            (p, m, a) -> m.getName().equals("getParameterMap") ? params : Collections.emptyMap());
        Map<String, Object> props = Map.of(HandshakeRequest.class.getName(), request);
        // 前一次异步发送未完的会话：发送时抛错；散列码 0 使它排在最前
        Session busy = (Session) Proxy.newProxyInstance(loader, new Class<?>[] {Session.class}, (p, m, a) -> {
            switch (m.getName()) {
                case "isOpen": return true;
                case "getUserProperties": return props;
                case "hashCode": return 0;
                case "equals": return p == a[0];
                case "getAsyncRemote": throw new IllegalStateException("previous async send still pending");
                default: return null;
            }
        });
        MsgwatchEndpoint endpoint = new MsgwatchEndpoint();
        // The fake session is opened on a separate endpoint instance with a null config; the real
        // client connecting afterwards with the same identity must still receive the targeted
        // broadcast despite the fake session's send error.
        endpoint.onOpen(busy, null);
        Client client = new Client();
        Session s = connect(client, "token=" + sid + "&identifytype=" + ident, null);
        try {
            String mine = "for " + ident + " " + tag;
            broadcastUntilReceived(Constants.IDENTIFY_TYPE + ident + "\n" + mine, client, mine);
        } finally {
            // The fake session is closed through the endpoint even when the broadcast is not
            // received.
            endpoint.onClose(busy, null);
            s.close();
        }
    }

    @Test
    public void unknownTokenIsClosedWith4001() throws Exception {
        Client client = new Client();
        // The token names no stored session, so the server must close the connection with code
        // 4001 within 5 seconds.
        connect(client, "token=it-nosuch-" + UUID.randomUUID() + "&identifytype=x", null);
        assertTrue(client.closed.await(5, TimeUnit.SECONDS));
        assertEquals(4001, client.closeCode);
    }
}
