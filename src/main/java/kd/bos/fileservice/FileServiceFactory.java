/*
 * Reports default image storage when the image-class property is absent, empty or only whitespace;
 * any other value means images are stored elsewhere.
 */
package kd.bos.fileservice;

/**
 * 文件服务的选择：图片是否由默认的文件服务器存储
 */
public class FileServiceFactory {

    /** 图片改用其他存储（如对象存储）时配置的实现类名；不配置即默认文件服务器 */
    private static final String IMAGE_STORAGE_CLASS = "fileservice.image.class";

    private FileServiceFactory() {
    }

    public static boolean isDefaultImageFileStorageClass() {
        String cls = System.getProperty(IMAGE_STORAGE_CLASS);
        return cls == null || cls.trim().isEmpty();
    }
}
