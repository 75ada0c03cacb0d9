package kd.bos.cache.tempfile;

import java.io.InputStream;

/**
 * 临时文件脏数据检测扩展：校验下载 id 和上传内容
 */
public interface TempFileExtension {

    /**
     * 返回实际使用的 id；isCheck 只在下载时为 true
     */
    String checkAsId(String id, boolean isCheck);

    /**
     * Returns the bytes to keep for fileName; the default implementation returns them unchanged.
     */
    byte[] checkFile(byte[] bytes, String fileName);

    InputStream checkFile(InputStream in, String fileName);
}
