/*
 * Finds the client address of an HTTP request.
 */
package kd.bos.util;

import javax.servlet.http.HttpServletRequest;

/**
 * 网络地址工具
 */
public class NetAddressUtils {

    private NetAddressUtils() {
    }

    /**
     * 客户端地址：经代理时取 X-Forwarded-For 的第一跳，否则为连接的对端地址
     */
    public static String getRemoteHost(HttpServletRequest request) {
        String forwarded = request.getHeader("X-Forwarded-For");
        if (forwarded != null) {
            String first = forwarded.split(",")[0].trim();
            // Only the first hop is tried. For "unknown, x" the result is getRemoteAddr(), not x.
            if (!first.isEmpty() && !"unknown".equalsIgnoreCase(first)) {
                return first;
            }
        }
        return request.getRemoteAddr();
    }
}
