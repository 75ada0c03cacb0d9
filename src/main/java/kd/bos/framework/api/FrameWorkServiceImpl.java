/*
 * Supplies configuration values scoped to the current tenant. It reads per-tenant system
 * properties when a request context exists and JVM system properties otherwise, and it parses
 * integer values from that lookup.
 */
package kd.bos.framework.api;

import kd.bos.context.RequestContext;
import kd.bos.encrypt.api.FrameWorkService;
import kd.bos.session.SystemPropertyUtils;
import kd.bos.util.StringUtils;

public class FrameWorkServiceImpl implements FrameWorkService {

    /**
     *
     * 获取租户的参数，有请求上下文时按租户从系统参数获取，否则直接从property里面获取
     */
    public String geStringtProptyOfTenant(String key) {
        String returnValue = null;
        if (RequestContext.get() != null) {
            returnValue = SystemPropertyUtils.getProptyByTenant(key, RequestContext.get().getTenantId());
        } else {
            returnValue = System.getProperty(key);
        }
        return returnValue;
    }

    /**
     * Returns defaultValue when the value is null, empty or not numeric; for example "30" yields
     * 30 and "abc" yields the default.
     */
    public Integer getIntegerPropertyOfTenant(String key, Integer defaultValue) {
        Integer returnValue = defaultValue;
        String keyValue = this.geStringtProptyOfTenant(key);
        if (StringUtils.isNotEmpty(keyValue) && StringUtils.isNumericString(keyValue)) {
            returnValue = Integer.parseInt(keyValue);
        }
        return returnValue;
    }
}
