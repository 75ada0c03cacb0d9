/*
 * Picks the gray-strategy preprocessor: the registered grayUpdateExtension implementation, or
 * otherwise a new StdGrayUpdateExtension on each call.
 */
package kd.bos.instance;

import kd.bos.extension.ExtensionFactory;
import kd.bos.framework.gray.StdGrayUpdateExtension;

/**
 * 灰度升级扩展：解析前预处理灰度策略。以 grayUpdateExtension 为名登记的扩展优先，否则用 StdGrayUpdateExtension
 */
public interface GrayUpdateExtension {

    String preHandleGrayStrategy(String value);

    static GrayUpdateExtension getExtension() {
        ExtensionFactory<GrayUpdateExtension> factory = ExtensionFactory.getExtensionFacotry(GrayUpdateExtension.class);
        // The check rereads registration resources unless the instance is already cached; a
        // registered class that cannot be built raises KDException from getExtension.
        if (factory.existsExtension("grayUpdateExtension")) {
            return factory.getExtension("grayUpdateExtension");
        }
        return new StdGrayUpdateExtension();
    }
}
