/*
 * Builds RequestContext objects for each way work enters the server: web requests, session-only
 * calls, scheduled batch jobs, preheat, third-party MQ and the mservice SDK. Each fills tenant,
 * account, user, trace and session fields, and most then bind the result through
 * RequestContextThreadBinder so the current thread's log tag map matches it. createForMQ and
 * createForThreadPool instead copy identity fields from the current thread's context into an
 * unbound context. The caller later passes that context to restoreForMQ or restoreForThreadPool on
 * the worker thread. Web creation can also touch the stored session after binding.
 */
package kd.bos.context;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import kd.bos.SessionIdUtils;
import kd.bos.lang.Lang;
import kd.bos.session.SessionInfo;
import kd.bos.session.SessionManager;
import kd.bos.trace.util.TraceIdUtil;
import kd.bos.url.UrlService;
import kd.bos.util.NetAddressUtils;
import kd.bos.util.RevProxyUtil;
import kd.bos.util.StringUtils;

public class RequestContextCreator {
	/**
	 * Each method builds its own SimpleDateFormat from this pattern, since that class is not
	 * thread-safe and must not be shared.
	 */
	private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
	
	//for only sessionId
	public static RequestContext createOnlySession(String sessionId) {
		// Only the global session id is set, and the context is returned without building the
		// thread log tag map.
		RequestContext rc = RequestContext.create();
		rc.setGlobalSessionId(sessionId);
		return rc;
	}

	/**
	 * Passes a null account id down the createBatch chain, which ends with orgId 0, a null
	 * language and no cached session.
	 */
	public static void createBatch(String tenantId, String userId) {
		createBatch(tenantId, null, userId);
	}
	
	public static void createForTripSI(String tenantId, String accountId, String userId) {
		// Reuses the current trace id instead of creating one, unlike createFor3RDMQ.
		String traceId = TraceIdUtil.getCurrentTraceIdString();
		String userAgent = "TripSI";
		String client = "TRIPSI";

		// 创建一个RequestContext
		RequestContext rc = RequestContext.create(true);

		rc.setUserAgent(userAgent);
		rc.setClient(client);
		rc.setTraceId(traceId);
		rc.setTenantId(tenantId);
		rc.setAccountId(accountId);
		rc.setUserId(userId);

		// A fresh id is generated for each call and is not registered with SessionManager.
		String globalSessionId = SessionIdUtils.newSessionId();
		rc.setGlobalSessionId(globalSessionId);
		
		RequestContextThreadBinder.bind(rc);
	}
	
	public static void createForPreheat(String tenantId, String accountId) {
		String traceId = TraceIdUtil.getCurrentTraceIdString();
		String userAgent = "Preheat";
		String client = "batch";

		RequestContext rc = RequestContext.create(true);

		rc.setUserAgent(userAgent);
		rc.setClient(client);
		rc.setTraceId(traceId);
		rc.setTenantId(tenantId);
		// The tenant code is set to the tenant id itself.
		rc.setTenantCode(tenantId);
		rc.setAccountId(accountId);

		String globalSessionId = SessionIdUtils.newSessionId();
		rc.setGlobalSessionId(globalSessionId);
		
		RequestContextThreadBinder.bind(rc);
	}

	public static void createFor3RDMQ(String tenantId, String accountId, String userId, Lang lang) {
		// A new trace id is created on every call rather than reading the current one.
		String traceId = TraceIdUtil.createTraceIdString();
		String client = "MQ";

		// 创建一个RequestContext
		RequestContext rc = RequestContext.create(true);

		rc.setUserAgent("MQ");
		rc.setClient(client);
		rc.setTraceId(traceId);
		rc.setTenantId(tenantId);
		rc.setAccountId(accountId);
		rc.setUserId(userId);
		rc.setLang(lang);

		String globalSessionId = SessionIdUtils.newSessionId();
		rc.setGlobalSessionId(globalSessionId);
		
		RequestContextThreadBinder.bind(rc);
	}
	
	public static void createBatch(String tenantId, String accountId, String userId) {
		createBatch(tenantId, accountId, userId, 0L, (Lang) null);
	}
		
	public static void createBatch(String tenantId, String accountId, String userId,long orgId, Lang lang) {
		createBatch(tenantId, accountId, userId, orgId, lang, false);

	}
/**
 * @param tenantId       no null
 * @param accountId      null
 * @param userId         null
 * @param orgId          null
 * @param lang           null
 * @param cacheGlSessionId  :是否使用缓存的模式
 */
	public static void createBatch(String tenantId, String accountId, String userId,long orgId, Lang lang,boolean cacheGlSessionId) {
		String traceId = TraceIdUtil.getCurrentTraceIdString();
		String userAgent = "Schedule";
		String client = "batch";

		RequestContext rc = RequestContext.create(true);

		rc.setUserAgent(userAgent);
		rc.setClient(client);
		rc.setTraceId(traceId);
		rc.setTenantId(tenantId);
		rc.setTenantCode(tenantId);
		rc.setAccountId(accountId);
		rc.setUserId(userId);
		rc.setOrgId(orgId);
		rc.setLang(lang);

		// In cached mode a real session is registered with SessionManager, and its returned id
		// becomes the global session id.
		if (cacheGlSessionId) {//使用session缓存的模式
			// Null account or user ids are stored as null entries, which HashMap permits.
			Map<String, String> sessionInfo = new HashMap<String, String>(16);
			SimpleDateFormat df = new SimpleDateFormat(DATE_FORMAT);

			sessionInfo.put("accountId", accountId);
			sessionInfo.put("tenantId", tenantId);
			sessionInfo.put("userId", userId);
			sessionInfo.put("loginTime", df.format(new Date()));
			sessionInfo.put("client", client);
			//默认超时时间30分钟
			String globalSessionId = SessionManager
					.newSession(sessionInfo, Integer.getInteger("schedule.session.timeout", 1800));
			// The timeout comes from the system property schedule.session.timeout, and
			// Integer.getInteger falls back to 1800 when it is unset or not an integer.
			rc.setGlobalSessionId(globalSessionId);
		} else{
			//否则还是使用普通模式
			String globalSessionId = SessionIdUtils.newSessionId();
			rc.setGlobalSessionId(globalSessionId);
		}
		RequestContextThreadBinder.bind(rc);
	}
	
	public static RequestContext createForMQ() {
		RequestContext current = RequestContext.get();
		RequestContext rc = RequestContext.create(false);
		
		// With no context on the calling thread, the new context is returned as created, with no
		// fields copied.
		if(current != null) {
			rc.setClient("MQ");
			rc.setUserAgent("MQ");
			
			rc.setTenantId(current.getTenantId());
			rc.setAccountId(current.getAccountId());
			rc.setUserId(current.getUserId());
			rc.setOrgId(current.getOrgId());
			// The caller's session id is shared, but its trace id is not copied.
			rc.setGlobalSessionId(current.getGlobalSessionId());
			
			rc.setTenantCode(current.getTenantCode());
			rc.setLang(current.getLang());
			rc.setTenantInfo(current.getTenantInfo());
			rc.setUserName(current.getUserName());
			rc.setUserOpenId(current.getUserOpenId());
			rc.setUserType(current.getUserType());
			rc.setYzjAppId(current.getYzjAppId());
			rc.setYzjAppTicket(current.getYzjAppTicket());
			rc.setUid(current.getUid());
			// TCC transaction and branch ids are copied only here; createForThreadPool copies the
			// accounting company id instead.
			rc.setTccTransactionId(current.getTccTransactionId());
			rc.setTccBranchId(current.getTccBranchId());
		}
		return rc;
	}
	
	public static RequestContext createForThreadPool() {
		RequestContext current = RequestContext.get();
		RequestContext rc = RequestContext.create(false);
		
		if(current != null) {
			rc.setClient("ThreadPool");
			// The user agent is cleared for pooled tasks.
			rc.setUserAgent(null);
			
			rc.setTenantId(current.getTenantId());
			rc.setAccountId(current.getAccountId());
			rc.setUserId(current.getUserId());
			rc.setOrgId(current.getOrgId());
			rc.setGlobalSessionId(current.getGlobalSessionId());
			
			rc.setTenantCode(current.getTenantCode());
			rc.setLang(current.getLang());
			rc.setTenantInfo(current.getTenantInfo());
			rc.setUserName(current.getUserName());
			rc.setUserOpenId(current.getUserOpenId());
			rc.setUserType(current.getUserType());
			rc.setYzjAppId(current.getYzjAppId());
			rc.setYzjAppTicket(current.getYzjAppTicket());
			rc.setUid(current.getUid());
			rc.setAccCompanyId(current.getAccCompanyId());
		}
		return rc;
	}
	
	/**
	 * for mservice SDK
	 */
	public static void createForMserviceSDK(String tenantId, String accountId, String userId) {
		// Reuses the current trace id, as createForTripSI does.
		String traceId = TraceIdUtil.getCurrentTraceIdString();
		String userAgent = "MserviceSDK";
		String client = "MserviceSDK";

		// 创建一个RequestContext
		RequestContext rc = RequestContext.create(true);

		rc.setUserAgent(userAgent);
		rc.setClient(client);
		rc.setTraceId(traceId);
		rc.setTenantId(tenantId);
		rc.setAccountId(accountId);
		rc.setUserId(userId);

		String globalSessionId = SessionIdUtils.newSessionId();
		rc.setGlobalSessionId(globalSessionId);

		RequestContextThreadBinder.bind(rc);
	}

	public static void restoreForMQ(RequestContext rc) {
		// Both restore methods delegate to restore and behave the same.
		restore(rc);
	}
	
	public static void restoreForThreadPool(RequestContext rc) {
		restore(rc);
	}
	
	private static void restore(final RequestContext rc) {
		// Installs the context through RequestContext.copyAndSet and, unlike the create methods,
		// does not rebuild the thread log tag map here.
		RequestContext.copyAndSet(rc);
	}

	public static void create(HttpServletRequest request, String globalSessionId, SessionInfo sessionInfo) {
		// Defaults to touching the session after binding.
		create(request, globalSessionId, sessionInfo, true);
	}

	private static Lang getLang(String sessionLang) {
		Lang lang = Lang.from(sessionLang);
		// When Lang.from yields null, the platform default language is used.
		if (lang == null)
			lang = Lang.defaultLang();
		return lang;
	}

	/** 
	  *   
	  * @param globalSessionId   
	  * @param sessionInfo   
	  * @param client 请求来源       
	  */
	public static void createForOnlySesssion(String globalSessionId, SessionInfo sessionInfo, String client) {
		String traceId = TraceIdUtil.getCurrentTraceIdString();
		// With no active trace, a new trace id is made, and the same value also becomes the
		// request id.
		if (StringUtils.isEmpty(traceId)) {
			traceId = TraceIdUtil.createTraceIdString();
		}

		RequestContext rc = RequestContext.create();

		// The tenant code is taken from the session's tenant id, since there is no request URL to
		// read it from.
		String tenantAlias = sessionInfo.getTenantId();
		rc.setTenantCode(tenantAlias);
		rc.setGlobalSessionId(globalSessionId);
		rc.setTenantId(sessionInfo.getTenantId());
		rc.setSandboxId(sessionInfo.getSandboxId());
		rc.setAccountId(sessionInfo.getAccountId());
		// A non-empty client stored in the session overrides the client argument.
		if(StringUtils.isNotEmpty(sessionInfo.getClient())){
			client = sessionInfo.getClient();
		}
		rc.setClient(client);
		rc.setUserId(sessionInfo.getUserId());
		rc.setUserName(sessionInfo.getUserName());
		rc.setUserOpenId(sessionInfo.getUserOpenId());
		rc.setUserType(sessionInfo.getUserType());
		// An empty org id becomes 0, and a non-numeric one throws NumberFormatException.
		rc.setOrgId(StringUtils.isEmpty(sessionInfo.getOrgId()) ? 0 : Long.parseLong(sessionInfo.getOrgId()));
		rc.setTraceId(traceId);
		rc.setRequestId(traceId);
		SimpleDateFormat df = new SimpleDateFormat(DATE_FORMAT);
		// The login time records when this context was built, not a value read from the session.
		rc.setLoginTime(df.format(new Date()));
		rc.setYzjAppId(sessionInfo.getYzjAppId());
		rc.setYzjAppTicket(sessionInfo.getYzjAppTicket());
		
		rc.setUid(sessionInfo.getUid());
		rc.setLoginOrg(sessionInfo.getLoginOrg());//登录组织

		String sessionLang = sessionInfo.getLanguage();
		Lang lang = getLang(sessionLang);

		rc.setLang(lang);
		
		// A partner id is set only when present, and a non-numeric value throws
		// NumberFormatException.
		if(StringUtils.isNotEmpty(sessionInfo.getBizPartnerId())) {
			rc.setBizPartnerId(Long.parseLong(sessionInfo.getBizPartnerId()));
		}
		
        RequestContextThreadBinder.bind(rc);
	}

	public static void create(HttpServletRequest request, String globalSessionId, SessionInfo sessionInfo,
			boolean isRefreshSession) {
		// No trace id is created when none is active, so the trace and request ids may be empty
		// here.
		String traceId = TraceIdUtil.getCurrentTraceIdString();
		String userAgent = request.getHeader("User-Agent");
		String client = "web";

		RequestContext rc = RequestContext.create();

		String contextPath = request.getContextPath();
		String tenantAlias = UrlService.getTenantCode(request);
		// A tenant code found in the URL replaces the servlet context path; for example, code
		// "abc" gives "/abc".
		if (!StringUtils.isEmpty(tenantAlias)) {
			contextPath = String.format("/%s", tenantAlias);
		}
		rc.setClientContextPath(contextPath);
		rc.setTenantCode(tenantAlias);
		rc.setClientFullContextPath(RevProxyUtil.getURLContextPath(request));
		String requetstUrl = request.getRequestURL().toString();
		if ((!StringUtils.isEmpty(requetstUrl)) && ("1".equalsIgnoreCase(request.getHeader("https"))) && (requetstUrl.startsWith("http://"))) {
			requetstUrl = requetstUrl.replaceFirst("http:", "https:");
		}
		rc.setClientUrl(requetstUrl);
		rc.setQueryString(request.getQueryString());
		rc.setGlobalSessionId(globalSessionId);
		rc.setTenantId(sessionInfo.getTenantId());
		rc.setSandboxId(sessionInfo.getSandboxId());
		rc.setAccountId(sessionInfo.getAccountId());
		// A non-empty client stored in the session overrides the default "web".
		if (StringUtils.isNotEmpty(sessionInfo.getClient())) {
			client = sessionInfo.getClient();
		}
		rc.setClient(client);
		rc.setUserAgent(userAgent);
		rc.setUserId(sessionInfo.getUserId());
		rc.setUserName(sessionInfo.getUserName());
		rc.setUserOpenId(sessionInfo.getUserOpenId());
		rc.setUserType(sessionInfo.getUserType());
		rc.setOrgId(StringUtils.isEmpty(sessionInfo.getOrgId()) ? 0 : Long.parseLong(sessionInfo.getOrgId()));
		rc.setTraceId(traceId);
		rc.setRequestId(traceId);
		rc.setLoginIP(NetAddressUtils.getRemoteHost(request));

		SimpleDateFormat df = new SimpleDateFormat(DATE_FORMAT);
		rc.setLoginTime(df.format(new Date()));

		rc.setYzjAppId(sessionInfo.getYzjAppId());
		rc.setYzjAppTicket(sessionInfo.getYzjAppTicket());
		
		rc.setUid(sessionInfo.getUid());
		rc.setLoginOrg(sessionInfo.getLoginOrg());//登录组织

		String sessionLang = sessionInfo.getLanguage();
		Lang lang = getLang(sessionLang);

		rc.setLang(lang);
		
		rc.setAccCompanyId(sessionInfo.getAccCompany());
		
		// The third-party app id is copied only when the resolved client is "api", compared
		// case-insensitively after the session override.
		if("api".equalsIgnoreCase(rc.getClient())) {
			rc.setApi3rdAppId(sessionInfo.getApi3rdAppId());
		}
		if(StringUtils.isNotEmpty(sessionInfo.getBizPartnerId())) {
			rc.setBizPartnerId(Long.parseLong(sessionInfo.getBizPartnerId()));
		}
		
		rc.setClientImageServer(request.getHeader("clientImageServer"));

		rc.setOperationType(sessionInfo.getOperationType());
		rc.setAuthType(sessionInfo.getAuthType());
		
        RequestContextThreadBinder.bind(rc);
		
		// The context is bound before the session is touched.
		refreshSession(globalSessionId, isRefreshSession);
	}

	private static void refreshSession(String globalSessionId, boolean isRefreshSession) {
		// The three-argument create always passes true, so only direct callers can skip the touch.
		if (isRefreshSession) {
			SessionManager.touchSession(globalSessionId);
		}
	}
	
}
