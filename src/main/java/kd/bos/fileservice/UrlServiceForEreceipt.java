/*
 * Builds e-receipt file URLs, joining a configured server prefix and the path with exactly one
 * slash between them.
 */
package kd.bos.fileservice;

import kd.bos.url.UrlService;

/**
 * 电子回执文件的完整地址：配置了 ereceipt.fileserver 时取该服务器，否则走附件下载地址
 */
public class UrlServiceForEreceipt {

    private static final String ERECEIPT_SERVER = "ereceipt.fileserver";

    private UrlServiceForEreceipt() {
    }

    public static String getEreceiptFullUrl(String path) {
        String server = System.getProperty(ERECEIPT_SERVER);
        if (server == null || server.trim().isEmpty()) {
            return UrlService.getAttachmentFullUrl(path);
        }
        server = server.trim();
        if (server.endsWith("/")) {
            server = server.substring(0, server.length() - 1);
        }
        // Example: server "srv/" and path "a/b.pdf" give "srv/a/b.pdf", and path "/a/b.pdf" gives
        // the same; only one trailing slash is stripped from the server.
        return path.startsWith("/") ? server + path : server + "/" + path;
    }
}
