/*
 * Stores login-related strings in one shared sessionless distributed cache named LOGIN_DATA_2,
 * addressing each entry by a key built from type and id.
 */
package kd.bos.login;

import java.util.concurrent.TimeUnit;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;

/** 登录数据缓存：带超时的字符串，存于无会话分布式缓存，键为 type-id */
public class CacheLoginData {

    /**
     * Created when the class loads, so every method shares this one cache handle.
     */
    private static final DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory()
            .getDistributeSessionlessCache("LOGIN_DATA_2");

    public static String getAttribute(String type, String id) {
        return (String) cache.get(key(type, id));
    }

    /** ttl 单位为秒 */
    public static void setAttribute(String type, String id, String value, int ttl) {
        cache.put(key(type, id), value, ttl, TimeUnit.SECONDS);
    }

    public static void expire(String type, String id, int ttl) {
        cache.expireAfter(key(type, id), ttl, TimeUnit.SECONDS);
    }

    public static void remove(String type, String id) {
        cache.remove(key(type, id));
    }

    private static String key(String type, String id) {
        // Type "qr" and id "42" give the key "qr-42".
        return type + "-" + id;
    }
}
