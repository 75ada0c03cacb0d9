package kd.bos.context;

import static org.junit.Assert.*;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import kd.bos.debug.DebugInfo;
import kd.bos.lang.Lang;
import kd.bos.logging.LogRequestContext;
import kd.bos.mservice.debug.DebugThreadType;
import kd.bos.mservice.debug.ScriptExecutorFactory;
import kd.bos.thread.ThreadTruck;

public class RequestContextTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void unbind() {
        RequestContext.set(null);
        ThreadTruck.clear();
    }

    @Test
    public void bindsCopiesAndRebindsTheThreadContext() {
        assertNull(RequestContext.get());
        RequestContext rc = RequestContext.getOrCreate();
        assertSame(rc, RequestContext.get());
        assertSame(rc, RequestContext.getOrCreate());
        rc.setTenantId("ierp");
        rc.setAccountId("100001");
        rc.setUserId("42");
        rc.setTraceId("trace-1");
        rc.setXid("xid-1");
        assertTrue(rc.equals(rc));

        RequestContext copy = RequestContext.copy(rc);
        assertSame(rc, RequestContext.get());
        assertEquals("100001", copy.getAccountId());
        assertEquals("trace-1", copy.getTraceId());
        assertNull(copy.getXid());
        assertEquals(rc, copy);
        assertEquals(rc.hashCode(), copy.hashCode());
        assertNotSame(rc.getAudit(), copy.getAudit());

        RequestContext set = RequestContext.copyAndSet(rc);
        assertSame(set, RequestContext.get());
        assertNotEquals("trace-1", set.getTraceId());
        assertEquals(set.getTraceId(), ThreadTruck.<Map<String, String>>get("rcinfo").get("traceId"));

        assertNotSame(set, RequestContext.create(false));
        assertSame(set, RequestContext.get());
        RequestContext.set(null);
        assertNull(RequestContext.get());
    }

    @Test
    public void lazyTenantLangAuditAndOrg() {
        RequestContext rc = RequestContext.create();
        rc.setTenantId("ierp");
        rc.setAccountId("100001");
        rc.setTraceId("trace-2");
        assertEquals(Lang.zh_CN, Lang.get());
        rc.setLang(Lang.en_US);
        assertEquals(Lang.en_US, Lang.get());

        assertEquals("ierp", rc.getTenantInfo().getName());
        assertSame(rc.getTenantInfo(), rc.getTenantInfo());
        assertThrows(RuntimeException.class, () -> rc.setTenantInfo(null));
        assertEquals("trace-2", rc.getAudit().getTraceId());
        assertSame(rc.getAudit(), rc.getAudit());
        assertEquals("1000", rc.getTenantOrgid());

        RequestContext.set(null);
        assertEquals(Lang.zh_CN, Lang.get());
    }

    @Test
    public void capturesSetStacksWhenLogSetStackIsOn() throws Exception {
        String stack = (String) isolated("requestContext.logSetStack", SetStackProbe.class, null);
        assertTrue(stack, stack.contains("RequestContext.set: tenantId=null"));
        assertTrue(stack, stack.contains("setTenantId=ierp"));
        assertTrue(stack, stack.contains("setAccountId=100001"));
    }

    public static class SetStackProbe {
        public static Object run() {
            // this thread has no set() yet
            RequestContext unbound = RequestContext.create(false);
            unbound.setTenantId("t0");
            unbound.setAccountId("a0");
            RequestContext rc = RequestContext.create();
            rc.setTenantId("ierp");
            rc.setAccountId("100001");
            return RequestContext.getSetStack();
        }
    }

    @Test
    public void anonymousLogTagsHaveNoUserName() throws Exception {
        Map<?, ?> tags = (Map<?, ?>) isolated("log.anonymity.enable", LogTagsProbe.class, null);
        assertEquals("42", tags.get("userId"));
        assertFalse(tags.containsKey("userName"));
    }

    @Test
    public void logRequestContextProviderReplacesTheTags() throws Exception {
        File services = new File(tmp.getRoot(), "META-INF/services/" + LogRequestContext.class.getName());
        services.getParentFile().mkdirs();
        Files.write(services.toPath(), ClientTags.class.getName().getBytes());
        Map<?, ?> tags = (Map<?, ?>) isolated(null, LogTagsProbe.class, tmp.getRoot().toURI().toURL());
        assertEquals(TreeMap.class, tags.getClass());
        assertEquals("batch", tags.get("client"));
        assertEquals("alice", tags.get("userName"));
    }

    public static class ClientTags implements LogRequestContext {
        @Override
        public Map<String, String> createRequestContextMap(Map<String, String> defaults, RequestContext rc) {
            Map<String, String> map = new TreeMap<>(defaults);
            map.put("client", rc.getClient());
            return map;
        }
    }

    public static class LogTagsProbe {
        public static Object run() {
            RequestContext rc = RequestContext.create();
            rc.setUserId("42");
            rc.setUserName("alice");
            rc.setClient("batch");
            RequestContextThreadBinder.bind(rc);
            return ThreadTruck.get("rcinfo");
        }
    }

    @Test
    public void debugInfoBindsToTheScriptDebugger() {
        RequestContext rc = RequestContext.create();
        rc.setDebugInfo(new DebugInfo("dbg-" + System.nanoTime(), true));
        DebugInfo.setupThreadDebug(rc.getDebugInfo());
        assertEquals(rc.getDebugInfo().getDebugId(), ScriptExecutorFactory.getThreadDebugId());
        assertEquals(DebugThreadType.cmd, ScriptExecutorFactory.getThreadDebugType());

        DebugInfo.clearThreadDebug();
        assertNull(ScriptExecutorFactory.getThreadDebugId());
        assertNull(rc.getDebugInfo());
    }

    /**
     * Runs probe.run() in a fresh copy of the classes, with the given switch on, so that settings
     * read once at class load take effect whatever ran before in this JVM.
     */
    private static Object isolated(String property, Class<?> probe, URL extra) throws Exception {
        List<URL> urls = new ArrayList<>();
        if (extra != null) {
            urls.add(extra);
        }
        for (String path : System.getProperty("java.class.path").split(File.pathSeparator)) {
            urls.add(new File(path).toURI().toURL());
        }
        String old = property == null ? null : System.setProperty(property, "true");
        Thread thread = Thread.currentThread();
        ClassLoader context = thread.getContextClassLoader();
        try (URLClassLoader loader = new URLClassLoader(urls.toArray(new URL[0]), ClassLoader.getPlatformClassLoader())) {
            thread.setContextClassLoader(loader);
            return loader.loadClass(probe.getName()).getMethod("run").invoke(null);
        } finally {
            thread.setContextClassLoader(context);
            if (old != null) {
                System.setProperty(property, old);
            } else if (property != null) {
                System.clearProperty(property);
            }
        }
    }
}
