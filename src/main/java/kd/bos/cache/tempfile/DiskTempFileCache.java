/*
 * Disk-backed temporary file cache. Each file occupies two DiskCacheUtils keys: the content under
 * a generated id, and the UTF-8 file name under that id plus ".filename", both given the same
 * timeout. Save methods clamp the timeout, pass the stream through the extension check, write both
 * keys, and return either a download URL or a map of configKey and id. They remove both keys if
 * anything fails. Read, exists and remove parse the URL or the request parameters back to the id.
 * compress zips existing entries into a new one. DiskTempFileOutput streams content directly to
 * disk, and its saveAsUrl finishes the file, so it must be called last.
 */
package kd.bos.cache.tempfile;

import com.google.common.base.Charsets;
import com.google.common.io.ByteSource;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import kd.bos.cache.TempFileCache;
import kd.bos.cache.TempFileOutput;
import kd.bos.context.RequestContext;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.DiskCacheUtils;
import kd.bos.util.resource.Resources;

import org.apache.tools.zip.ZipOutputStream;

public class DiskTempFileCache extends BaseTempFileCache implements TempFileCache, TempFileCacheDownloadable {

  	/**
  	 * Written into URLs and maps. Lookups here use only the id and mention the config key only in
  	 * error messages.
  	 */
  	private static final String CONFIG_KEY = "tempfile.disk";
	
    private static final String SUFFIX_FILE_NAME = ".filename";

    private static final String PREFIX_URL = "url: ";
    
    private final Log logger = LogFactory.getLog(BaseTempFileCache.class); 

    @Override
    public String saveAsUrl(String filename, InputStream in, int timeout) {
        timeout = checkTimeout(timeout);
        in = checkFile(in, filename);

        String id = createId();
        String fileNameKey = id + SUFFIX_FILE_NAME;
        try {
        	DiskCacheUtils.cacheData(id, in);
        	DiskCacheUtils.cacheData(fileNameKey, new ByteArrayInputStream(filename.getBytes(Charsets.UTF_8)));
        	DiskCacheUtils.setTimeout(id, timeout);
        	DiskCacheUtils.setTimeout(fileNameKey, timeout);
            return makeUrl(CONFIG_KEY, id);
        } catch (Exception e) {
            DiskCacheUtils.remove(id);
            DiskCacheUtils.remove(fileNameKey);
            throw new KDException(e, BosErrorCode.uploadFailed);
        }
    }

    @Override
    public String saveAsUrl(String filename, byte[] bytes, int timeout) {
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
        timeout = checkTimeout(timeout);
        in = checkFile(in, filename);

        String id = createId();
		String fileNameKey = id + SUFFIX_FILE_NAME;

        try {
            DiskCacheUtils.cacheData(id, in);
        	DiskCacheUtils.cacheData(fileNameKey, new ByteArrayInputStream(filename.getBytes(Charsets.UTF_8)));
        	DiskCacheUtils.setTimeout(id, timeout);
        	DiskCacheUtils.setTimeout(fileNameKey, timeout);
        	 Map<String, String> items = new HashMap<>();
             items.put(CONFIG_MAP_KEY, CONFIG_KEY);
             items.put(ID_MAP_KEY, id);
             return items;
        } catch (Exception e) {
            DiskCacheUtils.remove(id);
            DiskCacheUtils.remove(fileNameKey);
            throw new KDException(e, BosErrorCode.uploadFailed);
        }
       
    }

    @Override
    public Map<String, String> save(String filename, byte[] bytes, int timeout) {
        // The timeout is clamped again by the stream overload. A value already in range passes
        // through unchanged.
        timeout = checkTimeout(timeout);
        InputStream in = null;
        try {
			in = ByteSource.wrap(bytes).openBufferedStream();
		} catch (IOException e) {
			throw new KDException(e, BosErrorCode.uploadFailed);
		}
        return save(filename, in, timeout);
    }

    @Override
    public InputStream getInputStream(String url) {
        try {
            Map<String, String> m = parseUrl(url);
            String id = m.get(ID_MAP_KEY);
            String configKey = m.get(CONFIG_MAP_KEY);
            configKey = decodeConfigKey(configKey);
            return this.get(configKey, id).getInputStream();
        } catch (Exception e) {
            throw new KDException(BosErrorCode.downloadFailed, PREFIX_URL + url, e);
        }
    }

    @Override
    public boolean exists(String url) {
        try {
            Map<String, String> m = parseUrl(url);
            String id = m.get(ID_MAP_KEY);
            // Checks only the content key, using the raw id from the URL without passing it
            // through getRealId.
            return DiskCacheUtils.exists(id);
        } catch (Exception e) {
            throw new KDException(BosErrorCode.downloadFailed, PREFIX_URL + url, e);
        }
    }

    @Override
    public String saveAsFullUrl(String filename, InputStream in, int timeout) {
        // getUrlPrefix throws unless the current RequestContext has a client context path.
        String url = saveAsUrl(filename, in, timeout);
        return getUrlPrefix() + url;
    }

    @Override
    public String saveAsFullUrl(String filename, byte[] bytes, int timeout) {
        String url = saveAsUrl(filename, bytes, timeout);
        return getUrlPrefix() + url;
    }

    @Override
    public void remove(String url) {
        try {
            Map<String, String> m = parseUrl(url);
            String id = m.get(ID_MAP_KEY);
            String configKey = m.get(CONFIG_MAP_KEY);
            configKey = decodeConfigKey(configKey);
            this.delete(configKey, id);
        } catch (Exception e) {
            throw new KDException(BosErrorCode.deleteFailed, PREFIX_URL + url, e);
        }
    }

    @Override
    public Content download(HttpServletRequest request) {
        String id = request.getParameter(ID_MAP_KEY);
        String configKey = request.getParameter(CONFIG_MAP_KEY);
        configKey = decodeConfigKey(configKey);
        return this.get(configKey, id, true);
    }

    @Override
    public Content download(Map<String, String> params) {
        String id = params.get(ID_MAP_KEY);
        String configKey = params.get(CONFIG_MAP_KEY);
        configKey = decodeConfigKey(configKey);
        return this.get(configKey, id, true);
    }

    public Content get(String configKey, String id) {
        return this.get(configKey, id, false);
    }

    /**
     * Maps the id through the extension, then reads the content and the name. Returns null when
     * the content key is absent. The filename is null when the name key is absent. The size comes
     * from available() on the content stream.
     */
    public Content get(String configKey, String id, boolean isCheck) {
        id = getRealId(id, isCheck);

        String fileNameKey = id + SUFFIX_FILE_NAME;
        try {
        	InputStream in = DiskCacheUtils.getData(id);
        	String filename = inputStreamToString(DiskCacheUtils.getData(fileNameKey));
        	if(in == null) {
        		return null;
        	}
            return new Content(in.available(), in, filename);
        } catch (Exception e) {
            throw new KDException(BosErrorCode.downloadFailed, "get key:" + id + ", configKey:" + configKey, e);
        }

    }

    /**
     * Removes the content key before the name key.
     */
    private void delete(String configKey, String id) {
        try {
            String fileNameKey = id + SUFFIX_FILE_NAME;
            DiskCacheUtils.remove(id);
            DiskCacheUtils.remove(fileNameKey);
        } catch (Exception e) {
            throw new KDException(BosErrorCode.deleteFailed, "delete key:" + id + ", configKey:" + configKey, e);
        }
    }

    private String getUrlPrefix() {
        RequestContext rc = RequestContext.get();
        if (rc != null && rc.getClientFullContextPath() != null) {
            return rc.getClientFullContextPath();
        }

        throw new KDException(BosErrorCode.storageFileSaveFailed,
            "Can't saveAsFullUrl() in not web request, use saveAsUrl() instead.");
    }
    
    /**
     * Returns null for a null stream. Otherwise it decodes the bytes as UTF-8 in 4096-byte chunks
     * and always closes the stream, only logging a failure to close.
     */
    private String inputStreamToString(InputStream in) {
        if (in == null) {
            return null;
        }

        StringBuilder stringBuilder = new StringBuilder();
        byte[] buffer = new byte[4096];
        int count;
        try {
            while ((count = in.read(buffer)) != -1) {
                stringBuilder.append(new String(buffer, 0, count, Charsets.UTF_8));
            }
        } catch (IOException e) {
            throw new RuntimeException(
                    Resources.getString("InputStream转换为String错误", "DiskTempFileCache_0", "bos-framework", new Object[0]), e);
        } finally {
            try {
                in.close();
            } catch (IOException e) {
            	logger.error(e);
            }
        }
        return stringBuilder.toString();
    }
    

    @Override
    public String compress(String zipName, String[] urls, int timeout) {
        // Sources are looked up with isCheck false and without decoding their config key. Each zip
        // entry is named after its source's stored filename.
        timeout = checkTimeout(timeout);

        String id = createId();
        String fileNameKey = id + SUFFIX_FILE_NAME;

        // The zip is written straight to the content key; the name key and the timeouts are set
        // only after every entry has been added, and a failed zip removes the content key.
        try (ZipOutputStream out = new ZipOutputStream(DiskCacheUtils.cacheOutputStream(id));){
            // An empty array produces an empty zip that still gets a name, timeouts and a URL.
            for (String url : urls) {
                Map<String, String> m = parseUrl(url);
                String urlId = m.get(ID_MAP_KEY);
                String urlConfigKey = m.get(CONFIG_MAP_KEY);
                Content content = this.get(urlConfigKey, urlId);
                if (content == null) {
                    // Thrown as an IOException so that the catch below removes the partly written
                    // content key.
                    throw new FileNotFoundException(PREFIX_URL + url);
                }
                try (InputStream in = content.getInputStream();){                    
                    doZip(in, out, content.getFilename());
                }
            }
        	// The zip stream closes at the end of the try block, after this step, and a failure
        	// while closing is also handled by the catch.
        	DiskCacheUtils.cacheData(fileNameKey, new ByteArrayInputStream(zipName.getBytes(Charsets.UTF_8)));
            DiskCacheUtils.setTimeout(id, timeout);
            DiskCacheUtils.setTimeout(fileNameKey, timeout);
        } catch (IOException e) {
            DiskCacheUtils.remove(id);
            throw new KDException(e, BosErrorCode.uploadFailed);
        }
        return makeUrl(CONFIG_KEY, id);
    }

    /**
     * @deprecated 通用名称修改为compress()，filesZip()名称仅兼容旧代码，以后使用compress()
     */
    @Deprecated
    @Override
    public String filesZip(String zipName, String[] urls, int timeout) {
        // Kept as an alias; it behaves exactly like compress.
        return compress(zipName, urls, timeout);
    }

    @Override
    public TempFileOutput newOutput(String filename, int timeout) {
        // The timeout is clamped here, once, and carried by the output object until saveAsUrl
        // applies it.
        timeout = checkTimeout(timeout);
        return new DiskTempFileOutput(filename, timeout);
    }

    /**
     * Writes go straight to the content key. The name key and both timeouts are written only by
     * saveAsUrl, so until it runs the content has no timeout set by this class.
     */
    class DiskTempFileOutput implements TempFileOutput {

        private String id;
        private OutputStream out;
        private String filename;
        private int timeout;

        public DiskTempFileOutput(String filename, int timeout) {
            // The id is generated and the disk stream opened as soon as the object is built,
            // before any bytes are written.
            this.id = createId();
            this.filename = filename;
            out = DiskCacheUtils.cacheOutputStream(this.id);
            this.timeout = timeout;
        }

        @Deprecated
        @Override
        public String flush() {
            // Delegates to saveAsUrl, so it finishes the file rather than flushing part of it.
            return saveAsUrl();
        }

        @Override
        public void write(byte[] bytes) {
            try {
                // A failed write closes the stream and throws, so later writes on this object
                // cannot succeed.
                out.write(bytes);
            } catch (IOException e) {
                try {
					out.close();
				} catch (IOException e1) {
					logger.error(e);
				}
                throw new KDException(e, BosErrorCode.uploadFailed);
            }
        }

        @Deprecated
        @Override
        public void write(byte[] bytes, int off, int len) {
            try {
                out.write(bytes, off, len);
            } catch (IOException e) {
                try {
					out.close();
				} catch (IOException e1) {
					logger.error(e);
				}
                throw new KDException(e, BosErrorCode.uploadFailed);
            }
        }

        @Override
        public String saveAsUrl() {
        	// A failed close removes the content and fails the save, so no URL is returned for
        	// content that may be cut short.
        	if(out != null) {
        		try {
        			out.close();
				} catch (IOException e) {
					logger.error(e);
					DiskCacheUtils.remove(id);
					throw new KDException(e, BosErrorCode.uploadFailed);
				}        		
        	}
			// The name is stored and both timeouts are applied only after the content stream has
			// closed successfully.
			String fileNameKey = id + SUFFIX_FILE_NAME;
            DiskCacheUtils.cacheData(fileNameKey, new ByteArrayInputStream(filename.getBytes(Charsets.UTF_8)));
            DiskCacheUtils.setTimeout(id, this.timeout);
            DiskCacheUtils.setTimeout(fileNameKey, this.timeout);            
            return makeUrl(CONFIG_KEY, id);
        }
    }
}
