/*
 * Static access to one distributed sessionless cache region holding login data. setAttribute and
 * getAttribute flatten type and key into one key "type-key", so a value written by setAttribute is
 * read back only through getAttribute. setAttributes and both remove overloads pass type and key
 * to the cache separately.
 */
package kd.bos.cache;

import java.util.Map;

public class CacheData {

    private static final String CACHE_REGION = "LOGIN_DATA_2";

    private static DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory()
            .getDistributeSessionlessCache(CACHE_REGION, new DistributeCacheHAPolicy(true, true));

    // 设置缓存
    public static void setAttribute(String type, String key, String value, int timeout){
        // The timeout is handed to the cache unchanged for this one entry.
        cache.put(conbineKey(type, key), value, timeout);
    }

    public static void setAttributes(String type, Map<String, String> map){
        cache.put(type, map);
    }


    public static void remove(final String type){
        cache.remove(type);
    }


    public static void remove(final String type, final String key){
        cache.remove(type, key);
    }


    private static String getKeyPrefix(String type){
        return  type+"-";
    }

    /**
     * e.g. type "user" and key "42" give "user-42".
     */
    private static String conbineKey(String type, String key){
        return getKeyPrefix(type)+ key;
    }
    // 获取缓存值，通过type + key进行缓存
     public static String getAttribute(String type, String key){
        return (String) cache.get(conbineKey(type,key));
     }

}
