/*
 * Builds absolute URLs for attachment download and preview, image download and the message
 * websocket, all on top of one root address from getDomainContextUrlByTenantCode. That resolver
 * reads system properties and the thread's RequestContext. Unless enforcement is on, a per-account
 * property or the client's full context path wins, and domain.contextUrl is the fallback. It then
 * fills any {tenantCode} placeholder and trims the trailing slash, so callers append fixed paths
 * after normalising the leading slash of their path argument. Image URLs first ask
 * FileServiceFactory whether the default image storage class is in use.
 */
package kd.bos.url;

import javax.servlet.http.HttpServletRequest;

import kd.bos.context.RequestContext;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.fileservice.UrlServiceForEreceipt;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.script.annotations.KSMethod;
import kd.bos.script.annotations.KSObject;
import kd.bos.util.RevProxyUtil;
import kd.bos.util.StringUtils;

@KSObject
public class UrlService {

	public static final String DOMAINURL = "domain.contextUrl";

	/**
	 * When this property parses as true, the per-account and request-derived addresses are skipped
	 * and only domain.contextUrl is used.
	 */
	public static final String DOMAINURL_ENFORCE = "domain.contextUrl.enforce";

	public static final String DOMAINTENANTCODE = "domain.tenantCode";

	public static final String MOBILE_DOMAINURL = "mobile.domain.contextUrl";

	public final static String OLD_IMAGEFILESERVER = "fileserver";
	public final static String ATTACHMENTFILESERVER = "attachment.fileserver";
	public final static String IMAGEFILESERVER = "image.fileserver";

	private static final String TENANTCODE_PAYLOAD = "{tenantCode}";

	/**
	 * Braces are escaped because String.replaceAll treats its first argument as a regular
	 * expression.
	 */
	private static final String TENANTCODE_PAYLOAD_REGEX = "\\{tenantCode\\}";

	private static final String FILESERVER_CHECKAUTH_ENABLE = "fileserver.checkauth.enable";

	/**
	 * The constant ends with "/", so callers strip a leading slash from the path to avoid "//".
	 */
	private static final String ATTACHMENT_DOWNLOAD = "/attachment/download.do?path=/";
	/**
	 * 图片下载使用的路径
	 */
	private static final String IMAGE_DOWNLOAD = "attachment/downloadImage";

	private static Log logger = LogFactory.getLog(UrlService.class);

	/**
	 * 得到附件完整路径
	 */
	public static String getAttachmentFullUrl(String path) {
		String domianUrl = getDomainContextUrl();
		// Example: "/a/b.png" becomes "a/b.png", giving root +
		// "/attachment/download.do?path=/a/b.png".
		if (path.startsWith("/")) {
			path = path.substring(1);
		}
		if (domianUrl == null) {
			throw new RuntimeException("getDomainContextUrl is empty");
		}
		return domianUrl + ATTACHMENT_DOWNLOAD + path;
	}

	/**
	 * 得到附件下载路径
	 */
	public static String getAttachmentDownloadUrl(String path) {
		String domainUrl = getDomainContextUrl();
		if (domainUrl == null) {
			throw new RuntimeException("domain.contextUrl is empty");
		}
		// Unlike the other attachment builders, the path is appended exactly as given, with no
		// slash handling.
		return domainUrl + "/attachment/download.do?path=" + path;
	}

	/**
	 * 得到附件预览路径Url
	 */
	public static String getAttachmentPreviewUrl(String path) {
		String domianUrl = getDomainContextUrl();
		if (path.startsWith("/")) {
			path = path.substring(1);
		}
		if (domianUrl == null) {
			throw new RuntimeException("getDomainContextUrl is empty");
		}

		return domianUrl + "/attachment/preview.do?path=/" + path;
	}

	public static String getAttachmentPrefixUrl() {
		String domianUrl = getDomainContextUrl();
		if (domianUrl == null) {
			throw new RuntimeException("getDomainContextUrl is empty");
		}
		return domianUrl + ATTACHMENT_DOWNLOAD;
	}

	@KSMethod
	public static String getDomainContextUrl() {
		// Without a request context the tenant code is "", so a {tenantCode} placeholder is
		// replaced by an empty string.
		if (RequestContext.get() != null) {
			return getDomainContextUrlByTenantCode(RequestContext.get().getTenantCode());
		}
		return getDomainContextUrlByTenantCode("");
	}

	/**
	 * 得到移动端域名根地址
	 * 
	 * @return 没有配置移动正式域名原样返回当前域名地址
	 */
	public static String getMobileDomainContextUrl() {
		return getMobileDomainContextUrlByTenantCode(RequestContext.get().getTenantCode());
	}

	/**
	 * 得到移动端域名根地址
	 */
	public static String getMobileDomainContextUrlByTenantCode(String tenantCode) {
		String mobileDomainConfig = System.getProperty(MOBILE_DOMAINURL);
		// A missing or empty mobile property falls back to the ordinary root address for the same
		// tenant.
		if (mobileDomainConfig == null || mobileDomainConfig.length() == 0) {
			mobileDomainConfig = getDomainContextUrlByTenantCode(tenantCode);
		} else {
			if (mobileDomainConfig.contains(TENANTCODE_PAYLOAD) && tenantCode != null) {
				mobileDomainConfig = mobileDomainConfig.replaceAll(TENANTCODE_PAYLOAD_REGEX, tenantCode);
			}
			// Only one trailing slash is removed, matching the form returned by the ordinary
			// resolver.
			if (mobileDomainConfig.endsWith("/")) {
				mobileDomainConfig = mobileDomainConfig.substring(0, mobileDomainConfig.length() - 1);
			}
		}
		return mobileDomainConfig;
	}

	/**
	 * 得到域名根地址
	 */
	public static String getDomainContextUrlByTenantCode(String tenantCode) {
		String enforceString = System.getProperty(DOMAINURL_ENFORCE);
		String domainUrl = "";

		// The per-account property is named "<accountId>_domain.contextUrl"; with no account id
		// the name becomes "_domain.contextUrl".
		if (!Boolean.parseBoolean(enforceString) && RequestContext.get() != null) {
			String accountId = getAccountId();
			String accountDomain = System.getProperty(accountId + "_" + DOMAINURL);
			if (StringUtils.isNotEmpty(accountDomain)) {
				domainUrl = accountDomain;
			} else {
				if (StringUtils.isNotEmpty(RequestContext.get().getClientFullContextPath())) {
					domainUrl = RequestContext.get().getClientFullContextPath();
				}
			}
		}
		
		// If domain.contextUrl is also unset, domainUrl becomes null and stays null through the
		// null-aware steps below, so callers see null.
		if (StringUtils.isEmpty(domainUrl)) {
			domainUrl = System.getProperty(DOMAINURL);
		}
		// Logging is controlled per tenant or globally by enableLog and does not change the
		// result.
		if (enableLog(tenantCode)) {
			logger.info("getDomainContextUrlByTenantCode" + domainUrl);
			logger.info("getDomainContextUrlByTenantCode" + tenantCode);
		}
		// A {tenantCode} placeholder in the chosen address is filled here when the tenant code is
		// known, so one configured address can serve many tenants.
		if (StringUtils.isNotEmpty(domainUrl) && domainUrl.contains(TENANTCODE_PAYLOAD) && tenantCode != null) {
			domainUrl = domainUrl.replaceAll(TENANTCODE_PAYLOAD_REGEX, tenantCode);
		}

		// The address is passed through RevProxyUtil.addSlash, and any trailing slash is then
		// removed, so the result never ends with "/".
		if (StringUtils.isNotEmpty(domainUrl)) {
			domainUrl = RevProxyUtil.addSlash(domainUrl);
		}

		if (domainUrl != null && domainUrl.endsWith("/")) {
			domainUrl = domainUrl.substring(0, domainUrl.length() - 1);
		}

		if (enableLog(tenantCode)) {
			logger.info("getDomainContextUrlByTenantCode" + domainUrl);
		}
		return domainUrl;
	}

	/**
	 * 得到客户端webSocket连接协议头
	 */
	public static String getWebSocketPreUrl() {
		String domainConfig = getDomainContextUrl();
		if (domainConfig == null) {
			return null;
		}
		if (domainConfig.startsWith("http:")) {
			domainConfig = domainConfig.replaceAll("http:", "ws:");
		} else if (domainConfig.startsWith("https:")) {
			domainConfig = domainConfig.replaceAll("https:", "wss:");
		}
		if (domainConfig.endsWith("/")) {
			domainConfig += "msgwatch/";
		} else {
			domainConfig += "/msgwatch/";
		}
		return domainConfig;
	}

	public static String getAttachmentFullUrl(String path, String nouse) {
		// The result is the same as getDomainContextUrl(); the second argument does not affect it.
		String domianUrl = getDomainContextUrl(nouse);

		if (path.startsWith("/")) {
			path = path.substring(1);
		}
		if (domianUrl == null) {
			throw new RuntimeException("getDomainContextUrl is empty");
		}
		return domianUrl + ATTACHMENT_DOWNLOAD + path;
	}

	public static String getAttachmentPrefixUrl(String nouse) {

		String domianUrl = getDomainContextUrl(nouse);
		if (domianUrl == null) {
			throw new RuntimeException("getDomainContextUrl is empty");
		}

		return domianUrl + ATTACHMENT_DOWNLOAD;

	}

	public static String getDomainContextUrl(String nouse) {
		return getDomainContextUrl();
	}

	/**
	 * Lookup order: the request context's tenant code, then the domain.tenantCode property, then
	 * RevProxyUtil reading the servlet request.
	 */
	public static String getTenantCode(HttpServletRequest request) {
		String tenantCode = null;
		RequestContext rc = RequestContext.get();
		if (rc != null) {
			tenantCode = rc.getTenantCode();
			if (tenantCode != null) {
				return tenantCode;
			}
		}

		tenantCode = System.getProperty(DOMAINTENANTCODE);
		if (tenantCode != null) {
			return tenantCode;
		}

		tenantCode = RevProxyUtil.getTenantCode(request);

		return tenantCode;
	}

	/**
	 * 兼容历史方法，图片全路径。规则是先从clientImageServer取，
	 * 
	 * 取不到则从image.fileserver在取。 取不到则从fileserver取
	 */
	public static String getLegacyImageFullUrl(String path) {
		// 是否 OOS存储类是默认文件存储类，否则不返回默认的图片路径。 需要调用getFullUrlFromOos重新实现从OOS服务器返回的规则
		if (!FileServiceFactory.isDefaultImageFileStorageClass()) {
			return getFullUrlFromOos(path);
		}
		// 图片服务器优先取客户端的Image服务器。
		String imageServerUrl = System.getProperty(UrlService.IMAGEFILESERVER);

		// 设置RequestContext里后，优先使用RequestContext里的图片服务器
		if (StringUtils.isNotEmpty(RequestContext.get().getClientImageServer())) {
			imageServerUrl = RequestContext.get().getClientImageServer();
		}

		// The older "fileserver" property is consulted only when neither source above supplied a
		// value.
		if (null == imageServerUrl) {
			imageServerUrl = System.getProperty(UrlService.OLD_IMAGEFILESERVER);
		}
		if (!imageServerUrl.endsWith("/")) {
			imageServerUrl += "/";
		}

		// A null path is not normalised and is concatenated as the text "null".
		if (path != null) {
			if (path.startsWith("/")) {
				path = path.substring(1);
			}
		}
		return imageServerUrl + path;
	}

	/**
	 * 得到图片全路径
	 */
	public static String getImageFullUrl(String path) {
		return getCheckAuthImageUrl(path);
	}

	/**
	 * 兼容checkAuth里是否使用网关化之后的地址。
	 */
	public static String getCheckAuthImageUrl(String path) {
		// 是否 OOS存储类是默认文件存储类，否则不返回默认的图片路径。 需要调用getFullUrlFromOos重新实现从OOS服务器返回的规则
		if (!FileServiceFactory.isDefaultImageFileStorageClass()) {
			return getFullUrlFromOos(path);
		}
		return getDownloadImageFullUrl(path);
	}

	private static String getDownloadImageFullUrl(String path) {
		String domianUrl = getDomainContextUrl();
		// IMAGE_DOWNLOAD has no slash at either end, so the path gets a leading "/" and the root a
		// trailing one. Example: "p.png" becomes root + "/attachment/downloadImage/p.png".
		if (!path.startsWith("/")) {
			path = "/" + path;
		}
		if (domianUrl == null) {
			throw new RuntimeException("getDomainContextUrl is empty");
		}
		if (!domianUrl.endsWith("/")) {
			domianUrl += "/";
		}
		return domianUrl + IMAGE_DOWNLOAD + path;
	}

	/**
	 * 从OOS服务返回全路径
	 */
	public static String getFullUrlFromOos(String oosUrl) {
		// Produces the same format as getDownloadImageFullUrl, but the root address is not checked
		// for null first.
		if (!oosUrl.startsWith("/")) {
			oosUrl = "/" + oosUrl;
		}
		String rootUrl = getDomainContextUrl();
		if (!rootUrl.endsWith("/")) {
			rootUrl += "/";
		}
		return rootUrl + IMAGE_DOWNLOAD + oosUrl;
	}

	private static String getMobileDownloadImageFullUrl(String path) {
		// This is the mobile counterpart of getDownloadImageFullUrl; it uses the mobile root
		// address, which needs a current RequestContext.
		String domianUrl = getMobileDomainContextUrl();
		if (!path.startsWith("/")) {
			path = "/" + path;
		}
		if (domianUrl == null) {
			throw new RuntimeException("getMobileDomainContextUrl is empty");
		}
		if (!domianUrl.endsWith("/")) {
			domianUrl += "/";
		}
		return domianUrl + IMAGE_DOWNLOAD + path;
	}

	/**
	 * 得到电子回执全路径地址
	 */
	public static final String getEreceiptFullUrl(String path) {
		return UrlServiceForEreceipt.getEreceiptFullUrl(path);
	}

	private static boolean enableLog(String tenantCode) {
		// The tenant-specific property "<tenantCode>_enable_record_log" takes precedence, and the
		// global "enable_record_log" is read only when it is empty.
		String enableRecordLog = System.getProperty(tenantCode + "_" + "enable_record_log");
		if (StringUtils.isEmpty(enableRecordLog)) {
			enableRecordLog = System.getProperty("enable_record_log");
		}
		// Only the exact lowercase string "true" enables logging; "TRUE" or "yes" yield false.
		if (StringUtils.isNotEmpty(enableRecordLog) && "true".equals(enableRecordLog)) {
			return Boolean.parseBoolean(enableRecordLog);
		} else {
			return false;
		}
	}

	private static String getAccountId() {
		// Callers reach this only after confirming a RequestContext exists, and an empty or null
		// account id is returned as "".
		String accountId = RequestContext.get().getAccountId();
		if (StringUtils.isNotEmpty(accountId)) {
			return accountId;
		}
		return "";
	}


}
