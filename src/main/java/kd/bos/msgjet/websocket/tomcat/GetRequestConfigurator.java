/*
 * Stores the handshake request in the endpoint config's user properties under the HandshakeRequest
 * class name, the key a reader must use to fetch it.
 */
package kd.bos.msgjet.websocket.tomcat;

import javax.websocket.HandshakeResponse;
import javax.websocket.server.HandshakeRequest;
import javax.websocket.server.ServerEndpointConfig;

/**
 * 握手时把 HandshakeRequest 放入用户属性，供 MsgwatchEndpoint 读取参数和 cookie
 */
public class GetRequestConfigurator extends ServerEndpointConfig.Configurator {

    @Override
    public void modifyHandshake(ServerEndpointConfig sec, HandshakeRequest request, HandshakeResponse response) {
        sec.getUserProperties().put(HandshakeRequest.class.getName(), request);
    }
}
