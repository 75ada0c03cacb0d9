/*
 * Stores files for a limited time and identifies each one by the url returned when it is saved.
 * That url is then the handle for reading, checking, deleting and zipping. save returns the
 * configKey and id parts instead of a url. newOutput builds a file from several writes.
 */
package kd.bos.cache;

import java.io.InputStream;
import java.util.Map;

/**
 * 临时文件缓存：保存文件并返回下载地址，按地址读取、判断、删除和打包
 */
public interface TempFileCache {

    /**
     * 保存文件，返回相对下载地址 tempfile/download.do?configKey=…&id=…
     */
    String saveAsUrl(String name, InputStream in, int timeout);

    String saveAsUrl(String name, byte[] bytes, int timeout);

    /**
     * 同 saveAsUrl，但带上当前请求的完整上下文路径；只能在 web 请求中调用
     */
    String saveAsFullUrl(String name, InputStream in, int timeout);

    String saveAsFullUrl(String name, byte[] bytes, int timeout);

    /**
     * 保存文件，返回 {configKey, id}
     */
    Map<String, String> save(String name, InputStream in, int timeout);

    Map<String, String> save(String name, byte[] bytes, int timeout);

    InputStream getInputStream(String url);

    boolean exists(String url);

    void remove(String url);

    /**
     * 把多个临时文件打成一个 zip 临时文件，返回其地址
     */
    String compress(String zipName, String[] urls, int timeout);

    /**
     * @deprecated 改用 compress()
     */
    @Deprecated
    String filesZip(String zipName, String[] urls, int timeout);

    /**
     * Returns a writer for building a file in pieces; its saveAsUrl stores the file and returns
     * the url that the methods above accept.
     */
    TempFileOutput newOutput(String filename, int timeout);
}
