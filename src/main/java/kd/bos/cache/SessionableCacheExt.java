package kd.bos.cache;

/**
 * 会话缓存的扩展：实现类另有整个会话的读写，以及会话 id 登记表（sid -> 租户@@@账套）
 */
public interface SessionableCacheExt extends DistributeSessionableCache {
}
