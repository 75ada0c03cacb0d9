/*
 * Shared helpers for temporary-file cache implementations. They build and parse download URLs of
 * the form tempfile/download.do?configKey=…&id=…, generate ids, clamp timeouts, apply expiry
 * defaults and enforce the size limit. doZip writes one zip entry, and id and content checks go to
 * a single TempFileExtension taken from TempFileExtensionFactory when the class loads.
 * encodeConfigKey and decodeConfigKey are identity here, and subclasses may override them. makeUrl
 * encodes and readers decode, so the two must stay inverses.
 */
package kd.bos.cache.tempfile;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.ConfigurationUtil;
import kd.bos.util.StringUtils;

import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipOutputStream;

public class BaseTempFileCache {

    private final Log logger = LogFactory.getLog(BaseTempFileCache.class);

    private static final String TEMPFILE_MAX_TIMEOUT_S = "tempfile.max.timeout";
    /**
     * One day in seconds: 86400.
     */
    private static final int DEFAULT_MAX_TIMEOUT = 24 * 60 * 60;
    private static final String TEMPFILE_MAXSIZE = "tempfile.maxsize";
    // 1.5GB
    private static final int TEMPFILE_MAXSIZE_DEFAULT = 1024 + 512;

    /**
     * These names serve both as URL query parameters and as keys of the maps that save methods
     * return.
     */
    protected static final String ID_MAP_KEY = "id";
    protected static final String CONFIG_MAP_KEY = "configKey";

    //dirty数据检测扩展类
    private static TempFileExtension tempFileCheck = TempFileExtensionFactory.get();

    /**
     * The values are inserted without URL encoding. For example, makeUrl("tempfile.disk",
     * "tempfile-7") gives "tempfile/download.do?configKey=tempfile.disk&id=tempfile-7".
     */
    protected String makeUrl(String configKey, String id) {
        configKey = encodeConfigKey(configKey);
        return String.format("tempfile/download.do?configKey=%s&id=%s", configKey, id);
    }

    protected String encodeConfigKey(String configKey) {
        return configKey;
    }

    protected String decodeConfigKey(String configKey) {
        return configKey;
    }

    protected String createId() {
        return "tempfile-" + ID.genLongId();
    }

    /**
     * Converting seconds to seconds leaves the value unchanged, so only negatives are replaced.
     * For example, -1 with redis.defaulttimeout set to "600" gives 600, and -1 with no valid
     * property gives 3600. Zero is returned as it is.
     */
    protected int toExpireTime(int timeout) {
        // timeout is possible lesser than 0.
        int expire = (int) TimeUnit.SECONDS.toSeconds(timeout);

        // tempfile must have a expire time
        if (expire < 0) {
            // get a more reasonable expire time
            String s = System.getProperty("redis.defaulttimeout");
            if (s != null) {
                try {
                    expire = Integer.parseInt(s.trim());
                } catch (Exception e) {
                    logger.error("redis.defaulttimeout is not legal integer: " + s);
                }
            }

            // if still not get, use one hour as default.
            if (expire < 0) {
                expire = 3600;
            }
        }
        return expire;
    }

    // 从url解析参数值
    protected Map<String, String> parseUrl(String url) {
        // url: "tempfile/download.do?configKey=tempfile.sync&id=cfkey111"
        String[] pairstr = url.split("\\?");
        // A URL without '?' or a pair without '=' throws ArrayIndexOutOfBoundsException, which the
        // callers wrap. If a key repeats, the last value wins. A value containing '=' keeps only
        // the text before its first '='.
        String[] pairs = pairstr[1].split("&");
        Map<String, String> m = new HashMap<String, String>(pairs.length);
        for (String pair : pairs) {
            String[] p = pair.split("=");
            m.put(p[0], p[1]);
        }
        return m;
    }

    // 写文件到zip包
    protected void doZip(final InputStream in, ZipOutputStream out, String entryName) throws IOException {
        // Adds a single entry and leaves the zip stream open, so callers can call this repeatedly
        // for several entries. Closing the buffered wrapper also closes the input stream.
        ZipEntry entry = new ZipEntry(entryName);
        out.putNextEntry(entry);
        int len = 0;
        byte[] buffer = new byte[8192];
        BufferedInputStream fis = new BufferedInputStream(in);
        while ((len = fis.read(buffer)) > 0) {
            out.write(buffer, 0, len);
            out.flush();
        }
        out.closeEntry();
        fis.close();
    }

    /**
     * Download paths pass true so the extension validates the id; internal reads pass false.
     */
    protected String getRealId(String id, boolean isCheck) {
        return tempFileCheck.checkAsId(id, isCheck);
    }

    @Deprecated
    protected byte[] checkFile(byte[] bytes, String fileName) {
        logger.warn(tempFileCheck.getClass().toString());
        return tempFileCheck.checkFile(bytes, fileName);
    }

    /**
     * The extension may return a different stream, so callers must continue with the returned one.
     */
    protected InputStream checkFile(final InputStream inputStream, String fileName) {
        return tempFileCheck.checkFile(inputStream, fileName);
    }

    /**
     * Out-of-range values are not rejected. They are logged and replaced by the maximum. For
     * example, 0 becomes 86400 under the default maximum, while 3600 is kept.
     */
    protected int checkTimeout(int timeout) {
        int maxTimeout = getMaxTimeout();
        if (timeout <= 0 || timeout > maxTimeout) {
            logger.error(new IllegalArgumentException(
                "not allowed tempfile timeout: " + timeout + "s. Max timeout: " + maxTimeout + "s."));
            timeout = maxTimeout;
        }
        return timeout;
    }

    /**
     * Re-read on every call, so a changed property takes effect without a restart. An unparsable
     * value falls back to one day.
     */
    private int getMaxTimeout() {
        String configTimeout = System.getProperty(TEMPFILE_MAX_TIMEOUT_S);
        int timeout = DEFAULT_MAX_TIMEOUT;
        if (StringUtils.isNotEmpty(configTimeout)) {
            try {
                timeout = Integer.parseInt(configTimeout);
            } catch (Exception e) {
                logger.error("Config for [" + TEMPFILE_MAX_TIMEOUT_S + "] has a error value: " + configTimeout);
            }
        }
        return timeout;
    }

    /**
     * Both settings are read on every call. A setting of 2048 MB or more would overflow int
     * (2048*1024*1024 = 2^31), so it is capped just below Integer.MAX_VALUE. The default of 1536
     * gives 1610612736 bytes. The check runs only while redis.tempfile.checkmax.enable is true.
     */
    protected void checkMaxsize(String filename, int bytelen) {
        boolean isCheck = ConfigurationUtil.getBoolean("redis.tempfile.checkmax.enable", true);
        int maxM = ConfigurationUtil.getInteger(TEMPFILE_MAXSIZE, TEMPFILE_MAXSIZE_DEFAULT);
        int maxlen = 0;
        if (maxM >= 2048) {
            maxlen = 2147483639; // 接近int支持的最大值
        } else {
            maxlen = maxM * 1024 * 1024;
        }
        if (isCheck && bytelen > maxlen) {
            throw new KDException(BosErrorCode.uploadFailed,
                "The Redis mode of TempfileCache supports max size is " + maxM
                    + "M, please configure 'tempfile.cachetype=disk' in MC.");
        }
    }

}
