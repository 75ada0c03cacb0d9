/*
 * Fixed catalogue of platform error codes, each a single shared ErrorCode whose code is "bos."
 * plus the field name and whose message is a short English text. The groups cover general
 * failures, Redis access, file storage, configuration parsing and bean loading, and message
 * queues. KDException falls back to systemError, and ExtensionFactory reports cannotLoadBeanClass
 * and configParseException.
 */
package kd.bos.exception;

/**
 * 平台错误码，每个常量只有一个实例，调用方以 == 比较
 */
public class BosErrorCode {

    /**
     * No instances; the class only holds the constants.
     */
    private BosErrorCode() {
    }

    /**
     * ErrorCode keeps identity equality, so == and equals give the same answer for these
     * constants.
     */
    public static final ErrorCode systemError = new ErrorCode("bos.systemError", "system error");
    public static final ErrorCode otherUnknow = new ErrorCode("bos.otherUnknow", "unknown error");
    public static final ErrorCode redisNotAvailable = new ErrorCode("bos.redisNotAvailable", "redis is not available");
    public static final ErrorCode jedisUnkownException = new ErrorCode("bos.jedisUnkownException", "jedis unknown exception");
    public static final ErrorCode redisRead = new ErrorCode("bos.redisRead", "redis read error");
    public static final ErrorCode redisWrite = new ErrorCode("bos.redisWrite", "redis write error");
    public static final ErrorCode uploadFailed = new ErrorCode("bos.uploadFailed", "upload failed");
    public static final ErrorCode downloadFailed = new ErrorCode("bos.downloadFailed", "download failed");
    public static final ErrorCode deleteFailed = new ErrorCode("bos.deleteFailed", "delete failed");
    public static final ErrorCode storageFileSaveFailed = new ErrorCode("bos.storageFileSaveFailed", "storage file save failed");
    public static final ErrorCode fileIsExistFailed = new ErrorCode("bos.fileIsExistFailed", "file exists check failed");
    public static final ErrorCode createDirectoryFailed = new ErrorCode("bos.createDirectoryFailed", "create directory failed");
    public static final ErrorCode configParseException = new ErrorCode("bos.configParseException", "config parse error");
    public static final ErrorCode cannotLoadBeanClass = new ErrorCode("bos.cannotLoadBeanClass", "cannot load bean class");
    public static final ErrorCode jmsmqException = new ErrorCode("bos.jmsmqException", "jms mq error");
    public static final ErrorCode rabbitmqException = new ErrorCode("bos.rabbitmqException", "rabbitmq error");
}
