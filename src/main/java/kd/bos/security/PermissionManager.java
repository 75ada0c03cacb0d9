/*
 * When security is enabled, check locates the first stack frame outside itself and SessionInfo and
 * rejects it if it is customer code not covered by the trusted list that load reads from a system
 * property.
 */
package kd.bos.security;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.resource.Resources;

/**
 * 会话修改权限：安全模式下只允许平台代码和登记为可信的客户代码修改会话
 */
public class PermissionManager {

    /** 可修改会话的客户类或包名，逗号分隔 */
    public static final String TRUSTED_CALLERS = "security.session.trustedCallers";

    private static final Log log = LogFactory.getLog(PermissionManager.class);

    private static final String[] SKIP_CLASSES = {"kd.bos.session.SessionInfo"};

    /**
     * Replaced as a whole by load and never mutated, so readers see either the old or the new set.
     */
    private static volatile Set<String> trustedCallers = Collections.emptySet();

    private PermissionManager() {
    }

    /** 从配置载入可信调用者；未载入时客户代码一律不可修改 */
    public static void load() {
        Set<String> trusted = new HashSet<>();
        String config = System.getProperty(TRUSTED_CALLERS, "");
        // " a.b, ,a.c.D" gives {a.b, a.c.D}; blank items are skipped.
        for (String item : config.split(",")) {
            if (!item.trim().isEmpty()) {
                trusted.add(item.trim());
            }
        }
        trustedCallers = trusted;
        log.info("session permission loaded, trusted callers: " + trusted);
    }

    /**
     * 安全模式下，若修改会话的调用者是不受信任的客户代码则抛出安全异常
     */
    public static void check() {
        if (!KDReflection.isEnableSecurity()) {
            return;
        }
        KDCallerInfo caller = KDReflection.getCallerClassUntilNot(SKIP_CLASSES);
        Class<?> klass = caller.getCallerClass();
        // A null class, when no qualifying frame exists, is not customer code, so the check
        // passes.
        if (KDReflection.isCustomerClass(klass) && !isTrusted(klass.getName())) {
            String msg = Resources.getString("禁止修改会话: ", "PermissionManager_0", "bos-framework")
                    + klass.getName() + "#" + KDReflection.getCallerMethodName(caller.getCallStackDepth());
            throw KDReflection.securityException(msg);
        }
    }

    private static boolean isTrusted(String className) {
        for (String trusted : trustedCallers) {
            // Entry a.b trusts a.b itself and a.b.X, but not a.bc.X, because of the appended dot.
            if (className.equals(trusted) || className.startsWith(trusted + ".")) {
                return true;
            }
        }
        return false;
    }
}
