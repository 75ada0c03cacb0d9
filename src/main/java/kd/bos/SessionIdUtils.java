/*
 * Creates session ids and, given an id, finds its account, timeout and client kind. The account
 * lookup uses only the id text: everything before the last underscore is the account id. Timeout
 * and client checks go through getSessionAttribute, which gets the session's DAO from
 * SessionDAOFactory and reads one attribute. That helper yields null when there is no DAO, so an
 * unknown session gives a null tenant or client.
 */
package kd.bos;

import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.session.SessionDAO;
import kd.bos.session.SessionDAOFactory;
import kd.bos.session.SesssionAttributes;
import kd.bos.session.SystemPropertyUtils;
import kd.bos.util.StringUtils;

/** 会话ID工具：生成会话ID，并按会话ID解析账套、超时时间和 API 会话 */
public class SessionIdUtils {

    private static final String API_CLIENT = "api";
    private static final String API_TIMEOUT_KEY = "session.api.timeout.seconds";

    /** 随机的字母数字串，可直接放入 cookie；不做存储 */
    public static String newSessionId() {
        return StringUtils.randomWord(100);
    }

    /** 会话ID形如 accountId_随机串；随机串不含 "_"，没有前缀时返回 null */
    public static String getAccountIdFromKey(String sid) {
        if (sid == null) {
            return null;
        }
        // idx > 0 rejects both an id with no underscore (-1) and one that starts with "_" (0); for
        // example "acc_1_xyz" gives idx 5 and returns "acc_1".
        int idx = sid.lastIndexOf('_');
        return idx > 0 ? sid.substring(0, idx) : null;
    }

    public static Account getAccountByKey(String sid) {
        String accountId = getAccountIdFromKey(sid);
        // Null when the id has no account prefix, so AccountUtils is never asked with a null id.
        return accountId == null ? null : AccountUtils.getAccountById(accountId);
    }

    /** 会话超时（秒），按会话所属租户取配置 */
    public static int getTimeout(String sid) {
        return SessionDAO.getSessionTimeout(getSessionAttribute(sid, SesssionAttributes.key_tenantId));
    }

    /** 客户端为 api 的会话 */
    public static boolean isAPI(String sid) {
        return API_CLIENT.equalsIgnoreCase(getSessionAttribute(sid, SesssionAttributes.KEY_CLIENT));
    }

    /** API 会话超时（秒）：[租户ID_]session.api.timeout.seconds，未配置时同普通会话 */
    public static int getAPITimeout(String sid) {
        String tenantId = getSessionAttribute(sid, SesssionAttributes.key_tenantId);
        // The property is looked up under the tenant-qualified name; when it is unset, the
        // ordinary session timeout for the same tenant is the default.
        return SystemPropertyUtils.getInteger(tenantId, API_TIMEOUT_KEY, SessionDAO.getSessionTimeout(tenantId));
    }

    private static String getSessionAttribute(String sid, String key) {
        SessionDAO dao = SessionDAOFactory.getSessionDAO(sid);
        return dao == null ? null : dao.getAttribute(key);
    }
}
