/*
 * Builds cookie names for the session id and the CSRF key by appending a tenant alias to fixed
 * prefixes.
 */
package kd.bos.session;

public class SessionKeys {
    public static final String GLOBAL_COOKIE_SESSION_KEY = "KERPSESSIONID";
    public static final String LOCAL_COOKIE_SESSION_KEY = "JSESSIONID";
    public static final String GLOBAL_COOKIE_ACCESS_TOKEN_KEY = "ACCESS_TOKEN";
    private static final String CSRF_COOKIE_KEY = "KDCSRFKEY";

    /**
     * A null alias yields "KERPSESSIONIDnull", because string concatenation turns null into that
     * text.
     */
    public static String getGlobalCookieSessionkey(String tenantAlias) {
        return GLOBAL_COOKIE_SESSION_KEY + tenantAlias;
    }

    /**
     * Returns the bare prefix with no alias appended.
     */
    public static String getOldGlobalCookieSessionkey() {
        return GLOBAL_COOKIE_SESSION_KEY;
    }

    public static String getCSRFSesssionKey(String tenantAlias) {
        return CSRF_COOKIE_KEY + tenantAlias;
    }
}
