/*
 * Starts the whole program once, saves a file through the temp-file store named by the
 * tempfile.cachetype system property (redis when unset), and fetches it over HTTP from the
 * program's own port. The test checks the status, the attachment header with the encoded name, the
 * length and the bytes, then checks that an id nothing was saved under gets 404.
 */
package kd.bos.cache.tempfile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.cache.TempFileCache;
import kd.bos.framework.BosServer;

/** The download servlet of the running program serves a saved temp file, for the store chosen by tempfile.cachetype. */
public class TempFileDownloadTest {

    private static String base;

    @BeforeClass
    public static void startProgram() throws Exception {
        BosServer.start();
        // The port comes from the web.port property; base ends with "/" because the url from
        // saveAsUrl is appended to it as is.
        base = "http://127.0.0.1:" + System.getProperty("web.port") + "/";
    }

    private static TempFileCache configuredStore() {
        switch (System.getProperty("tempfile.cachetype", "redis")) {
            case "disk":
                return new DiskTempFileCache();
            case "splitredis":
                return new SplitRedisTempFileCache();
            case "fileserver":
                return new FileServerTempFileCache();
            default:
                return new RedisTempFileCache();
        }
    }

    @Test
    public void downloadStreamsTheFileWithItsName() throws Exception {
        byte[] data = "报表内容".getBytes(StandardCharsets.UTF_8);
        // The name holds non-ASCII characters and a space, so the header check below covers the
        // name encoding.
        String url = configuredStore().saveAsUrl("报表 1.txt", data, 60);
        HttpURLConnection conn = (HttpURLConnection) new URL(base + url).openConnection();
        assertEquals(200, conn.getResponseCode());
        // The name is sent under filename* as UTF-8 bytes in percent form, with the space as %20.
        assertEquals("attachment; filename*=UTF-8''%E6%8A%A5%E8%A1%A8%201.txt", conn.getHeaderField("Content-Disposition"));
        assertEquals(data.length, conn.getContentLengthLong());
        try (InputStream in = conn.getInputStream()) {
            assertArrayEquals(data, in.readAllBytes());
        }
        // Keeps the url up to "id=" and swaps in an id no file was saved under.
        String missing = base + url.substring(0, url.indexOf("id=")) + "id=tempfile-1";
        assertEquals(404, ((HttpURLConnection) new URL(missing).openConnection()).getResponseCode());
    }
}
