package kd.bos.util;

/**
 * Web 端口判断：配置了 Web 端口（系统属性 web.port）的节点是 Web 节点
 */
public class WebPortUtil {

    private WebPortUtil() {
    }

    public static boolean isWebNode() {
        // A missing, non-numeric, zero or negative web.port all mean this is not a web node.
        return Integer.getInteger("web.port", 0) > 0;
    }
}
