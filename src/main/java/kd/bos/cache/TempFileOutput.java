package kd.bos.cache;

/**
 * 分次写入的临时文件，saveAsUrl 时保存并返回下载地址
 */
public interface TempFileOutput {

    /**
     * @deprecated 改用 saveAsUrl()
     */
    @Deprecated
    String flush();

    /**
     * Appends to the file. Call saveAsUrl once writing is finished.
     */
    void write(byte[] bytes);

    /**
     * @deprecated 改用 write(byte[])
     */
    @Deprecated
    void write(byte[] bytes, int off, int len);

    String saveAsUrl();
}
