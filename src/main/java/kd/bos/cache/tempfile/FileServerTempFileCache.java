/*
 * Stores temporary files on the file server through a TempFileService, and each upload writes a
 * data file plus a sibling meta file that holds the original filename as UTF-8 text. The save
 * methods check the timeout and stream, build a path under an expiry-hour folder, upload both
 * files in one call, and return either a URL built by makeUrl or a map of configKey and id.
 * Existence checks, reads and deletes parse the URL back to the data path, refuse any path
 * containing a ".." segment, and find the meta file by swapping the suffix. compress fetches
 * several stored files, zips them into a local temp directory, uploads the zip as a new temp file
 * and then deletes the local copy. An inner output class buffers written bytes in memory until its
 * saveAsUrl uploads them the same way.
 */
package kd.bos.cache.tempfile;

import com.google.common.base.Charsets;
import com.google.common.io.ByteSource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import kd.bos.cache.TempFileCache;
import kd.bos.cache.TempFileOutput;
import kd.bos.context.RequestContext;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.impl.TempFileService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.FileUtils;
import kd.bos.util.SystemProperties;
import kd.bos.util.resource.Resources;

import org.apache.tools.zip.ZipOutputStream;

public class FileServerTempFileCache extends BaseTempFileCache implements TempFileCache, TempFileCacheDownloadable {

    /**
     * Reported as the config key of every file saved here, both inside URLs from makeUrl and in
     * the map returned by save.
     */
    private static final String CONFIG_KEY = "tempfile.fileserver";

    private static final String TEMPFILE = "tempfile";

    /**
     * Local directory where compress builds zip files before uploading them; getZipFilePath
     * creates it on demand.
     */
    private static final String ZIP_TEMP_DIR = SystemProperties.get("java.io.tmpdir") + "/ierpupload";

    private static final String PREFIX_URL = "url: ";

    /**
     * Five path segments: fixed root folder, expiry hour, tenant id, account id and stored file
     * name.
     */
    private static final String PATH_PATTERN = "/%s/%s/%s/%s/%s";

    private static final String DEFAULT_USER_AGENT = "Mozilla/5.0 (Windows NT 6.1; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/85.0.4183.102 Safari/537.36";

    private static final Log LOGGER = LogFactory.getLog(FileServerTempFileCache.class);

    /**
     * The data path returned by an upload must end in this suffix, because the meta path is
     * derived by replacing its last occurrence.
     */
    private static final String dataFileSuffix = ".tmpdata";

    private static final String metaFileSuffix = ".tmpmeta";

    /**
     * One service instance is shared by every upload, read, existence check and delete of this
     * cache.
     */
    private final FileService tempfileService = new TempFileService();

    /**
     * Fails at construction when the server lacks temp-file support, so a usable instance only
     * exists on a server that supports it.
     */
    public FileServerTempFileCache() {
        if (!tempfileService.supportTempfile()) {
            throw new IllegalStateException(
                "Current file server can not support temporary files. Please check the version and running status of the file server. Supported in version V5.0 and above.");
        }
    }

    @Override
    public String saveAsUrl(String filename, InputStream in, int timeout) {
        // The timeout and stream are replaced by the results of the base-class checks before
        // anything is uploaded.
        timeout = checkTimeout(timeout);
        in = checkFile(in, filename);
        try {
            String dataFilePath = saveInFileServer(filename, in, timeout);
            return makeUrl(CONFIG_KEY, dataFilePath);
        } catch (Exception e) {
            // Any failure, including the KDException thrown by saveInFileServer, is rewrapped as a
            // single upload failure.
            throw new KDException(e, BosErrorCode.uploadFailed, "save tempfile by fileserver upload failed.");
        }
    }

    @Override
    public String saveAsUrl(String filename, byte[] bytes, int timeout) {
        InputStream in;
        try {
            in = ByteSource.wrap(bytes).openBufferedStream();
        } catch (IOException e) {
            throw new KDException(e, BosErrorCode.uploadFailed, "tempfile bytes to stream failed.");
        }
        return saveAsUrl(filename, in, timeout);
    }

    @Override
    public String saveAsFullUrl(String filename, InputStream in, int timeout) {
        String url = saveAsUrl(filename, in, timeout);
        // The upload completes before getUrlPrefix runs, so outside a web request the file is
        // stored and then KDException is thrown.
        return getUrlPrefix() + url;
    }

    @Override
    public String saveAsFullUrl(String filename, byte[] bytes, int timeout) {
        String url = saveAsUrl(filename, bytes, timeout);
        return getUrlPrefix() + url;
    }

    @Override
    public Map<String, String> save(String filename, InputStream in, int timeout) {
        timeout = checkTimeout(timeout);
        in = checkFile(in, filename);
        try {
            String dataFilePath = saveInFileServer(filename, in, timeout);
            // These keys are the ones download(Map) reads back, so the returned map can be passed
            // straight to it.
            Map<String, String> items = new HashMap<>();
            items.put("configKey", CONFIG_KEY);
            items.put("id", dataFilePath);
            return items;
        } catch (Exception e) {
            throw new KDException(e, BosErrorCode.uploadFailed, "save tempfile by fileserver upload failed.");
        }
    }

    @Override
    public Map<String, String> save(String filename, byte[] bytes, int timeout) {
        InputStream in;
        try {
            in = ByteSource.wrap(bytes).openBufferedStream();
        } catch (IOException e) {
            throw new KDException(e, BosErrorCode.uploadFailed, "tempfile bytes to stream failed.");
        }
        return save(filename, in, timeout);
    }

    @Override
    public InputStream getInputStream(String url) {
        try {
            Map<String, String> parsed = parseUrl(url);
            String id = parsed.get("id");
            String configKey = parsed.get("configKey");
            // get in this class looks files up by id only, so the decoded config key does not
            // affect which file is read.
            configKey = decodeConfigKey(configKey);
            // When the file is absent get returns null, the call then throws NullPointerException,
            // and the catch reports it as downloadFailed.
            return get(configKey, id).getInputStream();
        } catch (Exception e) {
            throw new KDException(BosErrorCode.downloadFailed, PREFIX_URL + url, e);
        }
    }

    @Override
    public boolean exists(String url) {
        try {
            Map<String, String> parsed = parseUrl(url);
            String id = parsed.get("id");
            // Only the data file is checked; the meta file is not consulted.
            return existInFileServer(id);
        } catch (Exception e) {
            throw new KDException(BosErrorCode.fileIsExistFailed, PREFIX_URL + url, e);
        }
    }

    private boolean existInFileServer(String dataFilePath) {
        // A path with a ".." segment is reported as absent instead of being passed to the file
        // server.
        if (hasParentSegment(dataFilePath)) {
            return false;
        }
        return tempfileService.exists(dataFilePath);
    }

    /**
     * Backslashes are treated as separators before splitting, so "a/../b" and "a\\..\\b" both
     * return true, while "a..b" returns false, and null returns false.
     */
    private static boolean hasParentSegment(String path) {
        if (path == null) {
            return false;
        }
        for (String segment : path.replace('\\', '/').split("/")) {
            if ("..".equals(segment)) {
                return true;
            }
        }
        return false;
    }

    private String saveInFileServer(String fileName, InputStream inputStream, int timeout) {
        String id = createId();

        String dataFileName = id + dataFileSuffix;
        // The stored path has the form /tempfile/<yyyyMMddHH>/<tenant>/<account>/<id>.tmpdata,
        // with the hour taken from the expiry time.
        String dataFilePath = createPath(dataFileName, timeout);

        // The meta file lives in the same folder as the data file with the same id and a .tmpmeta
        // suffix.
        String metaFilePath = getMetaFilePath(dataFilePath);

        // keep originalFileName in meta file
        FileItem dataFileItem = new FileItem(dataFileName, dataFilePath, inputStream);
        FileItem metaFileItem = new FileItem(id + metaFileSuffix, metaFilePath,
            new ByteArrayInputStream(fileName.getBytes(Charsets.UTF_8)));

        // Both items go up in one call; the result must contain at least two entries, and the
        // first is taken as the data file path.
        List<String> uploadUrls = tempfileService.upload(new FileItem[]{dataFileItem, metaFileItem});
        if (uploadUrls == null || uploadUrls.size() <= 1) {
            throw new KDException(BosErrorCode.uploadFailed,
                "the tempFile save to FileServer error! fileName=" + fileName);
        }

        // This server-returned path becomes the id inside URLs and maps, and every later lookup
        // uses it.
        return uploadUrls.get(0);
    }

    private void deleteInFileServer(String dataFilePath) {
        if (hasParentSegment(dataFilePath)) {
            throw new IllegalArgumentException("invalid tempfile path: " + dataFilePath);
        }
        // If the path lacks .tmpdata, lastIndexOf gives -1 and substring throws
        // StringIndexOutOfBoundsException, which remove reports as deleteFailed.
        String metaFilePath = dataFilePath.substring(0, dataFilePath.lastIndexOf(dataFileSuffix)) + metaFileSuffix;
        // The data file is deleted before its meta file; an exception on the first delete leaves
        // the meta file in place.
        tempfileService.delete(dataFilePath);
        tempfileService.delete(metaFilePath);
    }

    private InputStream getInFromFileServer(String filePath) {
        return tempfileService.getInputStream(filePath);
    }

    private String getMetaFilePath(String dataFilePath) {
        // Only the last suffix is replaced, for example "/tempfile/h/t/a/abc.tmpdata" becomes
        // "/tempfile/h/t/a/abc.tmpmeta".
        return dataFilePath.substring(0, dataFilePath.lastIndexOf(dataFileSuffix)) + metaFileSuffix;
    }

    @Override
    public void remove(String url) {
        try {
            Map<String, String> parsed = parseUrl(url);
            String id = parsed.get("id");
            deleteByDataFilePath(id);
        } catch (Exception e) {
            throw new KDException(BosErrorCode.deleteFailed, PREFIX_URL + url, e);
        }
    }

    private void deleteByDataFilePath(String dataFilePath) {
        deleteInFileServer(dataFilePath);
    }

    @Override
    public TempFileOutput newOutput(String filename, int timeout) {
        // The output is an inner instance, so its timeout checks and uploads use this cache's
        // methods and service.
        return new FileServerTempFileOutput(filename, timeout);
    }

    @Override
    public String compress(String zipName, String[] urls, int timeout) {
        // local path of the temporary zip file
        String zipFilePath = getZipFilePath(null);
        zipFilePath = FileUtils.checkFileUrl(zipFilePath);

        // The three steps must run in order: zip locally, upload the zip, then delete the local
        // file.
        filesZipToTempdir(urls, zipFilePath);
        return saveAndDelZipFile(zipName, timeout, zipFilePath);
    }

    private String getZipFilePath(String fileName) {
        Path tempDir = Paths.get(ZIP_TEMP_DIR);
        // createDirectories also creates missing parents and does not fail when the directory
        // already exists by the time it runs.
        if (!tempDir.toFile().exists()) {
            try {
                Files.createDirectories(tempDir);
            } catch (Exception ex) {
                throw new KDException(ex, BosErrorCode.createDirectoryFailed,
                    "can't create directory, path:'" + ZIP_TEMP_DIR + "'");
            }
        }

        // compress, the only caller here, passes null, so this branch is never taken from
        // compress.
        if (fileName != null) {
            return ZIP_TEMP_DIR + "/" + fileName;
        }

        String id = createId();
        return ZIP_TEMP_DIR + "/" + id + ".zip";
    }

    private void filesZipToTempdir(String[] urls, String zipFilePath) {
        File zipFile = new File(FileUtils.checkFileUrl(zipFilePath));
        try (OutputStream out = Files.newOutputStream(zipFile.toPath());
             ZipOutputStream zos = new ZipOutputStream(out)) {
            // Entries are zipped in url order, and each source stream is closed before the next is
            // fetched. A missing url or any IOException aborts the whole zip and deletes it.
            for (String url : urls) {
                Map<String, String> parsed = parseUrl(url);
                String id = parsed.get("id");
                String configKey = parsed.get("configKey");
                // The config key is passed as parsed, without decoding as getInputStream does; get
                // here ignores it.
                TempFileCacheDownloadable.Content content = get(configKey, id);
                if (content == null) {
                    throw new FileNotFoundException(PREFIX_URL + url);
                }

                try (InputStream in = content.getInputStream()) {
                    // Each entry is named after the original filename read from the meta file, not
                    // after the stored id.
                    doZip(in, zos, content.getFilename());
                }
            }
        } catch (IOException e) {
            zipFile.delete();
            throw new KDException(e, BosErrorCode.uploadFailed, "filesZipToTempdir failed.");
        }
    }

    private String saveAndDelZipFile(String zipName, int timeout, String zipFileUrl) {
        File zipFile = new File(FileUtils.checkFileUrl(zipFileUrl));
        // The stream is closed by try-with-resources before the finally block runs, so the delete
        // below does not race an open handle.
        try (InputStream zipIn = new FileInputStream(zipFile)) {
            return saveAsUrl(zipName, zipIn, timeout);
        } catch (FileNotFoundException e) {
            throw new KDException(e, BosErrorCode.uploadFailed, "save tempfile by fileserver upload failed.");
        } catch (IOException e) {
            throw new KDException(e, BosErrorCode.uploadFailed, "temp file " + zipFileUrl + " read failed.");
        } finally {
            // delete temp file
            if (!zipFile.delete()) {
                LOGGER.warn("删除文件失败!文件路径:" + zipFile.getAbsolutePath());
            }
        }
    }

    @Deprecated
    public String filesZip(String zipName, String[] urls, int timeout) {
        return compress(zipName, urls, timeout);
    }

    @Override
    public TempFileCacheDownloadable.Content download(HttpServletRequest request) {
        String id = request.getParameter("id");
        String configKey = request.getParameter("configKey");
        configKey = decodeConfigKey(configKey);
        return get(configKey, id);
    }

    @Override
    public TempFileCacheDownloadable.Content download(Map<String, String> params) {
        String id = params.get("id");
        String configKey = params.get("configKey");
        configKey = decodeConfigKey(configKey);
        return get(configKey, id);
    }

    @Override
    public TempFileCacheDownloadable.Content get(String configKey, String id) {
        try {
            // A missing or rejected id returns null rather than throwing. Callers such as
            // filesZipToTempdir must check for that null.
            if (!existInFileServer(id)) {
                return null;
            }

            // get filename
            String metaFilePath = getMetaFilePath(id);
            // The whole meta file is read and decoded as the original filename used when saving.
            String fileName = inputStreamToString(getInFromFileServer(metaFilePath));

            // get input stream
            InputStream inputStream = getInFromFileServer(id);
            // The size in Content is whatever available() reports on the freshly opened stream.
            return new TempFileCacheDownloadable.Content(inputStream.available(), inputStream, fileName);
        } catch (Exception e) {
            throw new KDException(BosErrorCode.downloadFailed, PREFIX_URL + id, e);
        }
    }

    private String createPath(String filename, int timeout) {
        RequestContext requestContext = RequestContext.get();
        // Without a request context, such as on a background thread, both tenant and account
        // folders are named "monitor".
        String tenantId = requestContext == null ? "monitor" : requestContext.getTenantId();
        String accountId = requestContext == null ? "monitor" : requestContext.getAccountId();
        LocalDateTime now = LocalDateTime.now();
        // Seconds are rounded up to whole hours: 3600 gives 1, 3601 gives 2, 7200 gives 2, and 0
        // gives 0.
        int hour = timeout / 3600 + (timeout % 3600 == 0 ? 0 : 1);
        LocalDateTime expireDate = now.plusHours(hour);
        // Files whose expiry falls in the same hour share one date folder, for example an expiry
        // at 14:20 lands in the folder ending "14".
        String date = DateTimeFormatter.ofPattern("yyyyMMddHH").format(expireDate);
        return String.format(PATH_PATTERN, TEMPFILE, date, tenantId, accountId, filename);
    }

    private String inputStreamToString(InputStream in) {
        // A null stream gives a null filename rather than an empty string.
        if (in == null) {
            return null;
        }
        StringBuilder stringBuilder = new StringBuilder();
        byte[] buffer = new byte[1024 * 4];
        try {
            int count;
            while ((count = in.read(buffer)) != -1) {
                // The stream is read in 4 KB chunks, and each chunk is decoded as UTF-8 and
                // appended.
                stringBuilder.append(new String(buffer, 0, count, Charsets.UTF_8));
            }
        } catch (IOException e) {
            throw new RuntimeException(
                Resources.getString("InputStream转换为String错误", "DiskTempFileCache_0", "bos-framework", new Object[0]), e);
        } finally {
            try {
                // The stream is closed even when reading fails; a close error is only logged so it
                // cannot hide the read error.
                in.close();
            } catch (IOException e) {
                LOGGER.error(e);
            }
        }
        return stringBuilder.toString();
    }

    private String getUrlPrefix() {
        RequestContext rc = RequestContext.get();
        // A full context path only exists during a web request; saveAsUrl must be used elsewhere.
        if (rc == null || rc.getClientFullContextPath() == null) {
            throw new KDException(BosErrorCode.storageFileSaveFailed,
                "Can't saveAsFullUrl() in not web request, use saveAsUrl() instead.");
        }
        return rc.getClientFullContextPath();
    }

    /**
     * Buffers everything in memory until saveAsUrl, so the whole file is held in the heap before
     * upload.
     */
    class FileServerTempFileOutput implements TempFileOutput {

        private ByteArrayOutputStream out = new ByteArrayOutputStream();

        private String filename;

        private int timeout;

        /**
         * Running total of bytes written, checked against the size limit before the bytes reach
         * the buffer, so an oversized write is never buffered.
         */
        private int bytelen = 0;

        public FileServerTempFileOutput(String filename, int timeout) {
            // The timeout is checked once here, not again at upload time.
            timeout = FileServerTempFileCache.this.checkTimeout(timeout);
            this.filename = filename;
            this.timeout = timeout;
        }

        @Override
        @Deprecated
        public String flush() {
            // Delegates to saveAsUrl, so every flush uploads the buffered bytes as a new file with
            // a new id.
            return saveAsUrl();
        }

        @Override
        public void write(byte[] bytes) {
            try {
                // check before write
                bytelen = bytelen + bytes.length;
                checkMaxsize(filename, bytelen);
                this.out.write(bytes);
            } catch (IOException e) {
                throw new KDException(e, BosErrorCode.uploadFailed, "save tempfile by fileserver upload failed.");
            } finally {
                try {
                    // Closing a ByteArrayOutputStream has no effect, so later writes still append
                    // to the same buffer.
                    this.out.close();
                } catch (IOException e) {
                    LOGGER.error(e);
                }
            }
        }

        @Override
        @Deprecated
        public void write(byte[] bytes, int off, int len) {
            try {
                // check before write
                bytelen = bytelen + len;
                checkMaxsize(filename, bytelen);
                this.out.write(bytes, off, len);
            } finally {
                try {
                    this.out.close();
                } catch (IOException e) {
                    LOGGER.error(e);
                }
            }
        }

        /**
         * 将out中缓存的字节数据保存为临时文件，返回其访问地址。
         */
        @Override
        public String saveAsUrl() {
            try {
                // The upload takes a snapshot of all bytes written so far, and the buffer is not
                // cleared afterwards.
                InputStream in = ByteSource.wrap(out.toByteArray()).openBufferedStream();
                in = FileServerTempFileCache.this.checkFile(in, filename);
                String dataFilePath =
                    FileServerTempFileCache.this.saveInFileServer(filename, in, timeout);
                return FileServerTempFileCache.this.makeUrl(CONFIG_KEY, dataFilePath);
            } catch (Exception e) {
                throw new KDException(e, BosErrorCode.uploadFailed, "save tempfile by fileserver upload failed.");
            }
        }
    }

}
