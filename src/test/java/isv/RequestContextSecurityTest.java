package isv;

import static org.junit.Assert.*;

import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.threads.impl.RequestContextRunnable;

/** This class is outside the platform packages: with security on, it is customer code. */
public class RequestContextSecurityTest {

    @Test
    public void securityRefusesCustomerClasses() {
        RequestContext rc = RequestContext.create(false);
        String old = System.getProperty("security.enable");
        System.setProperty("security.enable", "true");
        try {
            assertNotNull(new RequestContextRunnable(() -> { }, rc));
            KDException e = assertThrows(KDException.class, () -> RequestContext.copy(rc));
            assertTrue(e.getMessage(), e.getMessage().contains(getClass().getName() + "#"));
        } finally {
            if (old == null) {
                System.clearProperty("security.enable");
            } else {
                System.setProperty("security.enable", old);
            }
        }
    }
}
