/*
 * Holds the string keys under which session attributes are put into maps, stored through
 * SessionDAO and copied into SessionInfo; SessionManager relies on these names when building ids,
 * cache summaries and cookies.
 */
package kd.bos.session;

public class SesssionAttributes
{
	public static final String key_tenantId = "tenantId";
	public static final String key_accountId = "accountId";
	public static final String key_language = "language";
	public static final String key_userId = "userId";
	public static final String key_uId = "uid";
	public static final String key_userName = "userName";
	public static final String key_userOpenId = "userOpenId";
	public static final String key_userType = "userType";
	public static final String key_orgId = "orgId";
	/**
	 * Written as "yyyy-MM-dd HH:mm:ss" by SessionManager and parsed from there to compute the
	 * database expiry.
	 */
	public static final String key_loginTime= "loginTime";
	/**
	 * May hold a comma-separated list; only its first entry goes into the cached summary.
	 */
	public static final String key_loginIP= "loginIP";
	public static final String key_sandboxId="sandboxId";
	
	public static final String key_yzjAppId = "yzjAppId";
	public static final String key_yzjAppTicket = "yzjAppTicket";
	
	/**当前登录组织*/
	public static final String KEY_LOGIN_ORG="loginOrg";
	
	/**客户端*/
	public static final String KEY_CLIENT="client";
	
	/**账套ID*/
	public static final String KEY_ACC_COMPANY="accCompanyId";
	
    /**
     * 用户CSRFToken,用来防范csrf攻击
    */
    public static final String KEY_KD_CSRF_TOKEN="kdCsrfToken";
    
    
    /**第三方应用apiid*/
    public static final String KEY_API_3RD_APPID = "api3rdAppId";
    
    /**第三方应用编码*/
    public static final String KEY_API_3RD_APPNUM = "api3rdAppNum";

    /**合作伙伴：集团ID或其他伙伴ID*/

    public static final String KEY_USER_BIZPARTNERID = "bizPartnerId";
    
  
 // 授权类型-用于登录/刷新等操作时使用的认证方式
    public static final String AUTH_TYPE = "authType";
 // 轻应用ID
    public static final String LIGHT_APPID = "lightAppId";
  //第三方应用类型
    public static final String THIRD_APPTYPE_ID = "thirdAppTypeID";
   // Session类型
    public static final String SESSION_TYPE = "sessionType";
    // 其它必要的SSO参数
    public static final String SSO_PARMAS = "ssoParmas";

    /**
     * Expiry as epoch milliseconds in a string, computed at creation as now plus the timeout in
     * seconds.
     */
    public static final String KEY_EXPIRED_TIME = "expiredTime";
}
