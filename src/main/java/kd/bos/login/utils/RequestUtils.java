/*
 * Reads HTTP request input for the login code: either the whole body as a UTF-8 string, or one
 * named value taken from a header, with the request parameter as fallback.
 */
package kd.bos.login.utils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;

import javax.servlet.http.HttpServletRequest;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

public class RequestUtils {
    private static final Log logger = LogFactory.getLog(RequestUtils.class);
    private static final String UPPER_UTF_8 = "UTF-8";

    /**
     * Reads the whole body as UTF-8. On any failure the error is logged and null is returned.
     */
    public static String getRequestBody(HttpServletRequest request) {
        StringBuilder bodyStr = new StringBuilder();
        try (BufferedInputStream bis = new BufferedInputStream(request.getInputStream())) {
            int n;
            byte[] buffer = new byte[1024];
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // Bytes are gathered in 1024-byte chunks and decoded once at the end, so a multi-byte
            // UTF-8 character split across two chunks still decodes correctly; an empty body gives
            // "".
            while ((n = bis.read(buffer)) != -1) {
                bos.write(buffer, 0, n);
            }
            byte[] input = bos.toByteArray();
            bodyStr.append(new String(input, UPPER_UTF_8));
        } catch (Exception e) {
            logger.error(e);
            return null;
        }
        return bodyStr.toString();
    }

    /**
     * A non-empty header wins over the parameter, and an empty result becomes null; for example,
     * header "" and parameter "abc" give "abc", while both empty give null.
     */
    public static String getParamerter(HttpServletRequest request, String parameter) {
        String returnValue = null;
        String parameterValue = request.getHeader(parameter);
        if (StringUtils.isEmpty(parameterValue)) {
            parameterValue = request.getParameter(parameter);
        }
        if (StringUtils.isNotEmpty(parameterValue)) {
            returnValue = parameterValue;
        }
        return returnValue;
    }
}
