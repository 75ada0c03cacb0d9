/*
 * Holds one login session's state in mutable String and java.sql.Date fields. Every setter calls
 * PermissionManager.check() before writing. The constructor rejects creation from customer
 * classes, but only when KDReflection reports that security is enabled. Four identity fields
 * (tenantId, userId, accountId and loginOrg) accept only one non-null assignment. toMap copies a
 * subset of the non-null fields into a new string map.
 */
package kd.bos.session;

import java.io.Serializable;
import java.sql.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.security.KDCallerInfo;
import kd.bos.security.KDReflection;
import kd.bos.security.PermissionManager;
import kd.bos.util.resource.Resources;

/**
 * 当前会话信息
 */
public final class SessionInfo implements Serializable {

    /**
     * Set-once: after this holds a non-null value, setTenantId throws on any further call. toMap
     * exports it under "tenantId".
     */
    private String tenantId;
    private String userId;// 用户ID
    private String userName;// 用户姓名
    private String userOpenId;// 用户openid
    private String userType;// 用户类型
    private String orgId;// 组织ID
    private String loginTime;// 登录时间
    private String loginIP;// 登录IP地
    private String sandboxId;// 沙圈ID
    private String yzjAppId;// 应用ID
    private String yzjAppTicket;// 应用ticket
    private String language;// 用户选择的多语言
    /**
     * Read and written only through getDefault and setDefault, and toMap never exports it.
     */
    private String Default;// 默认返回提示的多语言
    private String uid;
    private String loginOrg;
    private String client;// 登录的客户端
    private String accountId;
    /**
     * toMap exports this under the key "accCompanyId", not "accCompany", so map readers must use
     * that key.
     */
    private String accCompany;
    private String gloableSessionId;
    private String api3rdAppId;
    private String api3rdAppNum;
    private String bizPartnerId;
    /**
     * creatTime and modifyTime are java.sql.Date. toMap exports neither of them, nor modifyUser,
     * expiredTime, operationType or gloableSessionId.
     */
    private Date creatTime;
    private String kdCsrfToken;
    private Date modifyTime;
    private String modifyUser;
    private String expiredTime;
    private String operationType;
    private String authType;
    private String sessionType;
    /**
     * toMap exports this under "ssoParmas", which is spelled differently from both the field and
     * its accessors.
     */
    private String ssoPramas;
    private String lightAppId;

    private String thirdAppTypeID; // 当前登录第三方应用类型

    public String getThirdAppTypeID() {
        return thirdAppTypeID;
    }

    public SessionInfo() {
        // 安全模式下禁止客户代码直接创建SessionInfo
        if (KDReflection.isEnableSecurity()) {
            // The two login class names are passed to getCallerClassUntilNot. The returned
            // KDCallerInfo supplies both the class tested below and the stack depth used to name
            // the calling method in the error.
            KDCallerInfo caller = KDReflection.getCallerClassUntilNot(new String[]{"kd.bos.login.utils.SessionUtils",
                    "kd.bos.login.filter.LoginFilter"});
            if (KDReflection.isCustomerClass(caller.getCallerClass())) {
                String msg = Resources.getString("禁止创建SessionInfo: ", "SessionInfo_0", "bos-framework", new Object[0]);
                // The message is the localized prefix followed by class#method. For example, a
                // call from method init of class demo.Foo, with the default prefix text, gives
                // "禁止创建SessionInfo: demo.Foo#init".
                msg = msg + caller.getCallerClass().getName() + "#" + KDReflection.getCallerMethodName(caller.getCallStackDepth());
                // The exception is built by KDReflection.securityException and thrown here, so the
                // customer code never receives an instance.
                throw KDReflection.securityException(msg);
            }
        }

    }

    /**
     * Builds a new HashMap on each call and adds a key only for a non-null field, so an unset
     * field appears as a missing key, not as a null value. For example, a session with only
     * tenantId and userId set yields a two-entry map. Later setter calls do not change a map
     * already returned, and edits to that map do not affect this object.
     */
    public Map<String, String> toMap() {
        Map<String, String> sessionInfoMap = new HashMap<String, String>();
        if (tenantId != null) {
            sessionInfoMap.put("tenantId", tenantId);
        }
        if (language != null) {
            sessionInfoMap.put("language", language);
        }
        if (userId != null) {
            sessionInfoMap.put("userId", userId);
        }
        if (userName != null) {
            sessionInfoMap.put("userName", userName);
        }
        if (userOpenId != null) {
            sessionInfoMap.put("userOpenId", userOpenId);
        }
        if (userType != null) {
            sessionInfoMap.put("userType", userType);
        }
        if (orgId != null) {
            sessionInfoMap.put("orgId", orgId);
        }
        if (loginTime != null) {
            sessionInfoMap.put("loginTime", loginTime);
        }
        if (loginIP != null) {
            sessionInfoMap.put("loginIP", loginIP);
        }
        if (sandboxId != null) {
            sessionInfoMap.put("sandboxId", sandboxId);
        }
        if (yzjAppId != null) {
            sessionInfoMap.put("yzjAppId", yzjAppId);
        }
        if (yzjAppTicket != null) {
            sessionInfoMap.put("yzjAppTicket", yzjAppTicket);
        }
        if (accountId != null) {
            sessionInfoMap.put("accountId", accountId);
        }
        if (uid != null) {
            sessionInfoMap.put("uid", uid);
        }
        if (loginOrg != null) {
            sessionInfoMap.put("loginOrg", loginOrg);
        }
        if (client != null) {
            sessionInfoMap.put("client", client);
        }

        if (accCompany != null) {
            sessionInfoMap.put("accCompanyId", accCompany);
        }

        if (api3rdAppId != null) {
            sessionInfoMap.put("api3rdAppId", api3rdAppId);
        }
        if (api3rdAppNum != null) {
            sessionInfoMap.put("api3rdAppNum", api3rdAppNum);
        }
        if (bizPartnerId != null) {
            sessionInfoMap.put("bizPartnerId", bizPartnerId);
        }
        if (kdCsrfToken != null) {
            sessionInfoMap.put("kdCsrfToken", kdCsrfToken);
        }
        if (authType != null) {
            sessionInfoMap.put("authType", authType);
        }
        if (thirdAppTypeID != null) {
            sessionInfoMap.put("thirdAppTypeID", thirdAppTypeID);
        }
        if (sessionType != null) {
            sessionInfoMap.put("sessionType", sessionType);
        }
        if (ssoPramas != null) {
            sessionInfoMap.put("ssoParmas", ssoPramas);
        }
        if (lightAppId != null) {
            sessionInfoMap.put("lightAppId", lightAppId);
        }
        return sessionInfoMap;
    }

    public String getTenantId() {
        return tenantId;
    }

    /**
     * PermissionManager.check() runs before the set-once test. The guard trips only on a non-null
     * current value. setTenantId(null) followed by setTenantId("t1") succeeds. setTenantId("t1")
     * followed by setTenantId("t2") throws RuntimeException and keeps "t1".
     */
    public void setTenantId(String tenantId) {
        PermissionManager.check();
        if (this.tenantId != null) {
            throw new RuntimeException("Can't reset the tenantId.");
        }
        this.tenantId = tenantId;
    }

    public String getSsoPramas() {
        return ssoPramas;
    }

    public void setSsoPramas(String ssoPramas) {
        PermissionManager.check();
        this.ssoPramas = ssoPramas;
    }

    public String getSessionType() {
        return sessionType;
    }

    public void setSessionType(String sessionType) {
        PermissionManager.check();
        this.sessionType = sessionType;
    }

    public String getUserId() {
        return userId;
    }

    /**
     * Same set-once rule as setTenantId: once userId is non-null, any further call throws, even
     * one that passes the same value.
     */
    public void setUserId(String userId) {
        PermissionManager.check();
        if (this.userId != null) {
            throw new RuntimeException("Can't reset the userId.");
        }
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    /**
     * Unlike userId, userName can be overwritten any number of times after
     * PermissionManager.check().
     */
    public void setUserName(String userName) {
        PermissionManager.check();
        this.userName = userName;
    }

    public String getUserOpenId() {
        return userOpenId;
    }

    public void setUserOpenId(String userOpenId) {
        PermissionManager.check();
        this.userOpenId = userOpenId;
    }

    public String getUserType() {
        return userType;
    }

    public void setUserType(String userType) {
        PermissionManager.check();
        this.userType = userType;
    }

    public String getOrgId() {
        return orgId;
    }

    public void setOrgId(String orgId) {
        PermissionManager.check();
        this.orgId = orgId;
    }

    public String getLoginTime() {
        return loginTime;
    }

    public void setLoginTime(String loginTime) {
        PermissionManager.check();
        this.loginTime = loginTime;
    }

    public String getLoginIP() {
        return loginIP;
    }

    public void setLoginIP(String loginIP) {
        PermissionManager.check();
        this.loginIP = loginIP;
    }

    public String getSandboxId() {
        return sandboxId;
    }

    public void setSandboxId(String sandboxId) {
        PermissionManager.check();
        this.sandboxId = sandboxId;
    }

    public String getYzjAppId() {
        return yzjAppId;
    }

    public void setYzjAppId(String yzjAppId) {
        PermissionManager.check();
        this.yzjAppId = yzjAppId;
    }

    public String getYzjAppTicket() {
        return yzjAppTicket;
    }

    public void setYzjAppTicket(String yzjAppTicket) {
        PermissionManager.check();
        this.yzjAppTicket = yzjAppTicket;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        PermissionManager.check();
        this.language = language;
    }

    public String getDefault() {
        return Default;
    }

    public void setDefault(String Default) {
        PermissionManager.check();
        this.Default = Default;
    }

    public String getAccountId() {
        return accountId;
    }

    /**
     * Set-once like tenantId and userId. A null argument leaves the field open for a later
     * assignment.
     */
    public void setAccountId(String accountId) {
        PermissionManager.check();
        if (this.accountId != null) {
            throw new RuntimeException("Can't reset the accountId.");
        }
        this.accountId = accountId;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        PermissionManager.check();
        this.uid = uid;
    }

    public String getLoginOrg() {
        return loginOrg;
    }

    /**
     * Set-once, unlike orgId, which setOrgId overwrites freely.
     */
    public void setLoginOrg(String loginOrg) {
        PermissionManager.check();
        if (this.loginOrg != null) {
            throw new RuntimeException("Can't reset the loginOrg.");
        }
        this.loginOrg = loginOrg;
    }

    public String getClient() {
        return client;
    }

    public void setClient(String client) {
        PermissionManager.check();
        this.client = client;
    }

    public String getAccCompany() {
        return accCompany;
    }

    public void setAccCompany(String accCompany) {
        PermissionManager.check();
        this.accCompany = accCompany;
    }

    public String getGloableSessionId() {
        return gloableSessionId;
    }

    public void setGloableSessionId(String gloableSessionId) {
        PermissionManager.check();
        this.gloableSessionId = gloableSessionId;
    }

    public String getApi3rdAppId() {
        return api3rdAppId;
    }

    public void setApi3rdAppId(String api3rdAppId) {
        PermissionManager.check();
        this.api3rdAppId = api3rdAppId;
    }

    public String getApi3rdAppNum() {
        return api3rdAppNum;
    }

    public void setApi3rdAppNum(String api3rdAppNum) {
        PermissionManager.check();
        this.api3rdAppNum = api3rdAppNum;
    }

    public String getBizPartnerId() {
        return bizPartnerId;
    }

    public void setBizPartnerId(String bizPartnerId) {
        PermissionManager.check();
        this.bizPartnerId = bizPartnerId;
    }

    public Date getCreatTime() {
        return creatTime;
    }

    /**
     * Stores the caller's Date reference directly. java.sql.Date is mutable, so later changes to
     * the passed object show through getCreatTime.
     */
    public void setCreatTime(Date creatTime) {
        PermissionManager.check();
        this.creatTime = creatTime;
    }

    public String getKdCsrfToken() {
        return kdCsrfToken;
    }

    public void setKdCsrfToken(String kdCsrfToken) {
        PermissionManager.check();
        this.kdCsrfToken = kdCsrfToken;
    }

    public Date getModifyTime() {
        return modifyTime;
    }

    /**
     * Stores the reference directly, the same way setCreatTime does.
     */
    public void setModifyTime(Date modifyTime) {
        PermissionManager.check();
        this.modifyTime = modifyTime;
    }

    public String getModifyUser() {
        return modifyUser;
    }

    public void setModifyUser(String modifyUser) {
        PermissionManager.check();
        this.modifyUser = modifyUser;
    }

    public String getExpiredTime() {
        return expiredTime;
    }

    /**
     * expiredTime is kept as a String, so this setter enforces no format.
     */
    public void setExpiredTime(String expiredTime) {
        PermissionManager.check();
        this.expiredTime = expiredTime;
    }

    public String getOperationType() {
        return operationType;
    }

    public void setOperationType(String operationType) {
        PermissionManager.check();
        this.operationType = operationType;
    }

    public String getAuthType() {

        return this.authType;
    }

    public void setAuthType(String authType) {
        PermissionManager.check();
        this.authType = authType;
    }

    public String getLightAppId() {
        return lightAppId;
    }

    public void setLightAppId(String lightAppId) {
        PermissionManager.check();
        this.lightAppId = lightAppId;
    }

    /**
     * Replaceable on every call, unlike the set-once fields. toMap exports it under
     * "thirdAppTypeID".
     */
    public void setThirdAppTypeID(String thirdAppTypeID) {
        PermissionManager.check();
        this.thirdAppTypeID = thirdAppTypeID;

    }
}
