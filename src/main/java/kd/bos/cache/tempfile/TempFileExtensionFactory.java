/*
 * Chooses the TempFileExtension in use: each call to get scans ServiceLoader and returns the first
 * registered provider, or else a pass-through that returns id, bytes and stream unchanged.
 */
package kd.bos.cache.tempfile;

import java.io.InputStream;
import java.util.Iterator;
import java.util.ServiceLoader;

/**
 * 取临时文件检测扩展：类路径上 ServiceLoader 登记的第一个实现，没有时用原样放行的默认实现
 */
public class TempFileExtensionFactory {

    private TempFileExtensionFactory() {
    }

    public static TempFileExtension get() {
        // A new ServiceLoader on each call, so providers are rescanned and a new instance is
        // created each time get is called.
        Iterator<TempFileExtension> it = ServiceLoader.load(TempFileExtension.class).iterator();
        return it.hasNext() ? it.next() : new PassThrough();
    }

    private static class PassThrough implements TempFileExtension {

        @Override
        public String checkAsId(String id, boolean isCheck) {
            return id;
        }

        @Override
        public byte[] checkFile(byte[] bytes, String fileName) {
            return bytes;
        }

        @Override
        public InputStream checkFile(InputStream in, String fileName) {
            return in;
        }
    }
}
