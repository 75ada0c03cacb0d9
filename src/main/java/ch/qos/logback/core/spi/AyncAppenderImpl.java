package ch.qos.logback.core.spi;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.function.Consumer;

import kd.bos.metric.Meter;

/**
 * 平台的异步日志追加器（沿用 logback 的包名，但不依赖 logback）：日志先入队，由后台线程交给下游。
 * 开启日志限流（log.limit.enable）后，每条日志先经限流器 limiterMethod，被限的丢弃并计入 logAppenderMeter
 */
public class AyncAppenderImpl<E> {

    /** 限流器的 checkAndRecord(String)，启动时设置；为 null 时不限流 */
    public static volatile Method limiterMethod;

    /** 被限流丢弃的日志数 */
    public static volatile Meter logAppenderMeter;

    private final BlockingQueue<E> queue;
    private final Consumer<E> sink;

    public static boolean isLogLimit() {
        return Boolean.getBoolean("log.limit.enable");
    }

    public AyncAppenderImpl(String name, int capacity, Consumer<E> sink) {
        this.queue = new ArrayBlockingQueue<>(capacity);
        this.sink = sink;
        Thread worker = new Thread(this::drain, "AsyncAppender-" + name);
        worker.setDaemon(true);
        worker.start();
    }

    /**
     * key 为限流键（如日志名）。被限流或队列已满时丢弃，返回 false；不阻塞调用方
     */
    public boolean append(String key, E event) {
        if (isLimited(key)) {
            Meter meter = logAppenderMeter;
            if (meter != null) {
                meter.mark();
            }
            return false;
        }
        return queue.offer(event);
    }

    /**
     * 限流器返回 false 或抛出异常即为超限
     */
    private static boolean isLimited(String key) {
        Method method = limiterMethod;
        if (method == null || !isLogLimit()) {
            return false;
        }
        try {
            return Boolean.FALSE.equals(method.invoke(null, key));
        } catch (InvocationTargetException e) {
            return true;
        } catch (ReflectiveOperationException | RuntimeException e) {
            return false;
        }
    }

    private void drain() {
        while (true) {
            E event;
            try {
                event = queue.take();
            } catch (InterruptedException e) {
                return;
            }
            // 下游出错不能停掉后台线程；不能再走日志系统，以免递归
            try {
                sink.accept(event);
            } catch (RuntimeException e) {
                System.err.println("AyncAppenderImpl sink error: " + e);
            }
        }
    }
}
