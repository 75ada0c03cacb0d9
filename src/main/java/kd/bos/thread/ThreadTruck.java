/*
 * Holds a per-thread, string-keyed bag of values. Each thread lazily gets its own HashMap, so
 * values never cross threads and the map needs no locking.
 */
package kd.bos.thread;

import java.util.HashMap;
import java.util.Map;

/**
 * 线程内随身数据
 */
public class ThreadTruck {

    private static final ThreadLocal<Map<String, Object>> TRUCK = ThreadLocal.withInitial(HashMap::new);

    private ThreadTruck() {
    }

    public static void put(String key, Object value) {
        TRUCK.get().put(key, value);
    }

    @SuppressWarnings("unchecked")
    public static <T> T get(String key) {
        return (T) TRUCK.get().get(key);
    }

    public static void remove(String key) {
        TRUCK.get().remove(key);
    }

    public static void clear() {
        // Drops the whole map rather than emptying it; the next call on this thread gets a fresh
        // empty map.
        TRUCK.remove();
    }
}
