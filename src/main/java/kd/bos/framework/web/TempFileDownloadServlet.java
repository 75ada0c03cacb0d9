/*
 * Serves temporary files over HTTP GET. The cache backend is chosen once per servlet instance from
 * tempfile.cachetype, defaulting to redis. Each request is handed to that cache; a null result
 * becomes a 404, and otherwise the content is streamed as a download.
 */
package kd.bos.framework.web;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.cache.tempfile.DiskTempFileCache;
import kd.bos.cache.tempfile.FileServerTempFileCache;
import kd.bos.cache.tempfile.RedisTempFileCache;
import kd.bos.cache.tempfile.SplitRedisTempFileCache;
import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.bos.cache.tempfile.TempFileCacheDownloadable.Content;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * tempfile/download.do：把请求交给 tempfile.cachetype 选定的临时文件缓存，输出取到的文件
 */
public class TempFileDownloadServlet extends HttpServlet {
    private static final long serialVersionUID = 1L;

    private static final Log log = LogFactory.getLog(TempFileDownloadServlet.class);

    /**
     * Built when the servlet is instantiated, so a later change to the property does not affect
     * this instance.
     */
    private final TempFileCacheDownloadable cache = createCache(System.getProperty("tempfile.cachetype", "redis"));

    /**
     * disk、redis、splitredis、fileserver；文件服务器不支持临时文件时改用磁盘
     */
    static TempFileCacheDownloadable createCache(String cacheType) {
        // Unrecognized values, as well as "redis", select RedisTempFileCache.
        switch (cacheType) {
            case "disk":
                return new DiskTempFileCache();
            case "splitredis":
                return new SplitRedisTempFileCache();
            case "fileserver":
                try {
                    return new FileServerTempFileCache();
                } catch (IllegalStateException e) {
                    log.warn("fileserver tempfile not supported, use disk", e);
                    return new DiskTempFileCache();
                }
            default:
                return new RedisTempFileCache();
        }
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        Content content = cache.download(request);
        if (content == null) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND, "temp file not found");
            return;
        }
        // URLEncoder writes spaces as "+", which filename* percent-decoding keeps literally, so
        // they become %20: "a b.txt" is sent as "a%20b.txt". A null name is sent as "null".
        String filename = URLEncoder.encode(String.valueOf(content.getFilename()), StandardCharsets.UTF_8.name()).replace("+", "%20");
        response.setContentType("application/octet-stream");
        response.setHeader("Content-Disposition", "attachment; filename*=UTF-8''" + filename);
        // A zero or negative length skips the header, leaving the container to send the body
        // without a declared length.
        if (content.getLength() > 0) {
            response.setContentLengthLong(content.getLength());
        }
        // Only the source stream is closed here; the response stream is left to the container.
        try (InputStream in = content.getInputStream()) {
            in.transferTo(response.getOutputStream());
        }
    }
}
