package kd.bos.msgjet.websocket;

/**
 * 交给监听器的 WebSocket 连接信息
 */
public interface WebSocketObject {

    String getSessionId();

    String getIdentifyType();
}
