/*
 * Keeps temporary files in Redis: the bytes go under a generated id, and the file name goes under
 * id plus ".filename", both written with an expiry. The save methods read the input into memory
 * and run the checks inherited from the base class. They then take a connection from
 * TempFileJedisUtil.getJedis, write both keys, and hand the connection back through release,
 * marked broken if a command failed. The configKey and id from a save are returned as a map or
 * built into a URL. Reads, existence checks and removals get the pair back with parseUrl and
 * decodeConfigKey. compress zips several stored entries into a local temp file, stores that zip as
 * a new entry and deletes the local file.
 */
package kd.bos.cache.tempfile;

import com.google.common.io.ByteSource;
import com.google.common.io.ByteStreams;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import kd.bos.cache.TempFileCache;
import kd.bos.cache.TempFileOutput;
import kd.bos.cache.redis.CacheLimiter;
import kd.bos.cache.redis.CacheValueLimiter;
import kd.bos.context.RequestContext;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.redis.JedisClient;
import kd.bos.util.FileUtils;
import kd.bos.util.SystemProperties;

import org.apache.tools.zip.ZipOutputStream;

import redis.clients.jedis.util.SafeEncoder;

public class RedisTempFileCache extends BaseTempFileCache implements TempFileCache, TempFileCacheDownloadable {

    /**
     * Companion key for the name: an entry stored at "abc" keeps its name at "abc.filename". Save,
     * get and delete must all append the same suffix.
     */
    private final static String SUFFIX_FILENAME = ".filename";

    /**
     * Prepended to the URL in exception messages.
     */
    private final static String PREFIX_URL = "url: ";

    /**
     * Local staging directory for zips, under java.io.tmpdir; getFileUrl creates it when it is
     * missing.
     */
    private static String zipTempDir = SystemProperties.get("java.io.tmpdir") + "/ierpupload";

    private final Log logger = LogFactory.getLog(RedisTempFileCache.class);


    @Override
    public String saveAsUrl(String filename, InputStream in, int timeout) {
        // The timeout is checked before the stream is read, and the stream is replaced by whatever
        // checkFile returns.
        timeout = checkTimeout(timeout);
        in = checkFile(in, filename);
        byte[] bytes = null;
        try {
            // The whole stream is held in memory; an IOException becomes uploadFailed.
            bytes = ByteStreams.toByteArray(in);
        } catch (IOException e) {
            throw new KDException(e, BosErrorCode.uploadFailed);
        }
        // The connection taken here is released in saveAsId's finally block. The configKey from
        // the same JedisInfo goes into the URL, so the URL points at the store that was written.
        TempFileJedisUtil.JedisInfo jedisInfo = TempFileJedisUtil.getJedis();
        String id = saveAsId(filename, bytes, jedisInfo, timeout);
        return makeUrl(jedisInfo.configKey, id);
    }

    @Override
    public String saveAsUrl(String filename, byte[] bytes, int timeout) {
        // Wraps the array as a stream so the InputStream overload runs its timeout and file checks
        // on it.
        InputStream in;
        try {
            in = ByteSource.wrap(bytes).openBufferedStream();
        } catch (IOException e) {
            throw new KDException(e, BosErrorCode.uploadFailed);
        }
        return saveAsUrl(filename, in, timeout);
    }

    @Override
    public Map<String, String> save(String filename, InputStream in, int timeout) {
        try {
            return save(filename, ByteStreams.toByteArray(in), timeout);
        } catch (IOException e) {
            throw new KDException(e, BosErrorCode.uploadFailed);
        }
    }

    @Override
    public Map<String, String> save(String filename, byte[] bytes, int timeout) {
        // This overload also runs the timeout and file checks, so calls that come in through
        // save(filename, InputStream, timeout) are checked here too.
        timeout = checkTimeout(timeout);
        bytes = checkFile(bytes, filename);
        TempFileJedisUtil.JedisInfo jedisInfo = TempFileJedisUtil.getJedis();
        String id = saveAsId(filename, bytes, jedisInfo, timeout);
        // The map keys "configKey" and "id" are the same names download(Map) reads back.
        Map<String, String> items = new HashMap<>();
        items.put("configKey", jedisInfo.configKey);
        items.put("id", id);
        return items;
    }

    private String saveAsId(String filename, byte[] bytes, TempFileJedisUtil.JedisInfo jedisInfo, int timeout) {
        // The checked timeout is converted here into the expiry passed to setex, which counts in
        // seconds.
        timeout = toExpireTime(timeout);
        JedisClient jedis = jedisInfo.jedis;
        String id = null;
        boolean isBroken = false;
        // The limiter checks run before a connection is used for commands. A rejected count or
        // total size throws without touching the store. They sit inside the try, so the pooled
        // connection taken by the caller is still released in finally.
        try {
            CacheLimiter.checkCount();
            CacheLimiter.checkCountTotalSize(bytes);
            // setex replaces any value already at this key, since no existence check is made on
            // the new id.
            id = createId();
            byte[] key = SafeEncoder.encode(id);
            // Checks the key and value against the per-value limits before anything is written.
            new CacheValueLimiter(null).checkByteValue(key, bytes);
            jedis.setex(key, timeout, bytes);
            String fileNameKey = id + SUFFIX_FILENAME;
            // The name key is written after the data key, so a failure here leaves the data key
            // stored while the call still throws.
            jedis.setex(fileNameKey, timeout, filename);
        } catch (Exception e) {
            isBroken = true;
            // Every failure, limiter rejections included, is rethrown as redisRead. The id in the
            // message is null if the failure came before createId.
            throw new KDException(BosErrorCode.redisRead, "save key:" + id, e);
        } finally {
            TempFileJedisUtil.release(jedis, isBroken);
        }
        return id;
    }

    @Override
    public TempFileCacheDownloadable.Content download(HttpServletRequest request) {
        // Both values come from request parameters; the configKey is decoded, and isCheck is true
        // so getRealId may validate the id.
        String id = request.getParameter("id");
        String configKey = request.getParameter("configKey");
        configKey = decodeConfigKey(configKey);
        return get(configKey, id, true);
    }

    @Override
    public TempFileCacheDownloadable.Content download(Map<String, String> params) {
        String id = params.get("id");
        String configKey = params.get("configKey");
        configKey = decodeConfigKey(configKey);
        return get(configKey, id, true);
    }

    @Override
    public TempFileCacheDownloadable.Content get(String configKey, String id) {
        return get(configKey, id, false);
    }

    public TempFileCacheDownloadable.Content get(String configKey, String id, boolean isCheck) {
        // download passes true here; get(configKey, id) and the URL-based readers pass false.
        id = getRealId(id, isCheck);
        // The count limiter runs before getJedis, so a rejected call never takes a connection.
        CacheLimiter.checkCount();
        TempFileJedisUtil.JedisInfo jedisInfo = TempFileJedisUtil.getJedis( );
        JedisClient jedis = jedisInfo.jedis;
        boolean isBroken = false;
        try {
            byte[] key = SafeEncoder.encode(id);
            byte[] values = jedis.get(key);
            // A missing or expired data key gives null rather than an exception.
            if (values == null) {
                return null;
            }
            String fileNameKey = id + SUFFIX_FILENAME;
            // May be null if the name key is absent while the data key is present.
            String filename = jedis.get(fileNameKey);
            // The stream reads an in-memory array, so the returned Content does not need the
            // connection that finally releases.
            return new TempFileCacheDownloadable.Content(values.length, ByteSource.wrap(values).openBufferedStream(), filename);
        } catch (Exception e) {
            isBroken = true;
            throw new KDException(BosErrorCode.redisRead, "get key:" + id + ", configKey:" + configKey, e);
        } finally {
            TempFileJedisUtil.release(jedis, isBroken);
        }
    }

    private boolean exists(String configKey, String id) {
        CacheLimiter.checkCount();
        TempFileJedisUtil.JedisInfo jedisInfo = TempFileJedisUtil.getJedis( );
        JedisClient jedis = jedisInfo.jedis;
        boolean isBroken = false;
        try {
            byte[] key = SafeEncoder.encode(id);
            // Only the data key is tested; the ".filename" key is not consulted.
            return jedis.exists(key);
        } catch (Exception e) {
            isBroken = true;
            throw new KDException(BosErrorCode.redisRead, "exists get key:" + id + ",configKey:" + configKey, e);
        } finally {
            TempFileJedisUtil.release(jedis, isBroken);
        }
    }

    public void delete(String configKey, String id) {
        CacheLimiter.checkCount();
        TempFileJedisUtil.JedisInfo jedisInfo = TempFileJedisUtil.getJedis( );
        JedisClient jedis = jedisInfo.jedis;
        boolean isBroken = false;
        try {
            byte[] key = SafeEncoder.encode(id);
            // Both keys are deleted, and Redis treats deleting a key that is absent as a no-op.
            jedis.del(key);
            String fileNameKey = id + SUFFIX_FILENAME;
            jedis.del(fileNameKey);
        } catch (Exception e) {
            isBroken = true;
            throw new KDException(BosErrorCode.redisRead, "delete get key:" + id + ",configKey:" + configKey, e);
        } finally {
            TempFileJedisUtil.release(jedis, isBroken);
        }
    }

    @Override
    public InputStream getInputStream(String url) {
        try {
            // Any failure here is rethrown as downloadFailed with the URL. That includes the
            // NullPointerException raised when get returns null for an expired entry.
            Map<String, String> parsed = parseUrl(url);
            String id = parsed.get("id");
            String configKey = parsed.get("configKey");
            configKey = decodeConfigKey(configKey);
            return get(configKey, id).getInputStream();
        } catch (Exception e) {
            throw new KDException(BosErrorCode.downloadFailed, PREFIX_URL + url, e);
        }
    }

    public boolean exists(String url) {
        try {
            Map<String, String> parsed = parseUrl(url);
            String id = parsed.get("id");
            String configKey = parsed.get("configKey");
            configKey = decodeConfigKey(configKey);
            return exists(configKey, id);
        } catch (Exception e) {
            throw new KDException(BosErrorCode.downloadFailed, PREFIX_URL + url, e);
        }
    }

    @Override
    public String saveAsFullUrl(String filename, InputStream in, int timeout) {
        String url = saveAsUrl(filename, in, timeout);
        // The prefix is looked up after saving, so outside a web request the entry is already
        // stored when getUrlPrefix throws.
        return getUrlPrefix() + url;
    }

    @Override
    public String saveAsFullUrl(String filename, byte[] bytes, int timeout) {
        String url = saveAsUrl(filename, bytes, timeout);
        return getUrlPrefix() + url;
    }

    private String getUrlPrefix() {
        RequestContext rc = RequestContext.get();
        if (rc != null && rc.getClientFullContextPath() != null) {
            return rc.getClientFullContextPath();
        } else {
            throw new KDException(BosErrorCode.storageFileSaveFailed,
                    new Object[]{"Can't saveAsFullUrl() in not web request, use saveAsUrl() instead."});
        }
    }

    @Override
    public void remove(String url) {
        try {
            Map<String, String> parsed = parseUrl(url);
            String id = parsed.get("id");
            String configKey = parsed.get("configKey");
            configKey = decodeConfigKey(configKey);
            delete(configKey, id);
        } catch (Exception e) {
            throw new KDException(BosErrorCode.deleteFailed, PREFIX_URL + url, e);
        }
    }

    private String saveAndDelZipFile(String zipName, int timeout, String zipFileUrl) {
        // The path is validated by checkFileUrl before the file is opened.
        File zipFile = new File(FileUtils.checkFileUrl(zipFileUrl));
        try (InputStream zipIn = new FileInputStream(zipFile)) {
            return saveAsUrl(zipName, zipIn, timeout);
        } catch (FileNotFoundException e) {
            throw new KDException(e, BosErrorCode.uploadFailed);
        } catch (IOException e) {
            throw new KDException(e, BosErrorCode.uploadFailed, new Object[]{"temp file " + zipFileUrl + " read failed."});
        } finally {
            // The local zip is deleted whether or not the save succeeded; a failed delete is only
            // logged.
            if (!zipFile.delete()) {
                logger.warn("删除文件失败!文件路径:" + zipFile.getAbsolutePath());
            }
        }
    }

    /**
     * Each URL is fetched without decoding its configKey, unlike getInputStream. An expired entry
     * fails the zip, and a failed zip is deleted. Every entry is read fully into memory before it
     * is zipped.
     */
    private void filesZipToTempdir(String[] urls, String zipFileUrl) {
        File zipFile = new File(FileUtils.checkFileUrl(zipFileUrl));
        try (OutputStream out = new FileOutputStream(zipFile)) {
            try (ZipOutputStream zos = new ZipOutputStream(out)) {
                zipFileUrl = FileUtils.checkFileUrl(zipFileUrl);
                for (String url : urls) {
                    Map<String, String> parsed = parseUrl(url);
                    String urlId = parsed.get("id");
                    String urlConfigKey = parsed.get("configKey");
                    // Reads with isCheck false, like get(configKey, id).
                    Content content = get(urlConfigKey, urlId);
                    if (content == null) {
                        throw new FileNotFoundException(PREFIX_URL + url);
                    }
                    try (InputStream in = content.getInputStream()) {
                        // Each entry is named in the zip by the file name stored with it.
                        doZip(in, zos, content.getFilename());
                    }
                }
            }
        } catch (IOException e) {
            // The delete result is ignored here; the IOException is rethrown as uploadFailed.
            zipFile.delete();
            throw new KDException(e, BosErrorCode.uploadFailed);
        }
    }

    @Override
    public String compress(String zipName, String[] urls, int timeout) {
        // With a null name, getFileUrl returns a fresh createId() + ".zip" path in the staging
        // directory.
        String zipFileUrl = getFileUrl(null);
        zipFileUrl = FileUtils.checkFileUrl(zipFileUrl);
        filesZipToTempdir(urls, zipFileUrl);
        // The zip must be fully written before saveAndDelZipFile reads it, stores it and deletes
        // it.
        return saveAndDelZipFile(zipName, timeout, zipFileUrl);
    }

    @Deprecated
    public String filesZip(String zipName, String[] urls, int timeout) {
        // Same result as compress, which it calls directly.
        return compress(zipName, urls, timeout);
    }

    @Override
    public TempFileOutput newOutput(String filename, int timeout) {
        // The checked timeout is kept as given. Unlike saveAsId, it is passed to expire and setex
        // without toExpireTime.
        timeout = checkTimeout(timeout);
        return new RedisTempFileOutput(filename, timeout);
    }

    private String getFileUrl(String fileName) {
        Path tempDir = Paths.get(zipTempDir);
        if (!tempDir.toFile().exists()) {
            try {
                Files.createDirectories(tempDir);
            } catch (Exception ex) {
                throw new KDException(ex, BosErrorCode.createDirectoryFailed,
                        new Object[]{"can't create directory, path:'" + zipTempDir + "'"});
            }
        }
        // A given name is used as-is under the staging directory; compress always passes null.
        if (fileName != null) {
            return zipTempDir + "/" + fileName;
        }
        String id = createId();
        return zipTempDir + "/" + id + ".zip";
    }

    class RedisTempFileOutput implements TempFileOutput {

        /**
         * Holds every byte written until saveAsUrl. ByteArrayOutputStream.close has no effect, so
         * writes after a close still append.
         */
        private ByteArrayOutputStream out;

        private String filename;

        private int timeout;

        /**
         * Running total passed to checkMaxsize; it grows before the check, so a rejected chunk is
         * still counted.
         */
        private int bytelen = 0;

        public RedisTempFileOutput(String filename, int timeout) {
            this.out = new ByteArrayOutputStream();
            this.filename = filename;
            this.timeout = timeout;
        }

        @Deprecated
        public String flush() {
            return saveAsUrl();
        }

        public void write(byte[] bytes) {
            try {
                // If checkMaxsize throws, the chunk is not written but bytelen keeps the added
                // length, so later writes are judged against the larger total.
                bytelen += bytes.length;
                checkMaxsize(filename, bytelen);
                out.write(bytes);
            } catch (IOException e) {
                throw new KDException(e, BosErrorCode.uploadFailed);
            } finally {
                try {
                    // Closing after each write leaves the buffer usable, because close does
                    // nothing on ByteArrayOutputStream.
                    out.close();
                } catch (IOException e) {
                    logger.error(e);
                }
            }
        }

        @Deprecated
        @Override
        public void write(byte[] bytes, int off, int len) {
            // No IOException handler is needed, because ByteArrayOutputStream.write(byte[], int,
            // int) declares none.
            try {
                bytelen += len;
                checkMaxsize(filename, bytelen);
                out.write(bytes, off, len);
            } finally {
                try {
                    out.close();
                } catch (IOException e) {
                    logger.error(e);
                }
            }
        }

        @Override
        public String saveAsUrl() {
            try {
                TempFileJedisUtil.JedisInfo jedisInfo = TempFileJedisUtil.getJedis();
                JedisClient jedis = jedisInfo.jedis;
                String id = null;
                boolean isBroken = false;
                try {
                    long result = 0;
                    // retry with a fresh id until setnx finds an unused key
                    do {
                        id = createId();
                        byte[] key = SafeEncoder.encode(id);
                        // setnx returns 1 when it created the key and 0 when the key existed. On 0
                        // a new id is drawn and the buffer is copied again.
                        result = jedisInfo.jedis.setnx(key, out.toByteArray());
                    } while (result == 0);
                    // The expiry is set in a separate command, so between setnx and expire the
                    // data key has none.
                    jedisInfo.jedis.expire(SafeEncoder.encode(id), timeout);
                    String fileNameKey = id + SUFFIX_FILENAME;
                    jedisInfo.jedis.setex(fileNameKey, timeout, filename);
                } catch (Exception e) {
                    isBroken = true;
                    throw new KDException(BosErrorCode.redisRead, "saveAsUrl key:" + id, e);
                } finally {
                    TempFileJedisUtil.release(jedis, isBroken);
                }
                // The URL is built after the connection is released, from the configKey of the
                // same JedisInfo.
                return makeUrl(jedisInfo.configKey, id);
            } finally {
                try {
                    out.close();
                } catch (IOException e) {
                    logger.error(e);
                }
            }
        }
    }
}
