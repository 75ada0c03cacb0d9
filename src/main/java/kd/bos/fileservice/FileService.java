/*
 * Contract for a path-keyed file store that also tells callers whether temporary files can be kept
 * there.
 */
package kd.bos.fileservice;

import java.io.InputStream;
import java.util.List;

/**
 * 文件服务：按路径上传、判断、读取和删除文件；方法都只抛非受检异常
 */
public interface FileService {

    /**
     * 文件服务器是否提供临时文件区
     */
    boolean supportTempfile();

    boolean exists(String path);

    /**
     * 逐个上传，按输入顺序返回各文件的存放路径
     */
    List<String> upload(FileItem[] items);

    void delete(String path);

    InputStream getInputStream(String path);
}
