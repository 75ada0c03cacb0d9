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

    private static final String[] KEYS = {"domain.contextUrl", "domain.contextUrl.enforce", "g10acc_domain.contextUrl",
        "mobile.domain.contextUrl", "domain.tenantCode", "image.fileserver", "fileserver", "ereceipt.fileserver",
        "fileservice.image.class"};

    private final Map<String, String> saved = new HashMap<>();
    private final RequestContext before = RequestContext.get();
    private RequestContext rc;

    @Before
    public void setUp() {
        for (String key : KEYS) {
            saved.put(key, System.getProperty(key));
            System.clearProperty(key);
        }
        System.setProperty("domain.contextUrl", "http://{tenantCode}.g10.test/ierp/");
        rc = RequestContext.create();
        rc.setTenantCode("t1");
        rc.setAccountId("g10acc");
    }

    @After
    public void restore() {
        saved.forEach(SystemProperties::setOrClear);
        RequestContext.set(before);
    }

    @Test
    public void domainUrlPerTenantAndAccount() {
        assertEquals("http://t1.g10.test/ierp", UrlService.getDomainContextUrl());
        assertEquals("http://t1.g10.test/ierp", UrlService.getDomainContextUrl("ignored"));
        rc.setClientFullContextPath("https://client.g10.test/ierp");
        assertEquals("https://client.g10.test/ierp", UrlService.getDomainContextUrl());
        System.setProperty("g10acc_domain.contextUrl", "https://acc.g10.test/ierp/");
        assertEquals("https://acc.g10.test/ierp", UrlService.getDomainContextUrl());
        System.setProperty("domain.contextUrl.enforce", "true");
        assertEquals("http://t1.g10.test/ierp", UrlService.getDomainContextUrl());
        RequestContext.set(null);
        assertEquals("http://t9.g10.test/ierp", UrlService.getDomainContextUrlByTenantCode("t9"));
    }

    @Test
    public void mobileUrlFallsBackToDomainUrl() {
        assertEquals("http://t1.g10.test/ierp", UrlService.getMobileDomainContextUrl());
        System.setProperty("mobile.domain.contextUrl", "https://m.g10.test/{tenantCode}/");
        assertEquals("https://m.g10.test/t1", UrlService.getMobileDomainContextUrl());
        assertEquals("https://m.g10.test/t2", UrlService.getMobileDomainContextUrlByTenantCode("t2"));
    }

    @Test
    public void tenantCodeFromContextThenSetting() {
        assertEquals("t1", UrlService.getTenantCode(null));
        RequestContext.set(null);
        System.setProperty("domain.tenantCode", "g10dt");
        assertEquals("g10dt", UrlService.getTenantCode(null));
    }

    @Test
    public void webSocketUrl() {
        assertEquals("ws://t1.g10.test/ierp/msgwatch/", UrlService.getWebSocketPreUrl());
        System.setProperty("domain.contextUrl", "https://www.g10.test");
        assertEquals("wss://www.g10.test/msgwatch/", UrlService.getWebSocketPreUrl());
    }

    @Test
    public void attachmentPreviewImageAndReceiptUrls() {
        String base = "http://t1.g10.test/ierp";
        String file = base + "/attachment/download.do?path=/a/b.txt";
        String image = base + "/attachment/downloadImage/i/x.png";
        assertEquals(file, UrlService.getAttachmentFullUrl("/a/b.txt"));
        assertEquals(file, UrlService.getAttachmentFullUrl("a/b.txt", "x"));
        assertEquals(file, UrlService.getAttachmentDownloadUrl("/a/b.txt"));
        assertEquals(base + "/attachment/preview.do?path=/a/b.txt", UrlService.getAttachmentPreviewUrl("/a/b.txt"));
        assertEquals(base + "/attachment/download.do?path=/", UrlService.getAttachmentPrefixUrl());
        assertEquals(base + "/attachment/download.do?path=/", UrlService.getAttachmentPrefixUrl("x"));
        assertEquals(image, UrlService.getImageFullUrl("i/x.png"));
        assertEquals(image, UrlService.getCheckAuthImageUrl("/i/x.png"));
        assertEquals(image, UrlService.getFullUrlFromOos("i/x.png"));
        assertEquals(base + "/attachment/download.do?path=/r/1.pdf", UrlService.getEreceiptFullUrl("/r/1.pdf"));
        System.setProperty("ereceipt.fileserver", "http://er.g10.test/");
        assertEquals("http://er.g10.test/r/1.pdf", UrlService.getEreceiptFullUrl("r/1.pdf"));

        System.setProperty("fileserver", "http://fs.g10.test/fileserver");
        assertEquals("http://fs.g10.test/fileserver/i/x.png", UrlService.getLegacyImageFullUrl("/i/x.png"));
        System.setProperty("image.fileserver", "http://img.g10.test/");
        assertEquals("http://img.g10.test/i/x.png", UrlService.getLegacyImageFullUrl("i/x.png"));
        rc.setClientImageServer("http://client.g10.test/img");
        assertEquals("http://client.g10.test/img/i/x.png", UrlService.getLegacyImageFullUrl("i/x.png"));
        System.setProperty("fileservice.image.class", "g10.Oos");
        assertEquals(image, UrlService.getLegacyImageFullUrl("i/x.png"));
    }

    @Test
    public void attachmentUrlNeedsDomain() {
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
