/*
 * Implementations receive the default tags and a RequestContext and return the full tag map to
 * use.
 */
package kd.bos.logging;

import java.util.Map;

import kd.bos.context.RequestContext;

/**
 * 日志上下文扩展，由 ServiceLoader 加载，返回写入日志标签的 map
 */
public interface LogRequestContext {

    Map<String, String> createRequestContextMap(Map<String, String> defaults, RequestContext rc);
}
