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
        System.setProperty("g10.prop", "plain");
        System.setProperty("g10ten_g10.prop", "tenant");
        System.setProperty("g10.num", "12");
        System.setProperty("g10ten_g10.num", "34");
    }

    @After
    public void restore() {
        for (String key : new String[] {"g10.prop", "g10ten_g10.prop", "g10.num", "g10ten_g10.num"}) {
            System.clearProperty(key);
        }
        RequestContext.set(before);
    }

    @Test
    public void tenantScopedWithContext() {
        RequestContext.create().setTenantId("g10ten");
        assertEquals("tenant", service.geStringtProptyOfTenant("g10.prop"));
        assertEquals(Integer.valueOf(34), service.getIntegerPropertyOfTenant("g10.num", 5));
        System.setProperty("g10ten_g10.num", "x34");
        assertEquals(Integer.valueOf(5), service.getIntegerPropertyOfTenant("g10.num", 5));
        RequestContext.set(null);
        RequestContext.create().setTenantId("g10other");
        assertEquals("plain", service.geStringtProptyOfTenant("g10.prop"));
    }

    @Test
    public void plainWithoutContext() {
        RequestContext.set(null);
        assertEquals("plain", service.geStringtProptyOfTenant("g10.prop"));
        assertEquals(Integer.valueOf(12), service.getIntegerPropertyOfTenant("g10.num", 5));
        assertEquals(Integer.valueOf(5), service.getIntegerPropertyOfTenant("g10.none", 5));
    }
}
