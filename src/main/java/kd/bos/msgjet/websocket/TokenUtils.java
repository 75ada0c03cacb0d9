/*
 * Null or empty tokens are rejected before the cache lookup; others pass only if the session
 * exists.
 */
package kd.bos.msgjet.websocket;

import kd.bos.cache.database.DistributeSessionCacheWrapper;

/**
 * WebSocket 令牌校验：令牌即会话 id，会话存在于会话缓存中才有效
 */
public class TokenUtils {

    private static final DistributeSessionCacheWrapper sessions = new DistributeSessionCacheWrapper();

    public static boolean checkToken(String token) {
        return token != null && !token.isEmpty() && sessions.existsSession(token);
    }
}
