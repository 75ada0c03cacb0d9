/*
 * Keeps one factory per extension interface and, within each factory, at most one instance per
 * registered name. A name not yet instantiated is looked up by reading every matching classpath
 * resource through the context class loader, merged into one Properties, and the class is built
 * through its no-argument constructor and checked against the interface. Names already
 * instantiated are served from the cache without touching resources.
 */
package kd.bos.extension;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

/**
 * 按名字登记的扩展实现。登记写在类路径资源 {@code META-INF/kd-extensions/<接口全名>.properties} 中（名字=实现类），
 * 每次查找都重读资源，首次取用某名字时实例化并缓存
 */
public class ExtensionFactory<T> {

    private static final Map<Class<?>, ExtensionFactory<?>> factories = new ConcurrentHashMap<>();

    private final Class<T> type;
    private final Map<String, T> instances = new ConcurrentHashMap<>();

    private ExtensionFactory(Class<T> type) {
        this.type = type;
    }

    @SuppressWarnings("unchecked")
    public static <T> ExtensionFactory<T> getExtensionFacotry(Class<T> type) {
        // computeIfAbsent makes concurrent callers for the same interface share one factory.
        return (ExtensionFactory<T>) factories.computeIfAbsent(type, ExtensionFactory::new);
    }

    public boolean existsExtension(String name) {
        // Cached names answer true without reading resources; any other name rereads them on every
        // call.
        return instances.containsKey(name) || registrations().getProperty(name) != null;
    }

    /**
     * 未登记的名字返回 null；实现类无法实例化时抛 KDException
     */
    public T getExtension(String name) {
        T instance = instances.get(name);
        if (instance != null) {
            return instance;
        }
        String className = registrations().getProperty(name);
        if (className == null) {
            return null;
        }
        // computeIfAbsent keeps one instance per name under races; if construction throws, nothing
        // is cached and the next call tries again.
        return instances.computeIfAbsent(name, k -> newInstance(className.trim()));
    }

    private T newInstance(String className) {
        try {
            Class<?> clazz = Class.forName(className, true, loader());
            // type.cast turns a class that does not implement the interface into
            // ClassCastException, which is reported as cannotLoadBeanClass like any load failure.
            return type.cast(clazz.getDeclaredConstructor().newInstance());
        } catch (Exception | LinkageError e) {
            throw new KDException(e, BosErrorCode.cannotLoadBeanClass, className);
        }
    }

    private ClassLoader loader() {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        // The thread's context loader goes first so classes visible only to it resolve; the
        // interface's own loader covers threads without one.
        return loader != null ? loader : type.getClassLoader();
    }

    private Properties registrations() {
        Properties props = new Properties();
        String resource = "META-INF/kd-extensions/" + type.getName() + ".properties";
        try {
            Enumeration<URL> urls = loader().getResources(resource);
            while (urls.hasMoreElements()) {
                try (InputStream in = urls.nextElement().openStream()) {
                    // Keys from later resources overwrite earlier ones, so the class loader's
                    // resource order decides duplicate names.
                    props.load(in);
                }
            }
        } catch (IOException e) {
            throw new KDException(e, BosErrorCode.configParseException, resource);
        }
        return props;
    }
}
