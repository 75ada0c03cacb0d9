/*
 * Tests how UrlService builds domain, mobile, WebSocket, attachment, image and e-receipt URLs from
 * system properties and from the thread's request context. setUp saves and clears every property
 * in KEYS, then sets a "{tenantCode}" template for domain.contextUrl and creates a context with
 * tenant code t1 and account demoacc. restore puts each saved property back, or clears it, and
 * rebinds the context that was present when the test instance was built. The expected values show
 * the placeholder replaced by the tenant code and a trailing slash dropped from domain URLs.
 */
package kd.bos.url;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.testutil.SystemProperties;

public class UrlServiceTest {

    /**
     * Must name every property that any test sets: restore only undoes keys saved from this list,
     * so a missing key would leak into later tests.
     */
    private static final String[] KEYS = {"domain.contextUrl", "domain.contextUrl.enforce", "demoacc_domain.contextUrl",
        "mobile.domain.contextUrl", "domain.tenantCode", "image.fileserver", "fileserver", "ereceipt.fileserver",
        "fileservice.image.class"};

    /**
     * A null value records that the property was absent, and setOrClear then clears it instead of
     * setting it.
     */
    private final Map<String, String> saved = new HashMap<>();
    private final RequestContext before = RequestContext.get();
    private RequestContext rc;

    @Before
    public void setUp() {
        for (String key : KEYS) {
            saved.put(key, System.getProperty(key));
            System.clearProperty(key);
        }
        System.setProperty("domain.contextUrl", "http://{tenantCode}.demo.test/ierp/");
        // The lookups below read this context, as the changed results after
        // RequestContext.set(null) show.
        rc = RequestContext.create();
        rc.setTenantCode("t1");
        rc.setAccountId("demoacc");
    }

    @After
    public void restore() {
        saved.forEach(SystemProperties::setOrClear);
        RequestContext.set(before);
    }

    @Test
    public void domainUrlPerTenantAndAccount() {
        assertEquals("http://t1.demo.test/ierp", UrlService.getDomainContextUrl());
        // The argument is expected to make no difference to the result.
        assertEquals("http://t1.demo.test/ierp", UrlService.getDomainContextUrl("ignored"));
        rc.setClientFullContextPath("https://client.demo.test/ierp");
        // A client context path in the context is expected to win over the template.
        assertEquals("https://client.demo.test/ierp", UrlService.getDomainContextUrl());
        // The property name is the account id followed by "_domain.contextUrl", and it is expected
        // to win over the client path.
        System.setProperty("demoacc_domain.contextUrl", "https://acc.demo.test/ierp/");
        assertEquals("https://acc.demo.test/ierp", UrlService.getDomainContextUrl());
        // Enforcing is expected to bring back the general template over both the account property
        // and the client path.
        System.setProperty("domain.contextUrl.enforce", "true");
        assertEquals("http://t1.demo.test/ierp", UrlService.getDomainContextUrl());
        // With no context, the tenant code given as the argument fills the placeholder.
        RequestContext.set(null);
        assertEquals("http://t9.demo.test/ierp", UrlService.getDomainContextUrlByTenantCode("t9"));
    }

    @Test
    public void mobileUrlFallsBackToDomainUrl() {
        // With no mobile property, the result falls back to the domain URL.
        assertEquals("http://t1.demo.test/ierp", UrlService.getMobileDomainContextUrl());
        System.setProperty("mobile.domain.contextUrl", "https://m.demo.test/{tenantCode}/");
        assertEquals("https://m.demo.test/t1", UrlService.getMobileDomainContextUrl());
        assertEquals("https://m.demo.test/t2", UrlService.getMobileDomainContextUrlByTenantCode("t2"));
    }

    @Test
    public void tenantCodeFromContextThenSetting() {
        // A null argument takes the tenant code from the context, and only without a context does
        // it fall back to domain.tenantCode.
        assertEquals("t1", UrlService.getTenantCode(null));
        RequestContext.set(null);
        System.setProperty("domain.tenantCode", "demodt");
        assertEquals("demodt", UrlService.getTenantCode(null));
    }

    @Test
    public void webSocketUrl() {
        // http becomes ws and https becomes wss. Here "/msgwatch/" is appended and keeps its
        // trailing slash.
        assertEquals("ws://t1.demo.test/ierp/msgwatch/", UrlService.getWebSocketPreUrl());
        System.setProperty("domain.contextUrl", "https://www.demo.test");
        assertEquals("wss://www.demo.test/msgwatch/", UrlService.getWebSocketPreUrl());
    }

    @Test
    public void attachmentPreviewImageAndReceiptUrls() {
        String base = "http://t1.demo.test/ierp";
        String file = base + "/attachment/download.do?path=/a/b.txt";
        String image = base + "/attachment/downloadImage/i/x.png";
        // A path with or without a leading slash gives the same ".../download.do?path=/a/b.txt".
        assertEquals(file, UrlService.getAttachmentFullUrl("/a/b.txt"));
        assertEquals(file, UrlService.getAttachmentFullUrl("a/b.txt", "x"));
        assertEquals(file, UrlService.getAttachmentDownloadUrl("/a/b.txt"));
        assertEquals(base + "/attachment/preview.do?path=/a/b.txt", UrlService.getAttachmentPreviewUrl("/a/b.txt"));
        assertEquals(base + "/attachment/download.do?path=/", UrlService.getAttachmentPrefixUrl());
        assertEquals(base + "/attachment/download.do?path=/", UrlService.getAttachmentPrefixUrl("x"));
        assertEquals(image, UrlService.getImageFullUrl("i/x.png"));
        assertEquals(image, UrlService.getCheckAuthImageUrl("/i/x.png"));
        assertEquals(image, UrlService.getFullUrlFromOos("i/x.png"));
        // Without ereceipt.fileserver, receipts use the attachment download URL. Once it is set,
        // the server and the path are joined with a single slash.
        assertEquals(base + "/attachment/download.do?path=/r/1.pdf", UrlService.getEreceiptFullUrl("/r/1.pdf"));
        System.setProperty("ereceipt.fileserver", "http://er.demo.test/");
        assertEquals("http://er.demo.test/r/1.pdf", UrlService.getEreceiptFullUrl("r/1.pdf"));

        System.setProperty("fileserver", "http://fs.demo.test/fileserver");
        // Legacy image URLs use fileserver first. image.fileserver overrides it, a client image
        // server in the context overrides both, and setting fileservice.image.class brings back
        // the downloadImage URL.
        assertEquals("http://fs.demo.test/fileserver/i/x.png", UrlService.getLegacyImageFullUrl("/i/x.png"));
        System.setProperty("image.fileserver", "http://img.demo.test/");
        assertEquals("http://img.demo.test/i/x.png", UrlService.getLegacyImageFullUrl("i/x.png"));
        rc.setClientImageServer("http://client.demo.test/img");
        assertEquals("http://client.demo.test/img/i/x.png", UrlService.getLegacyImageFullUrl("i/x.png"));
        System.setProperty("fileservice.image.class", "demo.Oos");
        assertEquals(image, UrlService.getLegacyImageFullUrl("i/x.png"));
    }

    @Test
    public void attachmentUrlNeedsDomain() {
        // With neither the property nor a context, no domain URL can be built, and a
        // RuntimeException with the message below is expected.
        System.clearProperty("domain.contextUrl");
        RequestContext.set(null);
        try {
            UrlService.getAttachmentFullUrl("a.txt");
            fail();
        } catch (RuntimeException e) {
            assertEquals("getDomainContextUrl is empty", e.getMessage());
        }
    }
}
