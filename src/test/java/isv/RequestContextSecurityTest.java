package isv;

import static org.junit.Assert.*;

import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.testutil.SystemProperties;
import kd.bos.threads.impl.RequestContextRunnable;

/** This class is outside the platform packages: with security on, it is customer code. */
public class RequestContextSecurityTest {

    @Test
    public void securityRefusesCustomerClasses() {
        RequestContext rc = RequestContext.create(false);
        rc.setAccountId("sec-acct");
        // Saved first so the finally block can put back the earlier value, or clear the property
        // when there was none.
        String old = System.getProperty("security.enable");
        System.setProperty("security.enable", "true");
        try {
            // a platform class may still copy it: the task runs with the caller's account
            String[] seen = new String[1];
            new RequestContextRunnable(() -> seen[0] = RequestContext.get().getAccountId(), rc).run();
            assertEquals("sec-acct", seen[0]);
            // Called directly from this test class, copy is refused, and the message names the
            // caller as its class name followed by '#'.
            KDException e = assertThrows(KDException.class, () -> RequestContext.copy(rc));
            assertTrue(e.getMessage(), e.getMessage().contains(getClass().getName() + "#"));
        } finally {
            SystemProperties.setOrClear("security.enable", old);
        }
    }
}
