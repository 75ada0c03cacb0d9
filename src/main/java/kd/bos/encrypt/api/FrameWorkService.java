/*
 * Per-tenant parameter lookup, as a string or as an integer with a caller-supplied default.
 */
package kd.bos.encrypt.api;

/**
 * 框架参数服务：按租户读取参数
 */
public interface FrameWorkService {

    String geStringtProptyOfTenant(String key);

    Integer getIntegerPropertyOfTenant(String key, Integer defaultValue);
}
