package kd.bos.framework.api;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.encrypt.api.FrameWorkService;

public class FrameWorkServiceImplTest {

    private final RequestContext before = RequestContext.get();
    private final FrameWorkService service = new FrameWorkServiceImpl();

    @Before
    public void setUp() {
        System.setProperty("demo.prop", "plain");
        System.setProperty("demoten_demo.prop", "tenant");
        System.setProperty("demo.num", "12");
        System.setProperty("demoten_demo.num", "34");
    }

    @After
    public void restore() {
        for (String key : new String[] {"demo.prop", "demoten_demo.prop", "demo.num", "demoten_demo.num"}) {
            System.clearProperty(key);
        }
        RequestContext.set(before);
    }

    @Test
    public void tenantScopedWithContext() {
        RequestContext.create().setTenantId("demoten");
        assertEquals("tenant", service.geStringtProptyOfTenant("demo.prop"));
        assertEquals(Integer.valueOf(34), service.getIntegerPropertyOfTenant("demo.num", 5));
        System.setProperty("demoten_demo.num", "x34");
        assertEquals(Integer.valueOf(5), service.getIntegerPropertyOfTenant("demo.num", 5));
        RequestContext.set(null);
        RequestContext.create().setTenantId("demoother");
        assertEquals("plain", service.geStringtProptyOfTenant("demo.prop"));
    }

    @Test
    public void plainWithoutContext() {
        RequestContext.set(null);
        assertEquals("plain", service.geStringtProptyOfTenant("demo.prop"));
        assertEquals(Integer.valueOf(12), service.getIntegerPropertyOfTenant("demo.num", 5));
        assertEquals(Integer.valueOf(5), service.getIntegerPropertyOfTenant("demo.none", 5));
    }
}
