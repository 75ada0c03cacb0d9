/*
 * Immutable value holding an account id, its tenant id and the yzjOrgNo, all stored as given,
 * without checks.
 */
package kd.bos.dc.api.model;

/** 账套（数据中心）信息 */
public class Account {

    private final String accountId;
    private final String tenantId;
    private final String yzjOrgNo;

    public Account(String accountId, String tenantId, String yzjOrgNo) {
        this.accountId = accountId;
        this.tenantId = tenantId;
        this.yzjOrgNo = yzjOrgNo;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getTenantId() {
        return tenantId;
    }

    /** 云之家组织编号 */
    public String getYzjOrgNo() {
        return yzjOrgNo;
    }
}
