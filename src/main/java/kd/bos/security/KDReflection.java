/*
 * Walks the current thread's stack to find who called into platform code and tests whether a class
 * lies outside the platform package prefixes. Both the caller search and getCallerMethodName first
 * drop the leading KDReflection frames, so index 0 is the method that called into this class;
 * depths from one call fit the other when both are made from the same method.
 */
package kd.bos.security;

import java.lang.StackWalker.StackFrame;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

/**
 * 安全沙箱：找出调用者并判断是否客户代码
 */
public class KDReflection {

    /** 是否开启安全检查，默认 false */
    public static final String SECURITY_ENABLE = "security.enable";

    private static final ErrorCode securityError = new ErrorCode("bos.securityException", "security check failed:");

    /**
     * Plain prefix matching with the trailing dot, so kd.bosx.Foo counts as customer code while
     * kd.bos.Foo does not.
     */
    private static final String[] PLATFORM_PREFIXES = {"kd.bos.", "kd.sdk.", "java.", "javax.", "sun.", "jdk."};

    /**
     * RETAIN_CLASS_REFERENCE is required for StackFrame.getDeclaringClass, which callerFrames and
     * findCaller use.
     */
    private static final StackWalker WALKER = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE);

    private KDReflection() {
    }

    public static boolean isEnableSecurity() {
        return Boolean.getBoolean(SECURITY_ENABLE);
    }

    /**
     * 从调用本方法的类往上找，跳过该类自身和给定类的栈帧，返回第一个其他类
     */
    public static KDCallerInfo getCallerClassUntilNot(Class<?>... skipClasses) {
        Set<String> names = new HashSet<>();
        for (Class<?> c : skipClasses) {
            names.add(c.getName());
        }
        return findCaller(names);
    }

    /** 同上，按类名跳过 */
    public static KDCallerInfo getCallerClassUntilNot(String[] skipClassNames) {
        return findCaller(new HashSet<>(Arrays.asList(skipClassNames)));
    }

    /**
     * 不在平台包（kd.bos.、kd.sdk.、java.、javax.、sun.、jdk.）中的类是客户代码；null 不是
     */
    public static boolean isCustomerClass(Class<?> clazz) {
        if (clazz == null) {
            return false;
        }
        String name = clazz.getName();
        for (String prefix : PLATFORM_PREFIXES) {
            if (name.startsWith(prefix)) {
                return false;
            }
        }
        return true;
    }

    /**
     * 调用本方法的方法为深度 0，返回往上 depth 层的方法名；超出栈时为 null。
     * 须与 getCallerClassUntilNot 在同一方法中调用，深度才对应。
     */
    public static String getCallerMethodName(int depth) {
        List<StackFrame> frames = callerFrames();
        // Out-of-range depths, including -1 from a failed search, yield null.
        return depth >= 0 && depth < frames.size() ? frames.get(depth).getMethodName() : null;
    }

    public static RuntimeException securityException(String message) {
        return new KDException(securityError, message);
    }

    private static KDCallerInfo findCaller(Set<String> skip) {
        List<StackFrame> frames = callerFrames();
        String self = frames.get(0).getClassName();
        // Example: frames [P.check, S.set, C.run] with S in skip: P at index 0 is the querying
        // class, S is skipped, and C is returned with depth 2.
        for (int i = 1; i < frames.size(); i++) {
            String name = frames.get(i).getClassName();
            if (!name.equals(self) && !skip.contains(name)) {
                return new KDCallerInfo(frames.get(i).getDeclaringClass(), i);
            }
        }
        return new KDCallerInfo(null, -1);
    }

    /** 当前栈，去掉本类的栈帧 */
    private static List<StackFrame> callerFrames() {
        return WALKER.walk(s -> s.dropWhile(f -> f.getDeclaringClass() == KDReflection.class)
                .collect(Collectors.toList()));
    }
}
