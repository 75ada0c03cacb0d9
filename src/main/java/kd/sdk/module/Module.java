package kd.sdk.module;

/**
 * SDK 模块标记接口
 */
public interface Module {
}
