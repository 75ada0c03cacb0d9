package kd.bos.dc.utils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.dc.api.model.Account;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.tenant.TenantInfo;

/**
 * 替身：管理中心的账套与租户查询。数据取自配置 mc.datafile（默认 mc-data.json）指定的
 * classpath 资源或文件，其中 accounts、tenants 两个数组；未知ID返回 null。
 */
public class AccountUtils {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private static volatile JsonNode data;

    /** tenantId 为空时只按账套ID匹配 */
    public static Account getCorrectAccount(String accountId, String tenantId) {
        for (JsonNode a : data().path("accounts")) {
            if (a.path("accountId").asText().equals(accountId)
                    && (tenantId == null || tenantId.isEmpty() || a.path("tenantId").asText().equals(tenantId))) {
                return new Account(accountId, a.path("tenantId").asText(null), a.path("yzjOrgNo").asText(null));
            }
        }
        return null;
    }

    public static Account getAccountById(String accountId) {
        return getCorrectAccount(accountId, null);
    }

    @SuppressWarnings("unchecked")
    public static TenantInfo getTenantByid(String tenantId) {
        for (JsonNode t : data().path("tenants")) {
            if (t.path("id").asText().equals(tenantId)) {
                TenantInfo info = new TenantInfo(tenantId, t.path("name").asText(null));
                JsonNode time = t.get("createTime");
                info.setCreateTime(time == null || time.isNull() ? null : time.asLong());
                JsonNode version = t.get("createVersion");
                if (version != null && version.isObject()) {
                    info.setCreateVersion(MAPPER.convertValue(version, Map.class));
                }
                return info;
            }
        }
        return null;
    }

    /** 数据文件的内容，MCApiUtil 也从这里取 */
    static JsonNode data() {
        JsonNode d = data;
        if (d == null) {
            synchronized (AccountUtils.class) {
                d = data;
                if (d == null) {
                    d = load(System.getProperty("mc.datafile", "mc-data.json"));
                    data = d;
                }
            }
        }
        return d;
    }

    /** 先按 classpath 资源找，找不到再按文件路径读 */
    private static JsonNode load(String name) {
        try {
            InputStream in = AccountUtils.class.getClassLoader().getResourceAsStream(name);
            if (in == null) {
                in = Files.newInputStream(Paths.get(name));
            }
            try (InputStream is = in) {
                return MAPPER.readTree(is);
            }
        } catch (IOException e) {
            throw new KDException(e, BosErrorCode.configParseException, "mc.datafile " + name);
        }
    }
}
