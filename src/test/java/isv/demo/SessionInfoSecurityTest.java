/*
 * Checks SessionInfo's rules: the tenant, user, account and login-org ids can be set once, while
 * the org id can be set again, and with security.enable on, code in this package may neither build
 * the bean nor call its setters unless the package is listed in security.session.trustedCallers.
 * Each test changes system properties. restore() puts back the values this instance captured and
 * reloads PermissionManager, so later tests see the original trust list.
 */
package isv.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;

import kd.bos.security.PermissionManager;
import kd.bos.session.SessionInfo;
import kd.bos.session.SessionManager;
import kd.bos.testutil.SystemProperties;

/**
 * 会话 bean 的规则。本类在平台包（kd.bos.*）之外，开启安全检查时即是被拒绝的客户代码。
 */
public class SessionInfoSecurityTest {

    static final String[] KEYS = {"security.enable", "security.session.trustedCallers"};
    /**
     * Captured when JUnit builds the instance, which happens once per test and before the test
     * runs; the order matches KEYS.
     */
    final String[] saved = {System.getProperty(KEYS[0]), System.getProperty(KEYS[1])};

    @After
    public void restore() {
        for (int i = 0; i < 2; i++) {
            SystemProperties.setOrClear(KEYS[i], saved[i]);
        }
        // Reloaded after restoring, because the trust list only takes effect on load(), as the
        // second test shows.
        PermissionManager.load();
    }

    static void refused(Runnable r) {
        try {
            r.run();
            fail("not refused");
        } catch (RuntimeException e) {
            // The refusal message must name the calling class followed by "#".
            assertTrue(e.getMessage(), e.getMessage().contains(SessionInfoSecurityTest.class.getName() + "#"));
        }
    }

    @Test
    public void idsAreSettableOnce() {
        SessionInfo si = new SessionInfo();
        // A null first value does not count as set: the next call with "ierp" is still accepted.
        si.setTenantId(null);
        si.setTenantId("ierp");
        si.setUserId("1");
        si.setAccountId("100001");
        si.setLoginOrg("9");
        si.setOrgId("1");
        // The org id is not set-once: "2" replaces "1", which the check at the end confirms.
        si.setOrgId("2");
        for (Runnable r : new Runnable[] {() -> si.setTenantId("x"), () -> si.setUserId("x"), () -> si.setAccountId("x"),
                () -> si.setLoginOrg("x")}) {
            try {
                r.run();
                fail("reset allowed");
            } catch (RuntimeException e) {
                assertTrue(e.getMessage().startsWith("Can't reset the "));
            }
        }
        assertEquals("2", si.toMap().get("orgId"));
    }

    @Test
    public void customerCodeIsRefusedWhenSecurityIsOn() {
        Map<String, String> info = new HashMap<>();
        info.put("userId", "1");
        System.setProperty("security.enable", "true");
        refused(SessionInfo::new);
        // A bean built by SessionManager is accepted, even though building one directly from this
        // class was refused a line earlier.
        SessionInfo si = SessionManager.getSessionInfo(info);
        assertEquals("1", si.getUserId());
        refused(() -> si.setOrgId("5"));

        // The trusted package only counts after PermissionManager.load() on the next line; the
        // setter then succeeds.
        System.setProperty("security.session.trustedCallers", "isv.demo");
        PermissionManager.load();
        si.setOrgId("5");
        assertEquals("5", si.getOrgId());
        System.clearProperty("security.enable");
        // With security.enable cleared, this class may again build a bean and set its org id.
        new SessionInfo().setOrgId("6");
    }
}
