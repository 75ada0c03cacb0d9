/*
 * Caches one instance per class name, created on first request through the no-argument
 * constructor. Later calls with the same name return that same object.
 */
package kd.bos.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

/**
 * 按类名取单例 bean：首次取用时用无参构造创建
 */
public class BeanUtils {

    private static final Map<String, Object> beans = new ConcurrentHashMap<>();

    private BeanUtils() {
    }

    /**
     * 类不存在或无法创建时抛 KDException
     */
    public static Object getBean(String className) {
        // An exception thrown inside computeIfAbsent leaves no entry behind, so a failed load is
        // retried on the next call.
        return beans.computeIfAbsent(className, name -> {
            try {
                ClassLoader loader = Thread.currentThread().getContextClassLoader();
                // Prefers the thread's context class loader and falls back to this class's loader.
                // initialize=true runs static initializers, whose failures arrive as a
                // LinkageError.
                Class<?> clazz = Class.forName(name, true, loader != null ? loader : BeanUtils.class.getClassLoader());
                return clazz.getDeclaredConstructor().newInstance();
            } catch (Exception | LinkageError e) {
                throw new KDException(e, BosErrorCode.cannotLoadBeanClass, name);
            }
        });
    }
}
