package kd.bos.msgjet.websocket;

/**
 * WebSocket 事件监听器，经 ServiceLoader 加载；getType 与连接参数 listenerType 相同时才收到事件
 */
public interface WebSocketListener {

    /**
     * Implementations need a public no-argument constructor because they are loaded by
     * ServiceLoader.
     */
    String getType();

    void onConnect(WebSocketObject webSocketObject);

    void onClose(WebSocketObject webSocketObject);

    void onMessage(WebSocketObject webSocketObject, String message);
}
