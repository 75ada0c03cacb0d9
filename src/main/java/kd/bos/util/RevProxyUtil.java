/*
 * Derives request facts as a client behind a reverse proxy sees them, preferring forwarded headers
 * and falling back to the request itself or to system properties. firstValue reduces multi-valued
 * forwarded headers to their first comma-separated entry.
 */
package kd.bos.util;

import javax.servlet.http.HttpServletRequest;

/**
 * 反向代理下的请求信息：租户编码与客户端看到的上下文地址
 */
public class RevProxyUtil {

    /** 未从请求取到租户编码时使用的配置 */
    private static final String DOMAIN_TENANTCODE = "domain.tenantCode";

    private RevProxyUtil() {
    }

    /**
     * 租户编码：请求头 tenantCode，其次请求参数 tenantCode，再次配置 domain.tenantCode；都没有时为空串
     */
    public static String getTenantCode(HttpServletRequest request) {
        String code = null;
        if (request != null) {
            code = request.getHeader("tenantCode");
            // StringUtils.isEmpty does not trim, so a header of only spaces is kept. The final
            // trim then turns it into "" without consulting the parameter or the property.
            if (StringUtils.isEmpty(code)) {
                code = request.getParameter("tenantCode");
            }
        }
        if (StringUtils.isEmpty(code)) {
            code = System.getProperty(DOMAIN_TENANTCODE);
        }
        return code == null ? "" : code.trim();
    }

    /** 末尾补 / */
    public static String addSlash(String url) {
        return url == null || url.endsWith("/") ? url : url + "/";
    }

    /**
     * 客户端看到的上下文地址 scheme://host[:port]/contextPath：
     * 优先取代理头 X-Forwarded-Proto/Host/Port/Prefix（请求头 https=1 也表示 https），否则取请求本身
     */
    public static String getURLContextPath(HttpServletRequest request) {
        String scheme = firstValue(request.getHeader("X-Forwarded-Proto"));
        if (scheme == null) {
            scheme = "1".equals(request.getHeader("https")) ? "https" : request.getScheme();
        }
        String host = firstValue(request.getHeader("X-Forwarded-Host"));
        String port = firstValue(request.getHeader("X-Forwarded-Port"));
        // The request's own port is used only when the host also came from the request; a
        // forwarded host without X-Forwarded-Port gets no port.
        if (host == null) {
            host = request.getServerName();
            if (port == null) {
                port = String.valueOf(request.getServerPort());
            }
        }
        // 主机已带端口（含 IPv6 的 [..]:port）或为默认端口时不再追加
        boolean hostHasPort = host.lastIndexOf(':') > host.lastIndexOf(']');
        if (port != null && !hostHasPort
                && !("http".equalsIgnoreCase(scheme) && "80".equals(port))
                && !("https".equalsIgnoreCase(scheme) && "443".equals(port))) {
            host = host + ":" + port;
        }
        String contextPath = firstValue(request.getHeader("X-Forwarded-Prefix"));
        if (contextPath == null) {
            contextPath = request.getContextPath();
        }
        // Only one trailing slash is removed, so a forwarded prefix "/" becomes "" and the result
        // ends at the host.
        if (contextPath.endsWith("/")) {
            contextPath = contextPath.substring(0, contextPath.length() - 1);
        }
        return scheme + "://" + host + contextPath;
    }

    private static String firstValue(String header) {
        if (header == null) {
            return null;
        }
        String value = header.split(",")[0].trim();
        // A blank first value counts as absent, so the caller falls back to the request's own
        // value.
        return value.isEmpty() ? null : value;
    }
}
