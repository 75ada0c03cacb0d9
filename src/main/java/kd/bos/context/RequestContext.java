/*
 * Carries one request's user, tenant, account, language, trace id and client details, bound to the
 * current thread through a static ThreadLocal. set() installs or clears a context. copy and
 * copyAndSet carry most fields into a new instance for another thread, and copyAndSet gives it a
 * fresh trace id. tenantId, userId, accountId, tenantInfo and loginOrg cannot be replaced once
 * non-null. A configurable flag makes set(), setTenantId and setAccountId record stack traces per
 * thread, which getSetStack formats. The static block registers a Lang holder that reads the
 * language from this thread's context.
 */
package kd.bos.context;

import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.util.Objects;

import kd.bos.audit.Audit;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.debug.DebugInfo;
import kd.bos.lang.Lang;
import kd.bos.lang.LangHolder;
import kd.bos.security.KDCallerInfo;
import kd.bos.security.KDReflection;
import kd.bos.tenant.TenantInfo;
import kd.bos.trace.util.TraceIdUtil;
import kd.bos.util.ConfigurationUtil;
import kd.bos.util.resource.Resources;
import kd.sdk.annotation.SdkInternal;
import kd.sdk.annotation.SdkPublic;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 客户端请求上下文对象
 * 尽可能不要用set方法修改属性
 *
 */
@SdkPublic
public final class RequestContext implements Serializable {

    private static Logger log = LoggerFactory.getLogger(RequestContext.class);

    public final static String key_tenantId = "tenantId";
    public final static String key_userId = "userId";
    public final static String key_userName = "userName";
    public final static String key_userOpenId = "userOpenId";
    public final static String key_userType = "userType";
    public final static String key_orgId = "orgId";
    public final static String key_loginTime = "loginTime";
    public final static String key_loginIP = "loginIP";
    public final static String key_sandboxId = "sandboxId";
    public final static String key_uId = "uid";
    public final static String key_requestId = "requestId";
    public final static String key_client = "client";
    public final static String key_userAgent = "userAgent";
    public final static String key_clientUrl = "clientUrl";
    public final static String MANUAL_STRING = "MA";

    private final static long serialVersionUID = 6680111403720606502L;
    /**
     * Placeholder that convertTenantURL replaces with tenantCode.
     */
    private final static String keyword_tenantCode = "{tenantCode}";
    /**
     * Holds null until something calls set() on this thread. get() returns that null, while
     * getOrCreate fills it.
     */
    private static final ThreadLocal<RequestContext> current = new ThreadLocal<RequestContext>();
    /**
     * Holds a three-slot array per thread. Slot 0 records the last set() call, and slots 1 and 2
     * are filled later by setTenantId and setAccountId. Each recorded set() replaces the whole
     * array, which resets slots 1 and 2 to null.
     */
    private static final ThreadLocal<Exception[]> currentSetStack = new ThreadLocal<Exception[]>();

    /**
     * System property name, read through Boolean.getBoolean, so only the value "true", ignoring
     * case, enables the extra warning.
     */
    private static final String traceIdLogEnable = "gov.trace.traceid.log.enable";

    private static boolean logSetStack = false; // 是否记录谁在调RC.set()方法。默认false，只在需要跟踪时打开。

    private String requestId;
    private String traceId;
    private String sandboxId;
    private String client;
    private String userAgent;
    private String globalSessionId;
    private String localSessionId;
    private String tenantId;
    private String tenantCode;
    private String userId;
    /**
     * A primitive, so an unset org id reads as 0, while bizPartnerId is boxed and reads as null.
     */
    private long orgId;
    private String userName;
    private String userOpenId;
    private String userType;
    private String clientFullContextPath;
    private String clientContextPath;
    private String clientUrl;
    private String queryString;
    private Lang lang;
    private TenantInfo tenantInfo;
    private String loginIP;
    private String loginTime;
    private DebugInfo debugInfo;
    private Audit audit;
    private String yzjAppId;
    private String yzjAppTicket;
    private String xid;
    private int xidStep;
    private String accountId;
    private String uid;
    private String loginOrg;
    private String tccTransactionId;
    private String tccBranchId;
    private String accCompanyId;
    private String api3rdAppId; //接入系统的应用id
    private Long bizPartnerId;
    private String clientImageServer;
    private String operationType;
    private String authType;

    static {
        // set lang holder
        Lang.setHolder(new LangHolder() {

            @Override
            public Lang get() {
                // Falls back to the default language when this thread has no context, so Lang
                // lookups work outside a request.
                RequestContext ctx = RequestContext.get();
                return ctx == null ? Lang.defaultLang() : ctx.getLang();
            }
        });

        // Passes the current value and a callback that assigns the setting's value to logSetStack,
        // letting the requestContext.logSetStack setting switch stack recording.
        ConfigurationUtil.observeBoolean("requestContext.logSetStack", logSetStack, v -> logSetStack = v);
    }


    /**
     * Writes the fields directly, so the write-once checks in the setters do not apply. Object
     * fields such as lang, tenantInfo and debugInfo are shared by reference with rc. xid, xidStep,
     * loginOrg, clientImageServer, operationType and audit are not carried over. A null rc yields
     * a blank, unbound context.
     */
    public static RequestContext copy(RequestContext rc) {

        RequestContext copy = create(false);
        if (rc != null) {
            copy.requestId = rc.requestId;
            copy.traceId = rc.traceId;
            copy.sandboxId = rc.sandboxId;
            copy.client = rc.client;
            copy.userAgent = rc.userAgent;
            copy.globalSessionId = rc.globalSessionId;
            copy.localSessionId = rc.localSessionId;
            copy.tenantId = rc.tenantId;
            copy.tenantCode = rc.tenantCode;
            copy.userId = rc.userId;
            copy.orgId = rc.orgId;
            copy.userName = rc.userName;
            copy.userOpenId = rc.userOpenId;
            copy.userType = rc.userType;
            copy.clientFullContextPath = rc.clientFullContextPath;
            copy.clientContextPath = rc.clientContextPath;
            copy.clientUrl = rc.clientUrl;
            copy.queryString = rc.queryString;
            copy.lang = rc.lang;
            copy.tenantInfo = rc.tenantInfo;
            copy.loginIP = rc.loginIP;
            copy.loginTime = rc.loginTime;
            copy.debugInfo = rc.debugInfo;
            // copy.audit 刻意空着。不copy原来的，不在新线程复用同一个audit。如果原线程有audit，新线程自动生成一个。
            copy.yzjAppId = rc.yzjAppId;
            copy.yzjAppTicket = rc.yzjAppTicket;
            copy.accountId = rc.accountId;
            copy.uid = rc.uid;
            copy.tccTransactionId = rc.tccTransactionId;
            copy.tccBranchId = rc.tccBranchId;
            copy.accCompanyId = rc.accCompanyId;
            copy.api3rdAppId = rc.api3rdAppId;
            copy.bizPartnerId = rc.bizPartnerId;
            copy.authType = rc.authType;
        }
        return copy;
    }

    /**
     * 在一个新线程中调用，以复用当前线程的RequestContext。
     * 复制之后为当前线程新生成一个新的traceId。
     *
     * @param rc
     * @return 返回新设置的RequestContext
     */
    public static RequestContext copyAndSet(RequestContext rc) {
        RequestContext copy = copy(rc);
        // Assigned straight to the field, so the RpcRequest-thread rule in setTraceId is not
        // involved here.
        copy.traceId = TraceIdUtil.createTraceIdString();
        set(copy);
        // Runs after set(), so the binder receives the context that is already installed on this
        // thread.
        RequestContextThreadBinder.bind(copy);
        return copy;
    }

    public static RequestContext create() {
        return create(true);
    }

    public static RequestContext create(boolean setCurrent) {
        RequestContext rc = new RequestContext();
        if (setCurrent) {
            set(rc);
        }
        return rc;
    }

    public static RequestContext get() {
        return current.get();
    }

    /**
     * Creates and installs a context only when this thread has none. Otherwise it returns the
     * existing one unchanged.
     */
    public static RequestContext getOrCreate() {
        RequestContext rc = get();
        if (rc == null) {
            rc = RequestContext.create();
        }
        return rc;
    }

    /**
     * SDK开发者应谨慎使用这个方法。错误地设置了RequestContext，将导致严重的业务系统隔离问题。
     *
     * @param rc
     */
    public static void set(RequestContext rc) {
        // warning: rc maybe null;
        bindCurrentTraceId(rc);
        current.set(rc);

        // if enable set stack.
        if (logSetStack && rc != null) {
            // Slots 1 and 2 start null, and setTenantId and setAccountId fill them only if they
            // are called afterwards on this thread.
            currentSetStack.set(new Exception[] {new Exception("RequestContext.set: tenantId=" + rc.getTenantId() + ", accountId=" + rc.getAccountId()), null, null});
        }
    }

    /**
     * 如果当前存在RequestContext且线程是Rpc请求线程，旧traceId不等于新的traceId时，将新RequestContext的traceId设置为旧traceId，
     * 避免在请求中重复设置traceId。
     *
     * @param rc
     */
    private static void bindCurrentTraceId(RequestContext rc) {
        // Returns without touching rc when rc is null, when the thread has no context yet, or when
        // either trace id is null. On a thread whose name lacks RpcRequest it also returns without
        // touching rc. It passes the current trace id to rc.setTraceId only on an RpcRequest
        // thread whose ids differ.
        if (rc == null) {
            return;
        } else {
            if (current.get() == null) {
                return;
            } else {
                //已经存在RequestContext,按线程名判断是否为rpc请求，是则判断是否需要重用传递过来Traceid
                String currentTraceId = current.get().getTraceId();
                if (currentTraceId == null || rc.getTraceId() == null) {
                    return;
                }

                String currentThreadName = Thread.currentThread().getName();
                if (currentThreadName.contains("RpcRequest")) {
                    if (!currentTraceId.equals(rc.getTraceId())) {
                        if (Boolean.getBoolean(traceIdLogEnable)) {
                            log.warn("当前bindCurrentTraceId方法中TraceId为 {},当前Http或Rpc请求已经存在上下文,traceId复用当前的，调用堆栈为：", currentTraceId, new Exception());
                        }
                        rc.setTraceId(currentTraceId);
                    }
                    return;
                } else {
                    return;
                }
            }
        }
    }

    /**
     * 获取最后一次RC.set调用信息。
     *
     * @return 如果没打开调用分析，返回null
     */
    public static String getSetStack() {
        // Returns null when this thread has recorded no set() since logging was on. Otherwise the
        // text holds a "#set" section, plus "#setTentantId" and "#setAccountId" sections for
        // whichever later setters were recorded. 8192 covers three traces of at most 2048
        // characters each plus the headers.
        Exception[] es = currentSetStack.get();
        if (es != null) {
            StringBuilder sb = new StringBuilder(8192);
            sb.append("\n#set\n").append(getStack(es[0]));
            if (es[1] != null) {
                sb.append("\n#setTentantId\n").append(getStack(es[1]));
            }
            if (es[2] != null) {
                sb.append("\n#setAccountId\n").append(getStack(es[2]));
            }
            return sb.toString();
        }
        return null;
    }

    private static String getStack(Exception e) {
        StringWriter sw = new StringWriter();
        e.printStackTrace(new PrintWriter(sw));
        String s = sw.toString();
        // A 5000-character trace keeps only its first 2048 characters, which bounds each section
        // of getSetStack.
        if (s.length() > 2048) {
            // 截断成2K。
            s = s.substring(0, 2048);
        }
        return s;
    }

    private RequestContext() {
        // The check runs only when security is enabled. It asks KDReflection for the calling
        // class, passing this class and RequestContextCreator, and throws the security exception
        // when that class is a customer class. create, getOrCreate and copy can therefore all
        // throw here.
        if (KDReflection.isEnableSecurity()) {
            KDCallerInfo caller =
                KDReflection.getCallerClassUntilNot(RequestContext.class, RequestContextCreator.class);

            Class<?> klass = caller.getCallerClass();
            if (KDReflection.isCustomerClass(klass)) {
                String msg = Resources.getString("禁止创建RequestContext: ", "RequestContext_0", "bos-framework")
                    + klass.getName() + "#" + KDReflection.getCallerMethodName(caller.getCallStackDepth());
                throw KDReflection.securityException(msg);
            }
        }
    }

    @SdkInternal
    public int getXidStep() {
        return xidStep;
    }

    @SdkInternal
    public void setXidStep(int xidStep) {
        this.xidStep = xidStep;
    }

    @SdkInternal
    public String getXid() {
        return xid;
    }

    @SdkInternal
    public void setXid(String xid) {
        this.xid = xid;
    }

    public String getTraceId() {
        return traceId;
    }

    /**
     * Once a trace id is set, a thread whose name contains RpcRequest refuses a different id: it
     * logs a warning and keeps the old one. Example: with traceId "a" on an RpcRequest thread,
     * setTraceId("b") keeps "a", and setTraceId(null) also keeps "a" because "a".equals(null) is
     * false. On other threads, or when the id is still null, the value is simply replaced.
     */
    public void setTraceId(String traceId) {
        String currentThreadName = Thread.currentThread().getName();
        if (this.traceId != null) {
            if (currentThreadName.contains("RpcRequest")&&!this.traceId.equals(traceId)) {
                log.warn("当前SetTraceId方法TraceId为 {},当前Rpc请求上下文已存在TraceId,调用setTraceId方法无效,调用堆栈为：", this.traceId, new Exception());
                return;
            }else{
                this.traceId = traceId;
            }
        }else{
            this.traceId = traceId;
        }
    }

    public String getUserOpenId() {
        return userOpenId;
    }

    public void setUserOpenId(String userOpenId) {
        this.userOpenId = userOpenId;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    /**
     * 可以改用getAccountId方法。
     *
     * @return
     */
    @SdkInternal
    public boolean isSandbox() {
        // Always false, whatever accountId holds.
        return false;
    }

    /**
     * 已改名为accountId，请改用getAccountId方法。
     *
     * @return
     */
    @Deprecated
    @SdkInternal
    public String getSandboxId() {
        return getAccountId();
    }

    @Deprecated
    @SdkInternal
    public void setSandboxId(String sandboxId) {

    }

    public String getClient() {
        return client;
    }

    public void setClient(String client) {
        this.client = client;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public String getGlobalSessionId() {
        return globalSessionId;
    }

    public void setGlobalSessionId(String globalSessionId) {
        this.globalSessionId = globalSessionId;
    }

    @SdkInternal
    public String getLocalSessionId() {
        return localSessionId;
    }

    @SdkInternal
    public void setLocalSessionId(String localSessionId) {
        this.localSessionId = localSessionId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        // Write-once: a non-null tenantId cannot be replaced, though setting null leaves it open.
        // With logSetStack on, this writes slot 1 of the array made by this thread's last set(),
        // if this thread has one.
        if (this.tenantId != null) {
            throw new RuntimeException("Can't reset the tenantId.");
        }
        this.tenantId = tenantId;
        // if enable set stack.
        if (logSetStack && currentSetStack.get() != null) {
            currentSetStack.get()[1] = new Exception("setTenantId=" + tenantId);
        }
    }

    /**
     * 当前登录用户ID.
     * @return 当前登录用户的ID.
     */
    @Deprecated
    @SdkInternal
    public String getUserId() {
        return userId;
    }

    @SdkInternal
    public void setUserId(String userId) {
        // Throws once userId is non-null, but null may be written any number of times, and copy()
        // fills the field without this check.
        if (this.userId != null) {
            throw new RuntimeException("Can't reset the userId.");
        }
        this.userId = userId;
    }

    /**
     * 当前登录用户ID.
     * @return 当前登录用户的ID.
     */
    public long getCurrUserId() {
        // Returns -101101 when unset. Otherwise the id is parsed, so "42" gives 42 and a
        // non-numeric id such as "abc" throws NumberFormatException.
        if (this.userId == null)
            return -101101L;
        return Long.parseLong(this.userId);
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getClientUrl() {
        return clientUrl;
    }

    public void setClientUrl(String clientUrl) {
        this.clientUrl = clientUrl;
    }

    public String getQueryString() {
        return queryString;
    }

    public void setQueryString(String queryString) {
        this.queryString = queryString;
    }

    public String getClientFullContextPath() {
        return this.clientFullContextPath;
    }

    public void setClientFullContextPath(String fullCtx) {
        this.clientFullContextPath = fullCtx;
    }

    /**
     * Internal Only. Call getClientFullContextPath instead.
     *
     * @return contextPath
     */
    @SdkInternal
    @Deprecated
    public String getClientContextPath() {
        return clientContextPath;
    }

    /**
     * Internal Only. Call setClientFullContextPath instead.
     *
     * @param ctx
     */
    @SdkInternal
    @Deprecated
    public void setClientContextPath(String ctx) {
        clientContextPath = ctx;
    }

    public String getAccCompanyId() {
        return accCompanyId;
    }

    public void setAccCompanyId(String accCompanyId) {
        this.accCompanyId = accCompanyId;
    }

    /** Internal Only. */
    @SdkInternal
    @Deprecated
    public String getId() {
        // Reads the field directly rather than through getTenantInfo(), so tenantInfo must already
        // exist from setTenantInfo, copy or an earlier getTenantInfo call.
        return tenantInfo.getId();
    }

    /** Internal Only. */
    @SdkInternal
    @Deprecated
    public void setId(String id) {
        tenantInfo.setId(id);
    }

    /** Internal Only. */
    @SdkInternal
    @Deprecated
    public String getName() {
        return tenantInfo.getName();
    }

    /** Internal Only. */
    @SdkInternal
    @Deprecated
    public void setName(String name) {
        tenantInfo.setName(name);
    }

    /**
     * Not recommend to use.
     *
     * @return
     */
    @Deprecated
    @SdkInternal
    public String getTenantOrgid() {
        // Requires tenantInfo to exist, as getId does, and passes accountId together with the
        // tenant info's id to pick the account.
        Account account = AccountUtils.getCorrectAccount(accountId, tenantInfo.getId());

        return account.getYzjOrgNo();
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgid) {
        this.orgId = orgid;
    }

    @Override
    @SdkInternal
    public int hashCode() {
        // Hashes on tenantInfo, as equals compares it; an unset tenantInfo hashes to 0. toString
        // instead goes through getTenantInfo(), which creates it.
        return Objects.hashCode(tenantInfo);
    }

    public Lang getLang() {
        // The first call on a context without a language stores the default, and later calls
        // return that stored object.
        if (this.lang == null) {
            this.lang = Lang.defaultLang();
        }
        return this.lang;
    }

    public void setLang(Lang lang) {
        this.lang = lang;
    }

    public TenantInfo getTenantInfo() {
        // Creates the object on first use with tenantId as both values, even when tenantId is
        // null. Once it exists, setTenantInfo throws, so a call to this method or to toString()
        // before setTenantInfo locks the tenant info.
        if (tenantInfo == null) {
            tenantInfo = new TenantInfo(tenantId, tenantId); // 先用tenantId。
        }
        return tenantInfo;
    }

    public void setTenantInfo(TenantInfo tenantInfo) {
        // Write-once like tenantId: any non-null tenantInfo, including one created lazily by
        // getTenantInfo, makes this throw.
        if (this.tenantInfo != null) {
            throw new RuntimeException("Can't reset the tenantInfo.");
        }
        this.tenantInfo = tenantInfo;
    }

    public String getLoginIP() {
        return loginIP;
    }

    public void setLoginIP(String loginIP) {
        this.loginIP = loginIP;
    }

    public String getLoginTime() {
        return loginTime;
    }

    public void setLoginTime(String loginTime) {
        this.loginTime = loginTime;
    }

    @Override
    @SdkInternal
    public boolean equals(Object obj) {
        // Compares only tenantInfo, so two contexts that differ in every other field are equal
        // when their tenant infos are equal. Two contexts whose tenantInfo is still unset are also
        // equal.
        return obj instanceof RequestContext && Objects.equals(tenantInfo, ((RequestContext) obj).tenantInfo);
    }

    @Override
    public String toString() {
        // Has a side effect: it creates tenantInfo when it is missing, which then makes
        // setTenantInfo throw.
        return getTenantInfo().toString();
    }

    @SdkInternal
    public DebugInfo getDebugInfo() {
        return debugInfo;
    }

    @SdkInternal
    public void setDebugInfo(DebugInfo debugInfo) {
        this.debugInfo = debugInfo;
    }

    @SdkInternal
    public Audit getAudit() {
        // Built on first use from the trace id at that moment, so a later setTraceId does not
        // change it. Copies start with no audit and create their own on demand.
        if (audit == null) {
            audit = new Audit(traceId);
        }
        return audit;
    }

    public String getUserType() {
        return userType;
    }

    public void setUserType(String userType) {
        this.userType = userType;
    }

    /**
     * yzj appId
     * 
     * @return
     */
    public String getYzjAppId() {
        return yzjAppId;
    }

    /**
     * yzj appId
     * 
     * @param yzjAppId
     */
    public void setYzjAppId(String yzjAppId) {
        this.yzjAppId = yzjAppId;
    }

    /**
     * yzj singleTicket
     * 
     * @return
     */
    public String getYzjAppTicket() {
        return yzjAppTicket;
    }

    /**
     * yzj singleTicket
     * 
     * @param singleTicket
     */
    public void setYzjAppTicket(String singleTicket) {
        this.yzjAppTicket = singleTicket;
    }

    /** 租户编码。 */
    public String getTenantCode() {
        return tenantCode;
    }

    public void setTenantCode(String tenantCode) {
        this.tenantCode = tenantCode;
    }

    /**
     * 将URL中的{tenantCode}替换为租户编码。
     */
    public String convertTenantURL(String url) {
        // Replaces every occurrence of the placeholder. For example, "/{tenantCode}/home" with
        // tenantCode "t1" becomes "/t1/home". When tenantCode is null, the url is returned as
        // given, even if it is null.
        if (tenantCode != null && url.contains(keyword_tenantCode)) {
            return url.replace(keyword_tenantCode, tenantCode);
        }
        return url;
    }

    /**
     * 公有云Account编码。
     * @return 公有云Account编码。
     */
    public String getAccountId() {
        return accountId;
    }

    /**
     * 公有云Account编码。
     * @param accountId 公有云Account编码。
     */
    public void setAccountId(String accountId) {
        // Write-once like tenantId. With logSetStack on, this writes slot 2 of the array from this
        // thread's last set(), if this thread has one.
        if (this.accountId != null) {
            throw new RuntimeException("Can't reset the accountId.");
        }
        this.accountId = accountId;
        // if enable set stack.
        if (logSetStack && currentSetStack.get() != null) {
            currentSetStack.get()[2] = new Exception("setAccountId=" + accountId);
        }

    }

    /** 公有云userId。 接入不用，不必开放。 */
    @SdkInternal
    public String getUid() {
        return uid;
    }

    @SdkInternal
    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getLoginOrg() {
        return loginOrg;
    }

    public void setLoginOrg(String loginOrg) {
        // Write-once like userId. copy() does not carry loginOrg over, so copies start without it.
        if (this.loginOrg != null) {
            throw new RuntimeException("Can't reset the loginOrg.");
        }
        this.loginOrg = loginOrg;
    }

    /** TCC调用分支id。 */
    @SdkInternal
    public String getTccBranchId() {
        return tccBranchId;
    }

    @SdkInternal
    public void setTccBranchId(String tccBranchId) {
        this.tccBranchId = tccBranchId;
    }

    /**
     * 三方应用id
     * @return 三方应用ID 
     */
    public String getApi3rdAppId() {
        return api3rdAppId;
    }

    /**
     * 三方应用id
     * @param api3rdAppId 三方应用ID 
     */
    public void setApi3rdAppId(String api3rdAppId) {
        this.api3rdAppId = api3rdAppId;
    }

    public Long getBizPartnerId() {
        return bizPartnerId;
    }

    public void setBizPartnerId(Long bizPartnerId) {
        this.bizPartnerId = bizPartnerId;
    }

    @SdkInternal
    public String getClientImageServer() {
        return clientImageServer;
    }

    @SdkInternal
    public void setClientImageServer(String clientImageServer) {
        // Not carried over by copy(), so a context from copyAndSet starts with this unset.
        this.clientImageServer = clientImageServer;
    }

    @SdkInternal
    public String getTccTransactionId() {
        return tccTransactionId;
    }

    @SdkInternal
    public void setTccTransactionId(String tccTransactionId) {
        this.tccTransactionId = tccTransactionId;
    }

    public String getOperationType() {
        return operationType;
    }

    public void setOperationType(String operationType) {
        // Also not carried over by copy(), unlike authType below, which copy() does carry.
        this.operationType = operationType;
    }

    /**
     * Auth type.
     * 
     * @return
     */
    @SdkInternal
    public String getAuthType() {
        return this.authType;
    }
    
    /**
     * Auth type.
     * @param authType
     */
    @SdkInternal
    public void setAuthType(String authType) {
        this.authType = authType;
    }

}
