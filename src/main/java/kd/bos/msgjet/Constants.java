/*
 * Shared names for the message channel code: request keys for the identify type and token, the
 * listener type key, and the property key plus a comma-separated default list of websocket
 * listener classes.
 */
package kd.bos.msgjet;

public class Constants {
    
    public static final String IDENTIFY_TYPE = "identifytype:";
    
    public static final String IDENTIFY_PRAMA_KEY = "identifytype";
    
    public static final String TOKEN = "token";
    
    public static final String LISTENER_TYPE = "listenerType";
    
    public static final String LISTENER_CONFIG = "websocket.listener.config";
    
    public static final String DEFAULT_LISTENER = "kd.bos.web.WebSocketIdRecorder,"
    										+ "kd.bos.web.qing.QingWebSockerListener,"
    										+ "kd.bos.print.service.helper.ClientMsgListener,";
}
