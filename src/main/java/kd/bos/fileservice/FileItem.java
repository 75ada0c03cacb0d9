/*
 * Value object pairing the storage path for an upload with the stream holding its content; both
 * come back exactly as passed in.
 */
package kd.bos.fileservice;

import java.io.InputStream;

/**
 * 上传到文件服务器的一个文件：文件名、存放路径和内容
 */
public class FileItem {

    private final String path;
    private final InputStream inputStream;

    public FileItem(String fileName, String path, InputStream inputStream) {
        this.path = path;
        this.inputStream = inputStream;
    }

    public String getPath() {
        return path;
    }

    public InputStream getInputStream() {
        return inputStream;
    }
}
