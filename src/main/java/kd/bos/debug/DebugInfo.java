/*
 * Carries a debug session id and thread kind for a request, and binds it to or unbinds it from the
 * current thread by calling the static setupThreadDebug and clearThreadDebug methods of a script
 * executor factory found by reflection. The factory class and the enum class are resolved once, in
 * the static initializer, from one of two package sets chosen by the service layer's debug-model
 * flag.
 */
package kd.bos.debug;

import java.io.Serializable;
import java.lang.reflect.Method;

import kd.bos.context.RequestContext;
import kd.bos.framework.lifecycle.SysServiceLayerManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class DebugInfo implements Serializable {

    public static final String debugAppId = "debug";

    private final static Log log = LogFactory.getLog(DebugInfo.class);
    private final static Method mSetupThreadDebug;
    private final static Method mClearThreadDebug;
    /**
     * setupThreadDebug looks up this enum's constants by the names cmd and main, so a type without
     * such a constant makes that call fail.
     */
    private final static Class<? extends Enum> enumType;
    private static final long serialVersionUID = 85269830181302488L;

    static {
        String classNameScriptExecutorFactory = "kd.bos.script.ScriptExecutorFactory";
        String classNameDebugThreadType = "kd.bos.script.debug.DebugThreadType";
        if (!SysServiceLayerManager.isNeedDebugModel()) {
            classNameScriptExecutorFactory = "kd.bos.mservice.debug.ScriptExecutorFactory";
            classNameDebugThreadType = "kd.bos.mservice.debug.DebugThreadType";
        }
        try {
            Class<?> clsScriptExecutorFactory = Class.forName(classNameScriptExecutorFactory);
            mClearThreadDebug = clsScriptExecutorFactory.getMethod("clearThreadDebug", String.class);

            enumType = (Class<? extends Enum>) Class.forName(classNameDebugThreadType);
            mSetupThreadDebug = clsScriptExecutorFactory.getMethod("setupThreadDebug", String.class, enumType);
        } catch (Exception e) {
            log.error("DebugInfo init error", e);
            throw new RuntimeException(e);
        }
    }

    private final String debugId;
    private final String debugThreadType;

    public DebugInfo(String debugId, boolean isCmd) {
        this.debugId = debugId;
        // These two strings are the enum constant names that setupThreadDebug later resolves.
        this.debugThreadType = isCmd ? "cmd" : "main";
    }

    /**
     * A null argument does nothing. Otherwise the stored type name becomes the matching enum
     * constant, and the static factory method is invoked with a null receiver; any lookup or
     * reflective failure is wrapped in a RuntimeException.
     */
    public static void setupThreadDebug(DebugInfo di) {
        if (di != null) {
            try {
                @SuppressWarnings({ "unchecked", "rawtypes" })
                Enum type = Enum.valueOf((Class) enumType, di.getDebugThreadType());
                mSetupThreadDebug.invoke(null, di.getDebugId(), type);
            } catch (Exception e) {
                throw new RuntimeException("SetupThreadDebug failed!", e);
            }
        }
    }

    /**
     * Takes no argument and reads the DebugInfo from the current request context instead, doing
     * nothing when none is set.
     */
    public static void clearThreadDebug() {
        DebugInfo di = RequestContext.get().getDebugInfo();
        if (di != null) {
            try {
                mClearThreadDebug.invoke(null, di.getDebugId());
            } catch (Exception e) {
                throw new RuntimeException("ClearThreadDebug failed!", e);
            } finally {
                // Runs even when the reflective call fails, so the context drops its debug info
                // whether or not clearing succeeded.
                RequestContext.get().setDebugInfo(null);
            }
        }
    }

    public String getDebugId() {
        return debugId;
    }

    public String getDebugThreadType() {
        return debugThreadType;
    }

    public boolean isCmd() {
        return "cmd".equals(debugThreadType);
    }
}
