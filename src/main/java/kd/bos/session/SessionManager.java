/*
 * Creates, reads, updates and removes user sessions, keeping three stores in step: the session
 * store reached through SessionDAO, a login cache entry holding a comma-joined user summary, and,
 * when a per-tenant property enables it, a database record written on background threads. The main
 * creation path fills in a CSRF token and an expiry time, generates an account-prefixed id, stores
 * the attributes with a timeout, caches the summary and then queues the database save. Browser
 * delivery is a cookie whose name, path, Secure flag and HttpOnly flag all depend on the tenant
 * alias taken from the request. Removal reads the account from the stored attributes before
 * deleting them, then clears the cache and expires the cookie.
 */
package kd.bos.session;

import java.net.URI;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.SessionIdUtils;
import kd.bos.context.RequestContext;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.CacheLoginData;
import kd.bos.login.utils.DateUtils;
import kd.bos.session.service.SessionDBService;
import kd.bos.threads.ThreadPools;
import kd.bos.url.UrlService;
import kd.bos.util.DisCardUtil;
import kd.bos.util.RevProxyUtil;
import kd.bos.util.StringUtils;

/**
 * 会话管理器
 * 	提供整个容器会话管理的支持
 * 1.创建 获取 删除Session 同时会写入相应的cookie数据和 获取cookie数据
 * 2.更新会话资料的支持
 * 
 */
public class SessionManager
{
  /**
   * Multiplier for the login cache lifetime, so the cached summary outlives the session: a tenant
   * timeout of 1800 gives a cache lifetime of 3600.
   */
  private static final int TIMEOUT_TIMES = 2;
  /**
   * Cache region for the session id to user summary entries written by setCacheValue and read by
   * getUserIdFromCach.
   */
  private static final String USER_ID = "user_id";
  private static final Log log = LogFactory.getLog(SessionManager.class);
  private static final String HTTPS = "https";
  //本类的特有参数
  private static final String IS_THREADPOOL = "bos.svc.session.isTreadPool";
  /**
   * Per-tenant property read by isSyncDB; only the exact string "true" turns on database
   * persistence.
   */
  private static final String IS_SYNC_DB = "bos.svc.session.isSyncDB";
  public static final int CPU_NUM = Runtime.getRuntime().availableProcessors();
  /**
   * Dedicated pool for database saves when persistence is on, sized from CPU_NUM and four times
   * it, for example 8 and 32 on eight cores.
   */
  private static final ExecutorService exec = ThreadPools.newCachedExecutorService("saveDBSessionPool",
      CPU_NUM, CPU_NUM*4);
  private static final String SESSION_ACCOUNT_SPLITSTR = "@@@";
  /**
   * Value of the P3P compact policy header sent with every cookie written by writeCookieData.
   */
  private static final String CP_CAO_PSA_OUR = "CP=CAO PSA OUR";

  /**
   * Always sends the new session id to the browser as a cookie.
   */
  public static String newSession(HttpServletRequest request, HttpServletResponse response,
      Map<String, String> sessionInfo)
  {
    return newSession(request,response,sessionInfo,true);
  }

  /**
   * 创建一个新的Session
   * 
   * @param request
   * @param response
   * @param sessionInfo
   * @param needCopyToClient
   * @return globalSessionId
   */
  public static String newSession(HttpServletRequest request, HttpServletResponse response,
      Map<String, String> sessionInfo,boolean needCopyToClient)
  {
    // 生成SessionId
    String globalSessionId = newSession(sessionInfo);
    // The tenant alias chooses the cookie name, and writeCookieData derives path, Secure and
    // HttpOnly from it too.
    String tenantAlias = RevProxyUtil.getTenantCode(request);
    // When false the session exists only on the server and the caller must hand the returned id to
    // the client itself.
    if (needCopyToClient)
    {
      writeCookieData(request, response,
          SessionKeys.getGlobalCookieSessionkey(tenantAlias),
          globalSessionId);
    }
    return globalSessionId;
  }

  /**
   * Looks up the system property tenantAlias + "config_httponly" first and falls back to the plain
   * "config_httponly" when that is missing or blank; for alias "t1" the first key is
   * "t1config_httponly". Only "false" in any case turns HttpOnly off, so a missing or unrecognised
   * value keeps it on.
   */
  private static boolean getHttpOnly(String tenantAlias) {
    boolean httpOnly = true;
    String config_httponly="config_httponly";
    String  httpString =System.getProperty(tenantAlias+config_httponly);
    if(httpString == null || httpString.trim().length() == 0)
      httpString =System.getProperty(config_httponly);

      // httpString can still be null here; calling equalsIgnoreCase on the constant makes null
      // count as "not false".
      if ("false".equalsIgnoreCase(httpString)) {
          httpOnly = false;
      }
    return httpOnly;
  }

  /**
   * The Secure flag follows the tenant's configured domain URL: only an "https" scheme sets it. A
   * missing URL, or an unparsable one (logged), is treated as not secure, so the cookie is still
   * written.
   */
  private static boolean isSecure(String tenantAlias) {
    boolean isSecure = false;
    String domain = UrlService.getDomainContextUrlByTenantCode(tenantAlias);
    if (domain == null) {
      return isSecure;
    }
    try
    {
      // A relative URL parses with a null scheme and so also leaves the cookie non-secure.
      URI url = new URI(domain);

      if (HTTPS.equalsIgnoreCase(url.getScheme())) {
        isSecure = true;
      }
    }
    catch (URISyntaxException e)
    {
      log.warn(e);
    }
    return isSecure;
  }

  /**
   * Uses the tenant's configured timeout; the map must not be null, and it is modified by the
   * overload it calls.
   */
  public static String newSession(Map<String, String> sessionInfo)
  {
    return newSession(sessionInfo, SessionDAO.getSessionTimeout(sessionInfo.get(SesssionAttributes.key_tenantId)));
  }
  
  /**
   * 创建一个新的session
   * 
   * @param sessionInfo
   * @param timeout
   * @return
   */
  public static String newSession(Map<String, String> sessionInfo,int timeout)
  {
	// Writes a 32-character CSRF token and the expiry (now plus timeout seconds, as epoch
	// milliseconds in a string) into the caller's map, so both are stored with the other
	// attributes and remain visible to the caller.
	sessionInfo.put(SesssionAttributes.KEY_KD_CSRF_TOKEN ,StringUtils.randomWord(32));
    //预设的过期时间
	sessionInfo.put(SesssionAttributes.KEY_EXPIRED_TIME,String.valueOf(DateUtils.plusSecondsWithDate(new Date(),timeout).getTime()));
	// The id is made before anything is stored so the DAO can be bound to it.
	String globalSessionId = getSessionIDString(sessionInfo);
    //建立一个session
    SessionDAO sessionDAO = SessionDAOFactory.getSessionDAO(globalSessionId);
    // Missing ids are concatenated as "null", giving for example "t1@@@null".
    sessionDAO.initSessionId(sessionInfo.get(SesssionAttributes.key_tenantId)+SESSION_ACCOUNT_SPLITSTR+sessionInfo.get(SesssionAttributes.key_accountId));
    sessionDAO.setAttributes(sessionInfo);
    // The same timeout value is used here as for the expiry attribute above.
    sessionDAO.expireAfter(timeout);

    //缓存SessionId-用户信息映射
    setCacheValue(getSaveString(sessionInfo), globalSessionId,
        sessionInfo.get(SesssionAttributes.key_tenantId));
    //异步保存至RDB
    
    SessionInfo sessionObj = getSessionInfo(sessionInfo);
    // getSessionInfo returns an object for any non-null map, so in practice only the tenant sync
    // property decides whether the database record is written.
    if (sessionObj!=null && isSyncDB())
    {
      // The database expiry counts from the login time rather than from now: loginTime 10:00:00
      // and timeout 1800 give 10:30:00.
      Date expDate = getExpiredTime(timeout, sessionObj.getLoginTime());
      sessionObj.setExpiredTime(DateUtils.formatDateTime(expDate));
      sessionObj.setGloableSessionId(globalSessionId);
      // The save is queued, and its failures are only logged, so the id is returned whether or not
      // the database write succeeds.
      saveDBSession(sessionObj);
    }
    
    return globalSessionId;
  }

  /**
   * Falls back to the current time when loginTime is null or DateUtils cannot parse it, then adds
   * timeout seconds.
   */
  private static Date getExpiredTime(int timeout, String loginTime) {
    Date expDate = null;
    if(null!=loginTime) expDate = DateUtils.parseDate(loginTime);
    if(null==expDate) expDate = new Date();
    return DateUtils.plusSecondsWithDate(expDate,timeout);
  }

  /**
   * Copies a fixed set of keys into a SessionInfo; absent keys become null fields, and a null map
   * yields null. The expiry time, sandbox id and login org are not copied.
   */
  public static SessionInfo getSessionInfo(Map<String, String> sessionInfo)
  {
    SessionInfo si = null;
    if (sessionInfo != null)
    {
      si = new SessionInfo();
      si.setTenantId(sessionInfo.get(SesssionAttributes.key_tenantId));
      si.setAccCompany(sessionInfo.get(SesssionAttributes.KEY_ACC_COMPANY));
      si.setAccountId(sessionInfo.get(SesssionAttributes.key_accountId));
      si.setOrgId(sessionInfo.get(SesssionAttributes.key_orgId));
      si.setUserId(sessionInfo.get(SesssionAttributes.key_userId));
      si.setUserName(sessionInfo.get(SesssionAttributes.key_userName));
      si.setUserOpenId(sessionInfo.get(SesssionAttributes.key_userOpenId));
      si.setUserType(sessionInfo.get(SesssionAttributes.key_userType));
      si.setLoginIP(sessionInfo.get(SesssionAttributes.key_loginIP));
      si.setLanguage(sessionInfo.get(SesssionAttributes.key_language));
      si.setUid(sessionInfo.get(SesssionAttributes.key_uId));
      si.setKdCsrfToken(sessionInfo.get(SesssionAttributes.KEY_KD_CSRF_TOKEN));
      si.setLoginTime(sessionInfo.get(SesssionAttributes.key_loginTime));
      si.setYzjAppId(sessionInfo.get(SesssionAttributes.key_yzjAppId));
      si.setYzjAppTicket(sessionInfo.get(SesssionAttributes.key_yzjAppTicket));
      si.setClient(sessionInfo.get(SesssionAttributes.KEY_CLIENT));
      si.setApi3rdAppId(sessionInfo.get(SesssionAttributes.KEY_API_3RD_APPID));
      si.setApi3rdAppNum(sessionInfo.get(SesssionAttributes.KEY_API_3RD_APPNUM));
      si.setBizPartnerId(sessionInfo.get(SesssionAttributes.KEY_USER_BIZPARTNERID));
      
    }
    return si;
  }

  /**
   * Builds ids of the form accountId + "_" + 100 random characters. accountId must be present,
   * because the StringBuilder constructor throws NullPointerException on null.
   */
  private static String getSessionIDString(Map<String, String> sessionInfo)
  {
    return new StringBuilder(sessionInfo.get(SesssionAttributes.key_accountId)).append("_")
        .append(StringUtils.randomWord(100)).toString();
  }

  private static String getSaveString(Map<String, String> sessionInfo)
  {
    String returnString = "";
    if (sessionInfo != null) {
      StringBuilder sb = new StringBuilder(
          sessionInfo.get(SesssionAttributes.key_userId));
      sb.append(",").append(sessionInfo.get(SesssionAttributes.key_orgId));
      sb.append(",").append(sessionInfo.get(SesssionAttributes.KEY_CLIENT));
      sb.append(",").append(sessionInfo.get(SesssionAttributes.key_accountId));
      sb.append(",").append(sessionInfo.get(SesssionAttributes.key_tenantId));
      if (StringUtils.isNotEmpty(sessionInfo.get(SesssionAttributes.key_loginIP)))
      {
        sb.append(",").append(sessionInfo.get(SesssionAttributes.key_loginIP).split(",")[0]);
      }

      returnString = sb.toString();
    }
    return returnString;
  }

  public static String newSession(HttpServletRequest request, HttpServletResponse response,
      SessionInfo sessionInfo,boolean needCopyToClient)
  {
    return newSession(request, response, sessionInfo.toMap(),needCopyToClient);
  }

  public static String newSession(SessionInfo sessionInfo)
  {
    return newSession(sessionInfo.toMap());
  }

  public static String newSession(SessionInfo sessionInfo,int timeout)
  {
    return newSession(sessionInfo.toMap(),timeout);
  }

  /**
   * Uses SessionIdUtils for the id and only the tenant id for initSessionId. It adds no CSRF token
   * or expiry attribute and writes no database record; the timeout comes from the tenant.
   */
  public static String newSession(String orgId, String tenantId, String userId, String userName, String userOpenID, String IP)
  {
    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    HashMap<String, String> sessionInfo = new HashMap<>();
    sessionInfo.put("orgId", orgId);
    sessionInfo.put("tenantId", tenantId);
    sessionInfo.put("userId", userId);
    sessionInfo.put("userName", userName);
    sessionInfo.put("userOpenId", userOpenID);
    // A new SimpleDateFormat is made per call because that class is not thread-safe; this pattern
    // is the one getExpiredTime's parser receives from the other creation paths.
    sessionInfo.put("loginTime", df.format(new Date()));
    sessionInfo.put("loginIP", IP);
    String globalSessionId = SessionIdUtils.newSessionId();

    SessionDAO sessionDAO = SessionDAOFactory.getSessionDAO(globalSessionId);
    sessionDAO.initSessionId(tenantId);
    sessionDAO.setAttributes(sessionInfo);
    sessionDAO.expireAfter(SessionDAO.getSessionTimeout(tenantId));

    setCacheValue(getSaveString(sessionInfo), globalSessionId, tenantId);

    return globalSessionId;
  }

  /**
   * Returns the whole cached summary from getSaveString, not only the user id, and returns null
   * for an empty id or a missing entry.
   */
  public static String getUserIdFromCach(String globalSessionId)
  {
    String userId = null;
    if (StringUtils.isNotEmpty(globalSessionId)) {
      userId = CacheLoginData.getAttribute(USER_ID, globalSessionId);
    }
    return userId;
  }

  private static void setCacheValue(String value, String globalSessionId, String tenantId)
  {
    // The cache lifetime always uses the tenant's configured timeout, even when the session itself
    // was created with an explicit one.
    CacheLoginData.setAttribute(USER_ID, globalSessionId, value, 
      SessionDAO.getSessionTimeout(tenantId) * TIMEOUT_TIMES);
  }

  /**
   * Resets the cache entry's lifetime, for example to follow a session refresh.
   */
  public static void expireCacheValue(String globalSessionId, int timeout)
  {
    CacheLoginData.expire(USER_ID, globalSessionId, timeout);
  }
  
  /**
   * Resolves the account from the stored accountId and tenantId. It returns null for a null DAO,
   * an empty id, or a session without accountId, such as one created by the six-argument
   * newSession; that null makes callers skip database removal.
   */
  private static Account getAccountBySessionId(SessionDAO sessionDAO,String globalSessionId) {
    Account account = null;
    if(null!=sessionDAO&&StringUtils.isNotEmpty(globalSessionId)) {
      Map<String,String> sessionInfo = sessionDAO.getAttributesAsMap(new String[] { 
          SesssionAttributes.key_tenantId,
          SesssionAttributes.key_sandboxId, 
          SesssionAttributes.key_language,
          SesssionAttributes.key_userId,
          SesssionAttributes.key_userName,
          SesssionAttributes.key_userOpenId, 
          SesssionAttributes.key_orgId, 
          SesssionAttributes.key_userType,
          SesssionAttributes.key_yzjAppId, 
          SesssionAttributes.key_yzjAppTicket,
          SesssionAttributes.key_accountId,
          SesssionAttributes.key_uId, 
          SesssionAttributes.KEY_LOGIN_ORG,
          SesssionAttributes.KEY_CLIENT });
      if(null!=sessionInfo&&null!=sessionInfo.get(SesssionAttributes.key_accountId)) {
        String accountId = sessionInfo.get(SesssionAttributes.key_accountId);
        String tenatId = sessionInfo.get(SesssionAttributes.key_tenantId);
        account = AccountUtils.getCorrectAccount(accountId, tenatId);
      }
    }
    return account;
  }

  public static void removeCacheValue(String globalSessionId)
  {
    CacheLoginData.remove(USER_ID, globalSessionId);
  }

  public static String removeSession(HttpServletRequest request, HttpServletResponse response, String globalSessionId)
  {
	// The account has to be read before sessionDAO.remove(), because the attributes it needs are
	// gone afterwards.
	SessionDAO sessionDAO= SessionDAOFactory.getSessionDAO(globalSessionId);
	// 尝试获取account
	Account account = getAccountBySessionId(sessionDAO, globalSessionId);
	if(null!=account)
		removeDBSession(account, globalSessionId);
    sessionDAO.remove();
    removeCacheValue(globalSessionId);
    String tenantAlias = RevProxyUtil.getTenantCode(request);
    boolean isSecure = isSecure(tenantAlias);
    // The cookie to delete must carry the same name, path and Secure flag as writeCookieData uses,
    // or the browser keeps the original cookie.
    Cookie cookie = new Cookie(SessionKeys.getGlobalCookieSessionkey(tenantAlias), null);
    cookie.setSecure(isSecure);
    cookie.setPath(getPath(tenantAlias));
    // A max age of 0 tells the browser to delete the cookie at once.
    cookie.setMaxAge(0);

    boolean httpOnly = getHttpOnly(tenantAlias);
    if (httpOnly)
      cookie.setHttpOnly(true);
    response.addCookie(cookie);

    return globalSessionId;
  }

  /**
   * Same server-side cleanup without touching cookies; the account is read before removal for the
   * same reason as above.
   */
  public static void removeSession(String globalSessionId)
  {
    SessionDAO sessionDAO = SessionDAOFactory.getSessionDAO(globalSessionId);
    Account account = getAccountBySessionId(sessionDAO, globalSessionId);
    sessionDAO.remove();
    if(null!=account)
    	removeDBSession(account, globalSessionId);
    removeCacheValue(globalSessionId);
  }

  /**
   * Builds a minimal map with no org, client or login IP and runs the full creation path, which
   * adds the CSRF token, the expiry time and the optional database save.
   */
  public static String newSession(String tenantId, String accountId, String userId, int timeout)
  {
    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    HashMap<String, String> sessionInfo = new HashMap<>();
    sessionInfo.put("accountId", accountId);
    sessionInfo.put("tenantId", tenantId);
    sessionInfo.put("userId", userId);
    sessionInfo.put("loginTime", df.format(new Date()));

    return newSession(sessionInfo, timeout);
  }

  /**
   * Only sessions found in the database for that account and user are changed; the cached summary,
   * which also contains orgId, is left as it was.
   */
  public static void editOrgSessionByUserId(String accountId, String userId, String orgId)
  {
	List<String> sessionList = SessionQuery.getUserSessions(accountId, userId);
    if ((sessionList != null) && (sessionList.size() > 0)) {
      for (String sessionId : sessionList) {
        editSessionValue(sessionId, "orgId", orgId);
      }
    }
  }

  /**
   * Works on whatever DAO SessionDAOFactory.get() returns and does nothing when that is null.
   */
  public static void editOrgSession(String orgId)
  {
    HashMap<String, String> sessionInfo = new HashMap<>();
    sessionInfo.put("orgId", orgId);
    SessionDAO sessionDAO = SessionDAOFactory.get();
    if (sessionDAO != null)
      sessionDAO.setAttributes(sessionInfo);
  }

  public static void editLoginOrgSession(String orgCode)
  {
    HashMap<String, String> sessionInfo = new HashMap<>();
    sessionInfo.put("loginOrg", orgCode);
    SessionDAO sessionDAO = SessionDAOFactory.get();
    if (sessionDAO != null)
      sessionDAO.setAttributes(sessionInfo);
  }

  /**
   * Only writes an existing id into the request tenant's cookie; the session store is untouched.
   */
  public static void copySession(HttpServletRequest request, HttpServletResponse response, String globalSessionId)
  {
    String tenantAlias = RevProxyUtil.getTenantCode(request);
    writeCookieData(request, response, 
      SessionKeys.getGlobalCookieSessionkey(tenantAlias), 
      globalSessionId);
  }

  /**
   * Stores the given attributes under a fresh SessionIdUtils id with the given timeout. The CSRF
   * token and expiry are whatever toMap already holds, and no database record is written.
   */
  public static String copySession(SessionInfo sessionInfo, int timeout)
  {
    String globalSessionId = SessionIdUtils.newSessionId();

    SessionDAO sessionDAO = SessionDAOFactory.getSessionDAO(globalSessionId);
    sessionDAO.initSessionId(sessionInfo.getTenantId()+SESSION_ACCOUNT_SPLITSTR+sessionInfo.getAccountId());
    sessionDAO.setAttributes(sessionInfo.toMap());
    sessionDAO.expireAfter(timeout);

    setCacheValue(getSaveString(sessionInfo.toMap()), globalSessionId, 
      sessionInfo.getTenantId());

    return globalSessionId;
  }

  /**
   * Sends a single-entry map, so only the named key is written.
   */
  public static void editSessionValue(String sessionId, String key, String value)
  {
    HashMap<String, String> sessionInfo = new HashMap<>();
    sessionInfo.put(key, value);
    SessionDAO sessionDAO = SessionDAOFactory.getSessionDAO(sessionId);
    if (sessionDAO != null)
      sessionDAO.setAttributes(sessionInfo);
  }

  public static String getCSRFTokenValue(String sessionId)
  {
    return getAttributeFromSession(sessionId, SesssionAttributes.KEY_KD_CSRF_TOKEN);
  }

  /**
   * Returns "" for an empty id or when no attributes come back, but returns null if the map is
   * non-empty and simply lacks the key.
   */
  public static String getAttributeFromSession(String sessionId, String key)
  {
    String returnValue = "";
    if (StringUtils.isNotEmpty(sessionId)) {
      SessionDAO sessionDAO = SessionDAOFactory.getSessionDAO(sessionId);
      Map<String,String> sessionInfo = sessionDAO.getAttributesAsMap(new String[] { key });
      if ((sessionInfo != null) && (sessionInfo.size() > 0))
        returnValue = sessionInfo.get(key);
    }
    return returnValue;
  }

  /**
   * Maps each database-listed session id of the user to its stored orgId, which may be "" or null
   * as getAttributeFromSession describes.
   */
  public static Map<String, String> getSessionOrgByUserId(String accountId, String userId)
  {
    Map<String, String> returnMap = new HashMap<>();
    List<String> sessionList = SessionQuery.getUserSessions(accountId, userId);
    if ((sessionList != null) && (sessionList.size() > 0)) {
      for (String sessionId : sessionList) {
        String org = getAttributeFromSession(sessionId, "orgId");
        returnMap.put(sessionId, org);
      }
    }
    return returnMap;
  }

  /**
   * No max age is set, so under the Servlet API the cookie lasts only as long as the browser
   * session.
   */
  public static void writeCookieData(HttpServletRequest request, HttpServletResponse response, String name, String value)
  {
    String tenantAlias = RevProxyUtil.getTenantCode(request);
    Cookie cookie = new Cookie(name, value);
    boolean isSecure = isSecure(tenantAlias);
    boolean httpOnly = getHttpOnly(tenantAlias);
    cookie.setSecure(isSecure);
    if (httpOnly){
      cookie.setHttpOnly(true);
    }
    cookie.setPath(getPath(tenantAlias));
    
    response.setHeader("P3P", CP_CAO_PSA_OUR);
    response.addCookie(cookie);
  }

  /**
   * Prefixes the trimmed tenant property with "/": " app " becomes "/app", and an empty or missing
   * property gives "/".
   */
  private static String getPath(String tenantAlias)
  {
    String root = "/";
    String pathString = SystemPropertyUtils.getProptyByTenant(
      "cookie_domain_path", tenantAlias);

    if (StringUtils.isNotEmpty(pathString)) {
      return root + pathString.trim();
    }

    return root;
  }

  /**
   * Keeps scanning after a match, so the last cookie with that name wins; returns null when there
   * is none.
   */
  public static String getCookieDataByName(HttpServletRequest request, String name)
  {
    String value = null;
    Cookie[] cookies = request.getCookies();
    if (cookies != null) {
      for (Cookie cookie : cookies) {
        if (cookie.getName().equals(name)) {
          value = cookie.getValue();
        }
      }
    }
    return value;
  }
  
  /**
   * Renews the session's lifetime in the store; a null DAO is skipped.
   */
  public static void touchSession(String sessionId)
  {
	  SessionDAO sessionDAO = SessionDAOFactory.getSessionDAO(sessionId);
	  if(sessionDAO != null) {
		  sessionDAO.touchSession();
	  }
  }
  
  /****************持久化至数据库的实现**************************/

  public static void removeDBSession(final Account currentAccount,final String sessionId) {
    // Queued only when isSyncDB is true, which is checked on the calling thread where
    // RequestContext is available.
    if(isSyncDB())
      ThreadPools.executeOnce("removeDBSession",new Runnable() {
      @Override
      public void run()
      {
        SessionDBService.removeSession(currentAccount,sessionId);
      }});
  }
  
  /**
   * Queues a refresh whose new expiry is now plus timeout seconds and whose account is derived
   * from the key; no isSyncDB check is made, and errors while queueing are ignored.
   */
  public static void refressSessionBySessionId(final String key,final int timeout){
    try
    {
      ThreadPools.executeOnce("refressSessionBySessionId",new Runnable() {
        @Override
        public void run() {  
          //更新数据
          SessionDBService.refreshSession(SessionIdUtils.getAccountByKey(key),key, DateUtils.plusSecondsWithDate(new Date(), timeout));
        }
      });
    }
    catch (Exception e)
    {
    }
  }
  
  public static void refreshBatchSession(final Account account,final List<Object[]> insertData){
    try { 
	  // Evaluated before queueing, because isSyncDB reads RequestContext on the current thread.
	  if(isSyncDB()) {
	      ThreadPools.executeOnce("refreshBatchSession",new Runnable() {
	        @Override
	        public void run() {
	          //刷新数据
	          SessionDBService.refreshBatchSession(account,insertData);
	        }
	      });
	  }
	} catch (Exception e) {
    }
  }
  
  /**
   * isSyncDB is checked on the calling thread: when true the save goes to the shared exec pool,
   * otherwise to a one-off ThreadPools task. Both paths log any save error.
   */
  public static void saveDBSession(final SessionInfo sessionObj) {
    if(isSyncDB()) {
      //使用业务线程池
      exec.execute(new Runnable() {
        @Override
        public void run() {
          try
          {
            SessionDBService.saveSession(sessionObj);
          }
          catch (Exception e)
          {
            log.error(e);
          }
        }
      });
    } else {
      try {
        ThreadPools.executeOnce("saveDBSession",new Runnable() {

          @Override
          public void run()
          {
            try
            {
              SessionDBService.saveSession(sessionObj);
            }
            catch (Exception e)
            {
              log.error(e);
            }
          }});
      } catch (Exception ex) {
        log.error(ex);
      }
    }
  }
  
  private static boolean isSyncDB() {
    try
    {
      // Without a request context there is no tenant to read the property for, so persistence is
      // treated as off.
      if(RequestContext.get() == null)
        return false;
      // The comparison is case-sensitive, so "TRUE" leaves persistence off; any exception also
      // yields false.
      return "true".equals(SystemPropertyUtils.getProptyByTenant(IS_SYNC_DB,RequestContext.get().getTenantId()));
    }
    catch (Exception e)
    {
      DisCardUtil.discard();
    }
    return false;
  }
}
