/*
 * Defines how downloadable temp files are looked up: from a servlet request, a parameter map, or
 * an explicit configKey and id. Each lookup yields a Content bundling length, data stream and file
 * name.
 */
package kd.bos.cache.tempfile;

import java.io.InputStream;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * 可下载的临时文件缓存，供 tempfile/download.do 按 configKey 和 id 取文件
 */
public interface TempFileCacheDownloadable {

    /**
     * 按请求参数 configKey、id 取文件；不存在时返回 null
     */
    Content download(HttpServletRequest request);

    /**
     * Same lookup as the request variant, with the parameters given as a plain map.
     */
    Content download(Map<String, String> params);

    /**
     * Direct lookup by configKey and id, without request parameters.
     */
    Content get(String configKey, String id);

    /**
     * 下载内容：长度、数据流和文件名
     */
    class Content {

        private final long length;
        private final InputStream inputStream;
        private final String filename;

        public Content(long length, InputStream inputStream, String filename) {
            this.length = length;
            this.inputStream = inputStream;
            this.filename = filename;
        }

        public long getLength() {
            return length;
        }

        public InputStream getInputStream() {
            return inputStream;
        }

        public String getFilename() {
            return filename;
        }
    }
}
