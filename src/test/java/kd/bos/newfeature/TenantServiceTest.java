/*
 * Checks TenantService's new-tenant decision for tenant ierp, whose creation time and version come
 * from the test data, along with its version parsing and comparison. Each test sets the tenant on
 * a fresh RequestContext, and the context found at construction is put back after the test.
 */
package kd.bos.newfeature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;

import kd.bos.base.parameter.TenantServiceUtils;
import kd.bos.context.RequestContext;
import kd.bos.testutil.SystemProperties;

/**
 * Tenant "ierp" of mc-data.json: created 2022-06-30 with cosmic_bos version 5.0.002.
 */
public class TenantServiceTest {

    /**
     * System property key that, when set to false, overrides the new-portal decision for tenant
     * ierp.
     */
    private static final String OVERRIDE = "ierp_5.0.0012022-06-18";

    /**
     * Captured when the test instance is built, so restore returns the thread to the context it
     * had before.
     */
    private final RequestContext before = RequestContext.get();

    private static void tenant(String tenantId) {
        RequestContext.create().setTenantId(tenantId);
    }

    @After
    public void restore() {
        RequestContext.set(before);
    }

    @Test
    public void newTenantFromCreationTimeAndVersion() {
        tenant("ierp");
        assertTrue(TenantServiceUtils.isNewTenantOfNewPortal());
        // Each of these cases must come out not new: a version as high as the tenant's, a date
        // later than its creation, another product, a date written with slashes, and a tenant
        // absent from the data.
        assertFalse(TenantService.isNewTenantByFeatureOFCosmic("2022-06-18", "5.0.002"));
        assertFalse(TenantService.isNewTenantByFeatureOFCosmic("2022-07-01", "5.0.001"));
        assertFalse(TenantService.isNewTenantByFeature("2022-06-18", "5.0.001", "demo_product"));
        assertFalse(TenantService.isNewTenantByFeatureOFCosmic("2022/06/18", "5.0.001"));
        tenant("demo_unknown");
        assertFalse(TenantService.isNewTenantByFeatureOFCosmic("2022-06-18", "5.0.001"));
    }

    @Test
    public void versionDatePropertyOverridesTheDecision() {
        tenant("ierp");
        String old = System.getProperty(OVERRIDE);
        System.setProperty(OVERRIDE, "false");
        try {
            assertFalse(TenantServiceUtils.isNewTenantOfNewPortal());
        } finally {
            SystemProperties.setOrClear(OVERRIDE, old);
        }
    }

    @Test
    public void compareVersionFollowsItsJavadoc() {
        // Version strings split on both dots and commas into integers, and leading zeros vanish,
        // so 5.0.002 equals 5.0.2.
        assertEquals(Arrays.asList(5, 3, 23, 1, 2, 1), TenantService.getVersionArray("5.3.23.1.2,1"));
        List<Integer> v502 = TenantService.getVersionArray("5.0.002");
        assertEquals(0, TenantService.compareVersion(v502, TenantService.getVersionArray("5.0.2")));
        // A longer version with an equal prefix ranks higher, and a null list ranks below any
        // version.
        assertEquals(1, TenantService.compareVersion(TenantService.getVersionArray("5.0.002.1"), v502));
        assertEquals(-1, TenantService.compareVersion(v502, TenantService.getVersionArray("5.0.002.1")));
        assertEquals(1, TenantService.compareVersion(TenantService.getVersionArray("5.1"), v502));
        assertEquals(-1, TenantService.compareVersion(null, v502));
        // main runs with no arguments only to show that it completes without throwing.
        TenantService.main(new String[0]);
    }

    @Test
    public void digitLessVersionIsEmptyAndRanksLowest() {
        // A string without digits yields an empty list, which ranks below any version, so a
        // digit-less minimum version lets tenant ierp count as new.
        List<Integer> none = TenantService.getVersionArray("V");
        assertEquals(Collections.emptyList(), none);
        assertEquals(0, TenantService.compareVersion(none, none));
        assertEquals(1, TenantService.compareVersion(TenantService.getVersionArray("5"), none));
        tenant("ierp");
        assertTrue(TenantService.isNewTenantByFeatureOFCosmic("2022-06-18", "V"));
    }
}
