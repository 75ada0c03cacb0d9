/*
 * A one-way flag that nothing resets to false. It is volatile so that every thread sees the boot
 * thread's setSystemBootFinish.
 */
package kd.bos.util;

/**
 * 限流状态：系统启动完成前限流器不生效
 */
public class LimiterUtil {

    private static volatile boolean systemBootFinish;

    private LimiterUtil() {
    }

    public static void setSystemBootFinish() {
        systemBootFinish = true;
    }

    public static boolean isSystemBootFinish() {
        return systemBootFinish;
    }
}
