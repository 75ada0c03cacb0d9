/*
 * Runs every test once for each of four stores: disk, redis, split redis and file server. JUnit
 * calls stores() once and hands the same store objects to each test instance of that parameter.
 * The tests cover saving by url and by ids, reading through Content, full urls that need a
 * RequestContext, the file check hook, streamed output with its size limit, removal, expiry, and
 * zipping, including cleanup when a zip fails. assumeFalse skips the two cases that do not apply
 * to a given store.
 */
package kd.bos.cache.tempfile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.junit.Assume.assumeFalse;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameters;

import kd.bos.cache.TempFileCache;
import kd.bos.cache.TempFileOutput;
import kd.bos.cache.tempfile.TempFileCacheDownloadable.Content;
import kd.bos.context.RequestContext;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.testutil.SystemProperties;

/** Save, stream, read, remove, expire and zip, once per store. */
@RunWith(Parameterized.class)
public class TempFileStoresTest {

    /**
     * "{0}" names each run by its store type.
     */
    @Parameters(name = "{0}")
    public static Object[][] stores() {
        return new Object[][] {
            {"disk", new DiskTempFileCache()},
            {"redis", new RedisTempFileCache()},
            {"splitredis", new SplitRedisTempFileCache()},
            {"fileserver", new FileServerTempFileCache()}};
    }

    private final String type;
    private final TempFileCache cache;

    public TempFileStoresTest(String type, TempFileCache cache) {
        this.type = type;
        this.cache = cache;
    }

    static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Reads the whole stream as UTF-8 and closes it, including the streams handed in by the tests.
     */
    static String read(InputStream in) throws IOException {
        try (InputStream i = in) {
            return new String(i.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void storeAndGetUrl() throws Exception {
        String url = cache.saveAsUrl("a.txt", bytes("hello"), 60);
        // saveAsUrl returns a url relative to the web root, starting with the download path and
        // configKey.
        assertTrue(url, url.startsWith("tempfile/download.do?configKey="));
        assertEquals("hello", read(cache.getInputStream(url)));

        Map<String, String> ids = cache.save("c.txt", bytes("saved"), 60);
        // The cast must hold for all four stores, or the test fails with ClassCastException.
        Content c = ((TempFileCacheDownloadable) cache).download(ids);
        assertEquals("c.txt", c.getFilename());
        // The length is the byte count: "saved" is 5 bytes.
        assertEquals(5, c.getLength());
        assertEquals("saved", read(c.getInputStream()));

        // With no request context holding a client path, saveAsFullUrl fails with
        // storageFileSaveFailed.
        try {
            cache.saveAsFullUrl("f.txt", bytes("full"), 60);
            fail("saveAsFullUrl outside a web request");
        } catch (KDException e) {
            assertEquals(BosErrorCode.storageFileSaveFailed, e.getErrorCode());
        }
        // The client full path of this context becomes the prefix of the full url; set(null) in
        // finally unbinds it again.
        RequestContext.create(true).setClientFullContextPath("http://127.0.0.1:8080/ierp/");
        try {
            String full = cache.saveAsFullUrl("f.txt", new ByteArrayInputStream(bytes("full")), 60);
            assertTrue(full, full.startsWith("http://127.0.0.1:8080/ierp/tempfile/download.do?"));
            // getInputStream also accepts the full url, not only the relative one.
            assertEquals("full", read(cache.getInputStream(full)));
        } finally {
            RequestContext.set(null);
        }
    }

    /** The file check of the stores, registered in META-INF/services: refuses files named "dirty.*". */
    public static class DirtyNameCheck implements TempFileExtension {
        @Override
        public String checkAsId(String id, boolean isCheck) {
            // Ids pass through unchanged; only file names are checked.
            return id;
        }

        @Override
        public byte[] checkFile(byte[] bytes, String fileName) {
            // The byte-array check delegates to the stream check with a null stream, since only
            // the name matters.
            checkFile((InputStream) null, fileName);
            return bytes;
        }

        @Override
        public InputStream checkFile(InputStream in, String fileName) {
            if (fileName.startsWith("dirty.")) {
                throw new KDException(BosErrorCode.uploadFailed, "dirty file " + fileName);
            }
            return in;
        }
    }

    @Test
    public void everySaveRunsTheFileCheck() {
        for (Runnable save : new Runnable[] {() -> cache.saveAsUrl("dirty.txt", bytes("x"), 60),
                () -> cache.save("dirty.txt", bytes("x"), 60),
                () -> cache.save("dirty.txt", new ByteArrayInputStream(bytes("x")), 60)}) {
            try {
                save.run();
                fail("dirty file stored");
            } catch (KDException e) {
                // The message is the error code's text "upload failed" followed by the message
                // given to the exception.
                assertEquals("upload failed dirty file dirty.txt", e.getMessage());
            }
        }
    }

    @Test
    public void streamedWriteAndMaxsize() throws Exception {
        TempFileOutput out = cache.newOutput("o.txt", 60);
        out.write(bytes("ab"));
        // Offset 1, length 2 of "xcdx" is "cd", so the file holds "abcd".
        out.write(bytes("xcdx"), 1, 2);
        assertEquals("abcd", read(cache.getInputStream(out.saveAsUrl())));

        // the disk output never checks the size
        assumeFalse("disk".equals(type));
        // With a one-megabyte limit, the first full-megabyte write passes and one more byte throws
        // uploadFailed.
        String old = System.setProperty("tempfile.maxsize", "1");
        try {
            TempFileOutput big = cache.newOutput("big.bin", 60);
            big.write(new byte[1024 * 1024]);
            big.write(new byte[1]);
            fail("over tempfile.maxsize");
        } catch (KDException e) {
            assertEquals(BosErrorCode.uploadFailed, e.getErrorCode());
        } finally {
            SystemProperties.setOrClear("tempfile.maxsize", old);
        }
    }

    @Test
    public void readCheckDelete() throws Exception {
        Map<String, String> ids = cache.save("r.txt", bytes("read"), 60);
        Content c = ((TempFileCacheDownloadable) cache).get(ids.get("configKey"), ids.get("id"));
        assertEquals("r.txt", c.getFilename());
        assertEquals("read", read(c.getInputStream()));

        String url = cache.saveAsUrl("d.txt", bytes("gone"), 60);
        assertTrue(cache.exists(url));
        // After remove, exists is false and getInputStream throws downloadFailed rather than
        // returning an empty stream.
        cache.remove(url);
        assertFalse(cache.exists(url));
        try {
            cache.getInputStream(url);
            fail("read of a removed file");
        } catch (KDException e) {
            assertEquals(BosErrorCode.downloadFailed, e.getErrorCode());
        }
    }

    @Test
    public void expiredFileIsGone() throws Exception {
        // the file server keeps files by expiry hour
        assumeFalse("fileserver".equals(type));
        // A one-second lifetime, outlasted by the 1.5 s sleep below.
        Map<String, String> ids = cache.save("e.txt", bytes("x"), 1);
        // Builds the same relative url that saveAsUrl returns from the configKey and id.
        String url = "tempfile/download.do?configKey=" + ids.get("configKey") + "&id=" + ids.get("id");
        assertTrue(cache.exists(url));
        Thread.sleep(1500);
        assertFalse(cache.exists(url));
        // For an expired file, get returns null instead of throwing.
        assertNull(((TempFileCacheDownloadable) cache).get(ids.get("configKey"), ids.get("id")));
    }

    @Test
    public void zipSeveralFiles() throws Exception {
        String[] urls = {cache.saveAsUrl("a.txt", bytes("A"), 60), cache.saveAsUrl("b.txt", bytes("B"), 60)};
        // compress and filesZip must both yield a zip of the two files with their names; unzip
        // sorts entries, so their order does not matter.
        String zip = cache.compress("ab.zip", urls, 60);
        assertEquals("{a.txt=A, b.txt=B}", unzip(cache.getInputStream(zip)));
        assertEquals("{a.txt=A, b.txt=B}", unzip(cache.getInputStream(cache.filesZip("ab.zip", urls, 60))));
    }

    @Test
    public void zipOfARemovedFileFailsAndLeavesNothing() {
        String[] urls = {cache.saveAsUrl("a.txt", bytes("A"), 60), cache.saveAsUrl("b.txt", bytes("B"), 60)};
        // The second file is gone before zipping, so reading it fails partway through the zip.
        cache.remove(urls[1]);
        // the local zips and the disk store's keys
        File[] dirs = {new File(System.getProperty("java.io.tmpdir"), "ierpupload"),
            new File(System.getProperty("java.io.tmpdir"), "diskcache/data")};
        // Names present before the failing zip, so only files created by it remain after
        // removeAll.
        Set<String> before = files(dirs);
        try {
            cache.compress("ab.zip", urls, 60);
            fail("zip of a removed file");
        } catch (KDException e) {
            assertEquals(BosErrorCode.uploadFailed, e.getErrorCode());
        }
        Set<String> left = files(dirs);
        left.removeAll(before);
        // The failed zip must leave no new file in either directory.
        assertEquals("[]", left.toString());
    }

    private static Set<String> files(File[] dirs) {
        Set<String> names = new HashSet<>();
        for (File dir : dirs) {
            // list() returns null for a missing directory, which counts as empty.
            String[] list = dir.list();
            names.addAll(Arrays.asList(list == null ? new String[0] : list));
        }
        return names;
    }

    private static String unzip(InputStream in) throws IOException {
        // TreeMap keeps entries sorted by name, so toString is stable across stores.
        Map<String, String> entries = new TreeMap<>();
        try (ZipInputStream zin = new ZipInputStream(in)) {
            for (ZipEntry e; (e = zin.getNextEntry()) != null;) {
                entries.put(e.getName(), new String(zin.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        return entries.toString();
    }
}
