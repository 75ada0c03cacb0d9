/*
 * Reads and writes session records through DBUtils on the basedata route. Online sessions come
 * from t_bas_session_history, keeping rows with a positive user id and no logout time, optionally
 * narrowed by an extra SQL fragment. Unexpired session ids for one user come from T_BAS_SESSIONS.
 * Sessions are inserted into, deleted from and have their expiry updated in T_BAS_SESSIONS, keyed
 * by fid holding the Encrypters-encoded session id, so each lookup encodes the id before binding
 * it. getQueryColumnString supplies the column list for both the history select and the insert,
 * and the insert's parameter array must follow its order.
 */
package kd.bos.session.service;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlParameter;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.encrypt.Encrypters;
import kd.bos.login.utils.DateUtils;
import kd.bos.session.SessionInfo;
import kd.bos.util.StringUtils;

@SuppressWarnings({"deprecation", "resource"})
public class SessionDBService {

    // Table name that getQueryColumnString also uses to choose the history variant of the column
    // list.
    public final static String T_BAS_SESSION_HISTORY = "t_bas_session_history";

    /**
     * 获取当前账套的在线Session
     */
    public static List<SessionInfo> getAllSessions() {
        // Resolves the account from the thread's request context ids before querying.
        Account currentAcount =
            AccountUtils.getCorrectAccount(RequestContext.get().getAccountId(), RequestContext.get().getTenantId());
        return getAllSessions(currentAcount);
    }

    /**
     * 获取指定账套的在线Session
     * 
     * @param account
     */
    public static List<SessionInfo> getAllSessions(Account account) {
        // An empty filter adds no condition beyond the base online test.
        String filter = "";
        return getAllSessionsByFilter(account, filter);
    }

    /**
     * 获取web端的在线Session
     * 
     * @param account
     */
    public static List<SessionInfo> getAllWEBSessions(Account account) {
        StringBuilder filter = new StringBuilder();
        // Yields " and fclient='web'", appended after the base where clause.
        filter.append(" and ").append(DBUtils.getColumn("client")).append("='web'");
        return getAllSessionsByFilter(account, filter.toString());
    }

    /**
     * 获取所有在线用户
     * 
     * @param account
     * @param filter
     */
    @SuppressWarnings("resource")
    private static List<SessionInfo> getAllSessionsByFilter(Account account, String filter) {
        String tableName = T_BAS_SESSION_HISTORY;
        List<SessionInfo> sessionList = new ArrayList<>(8);
        String columns = getQueryColumnString(tableName);
        StringBuilder sql = new StringBuilder();
        // Builds e.g. "select  fid,... from t_bas_session_history  where fuserid  > 0  and
        // flogouttime is null  and fclient='web'"; the filter is appended verbatim, so it must
        // start with a connective such as " and ".
        sql.append("select  ").append(columns).append(" from ").append(T_BAS_SESSION_HISTORY).append("  where")
            .append(" fuserid  > 0 ").append(" and flogouttime is null ");
        if (StringUtils.isNotEmpty(filter)) {
            sql.append(filter);
        }
        // The handler fills the list declared above and returns it; the session id and CSRF token
        // are stored encoded and are decoded here.
        ResultSetHandler<List<SessionInfo>> rsh = (rs) -> {
            while (rs.next()) {
                SessionInfo session = new SessionInfo();
                session.setGloableSessionId(Encrypters.decode(rs.getString(DBUtils.getColumn("sessionid"))));
                session.setAccCompany(rs.getString(DBUtils.getColumn("acccompanyid")));
                session.setApi3rdAppId(rs.getString(DBUtils.getColumn("api3rdappid")));
                session.setApi3rdAppNum(rs.getString(DBUtils.getColumn("api3rdappnum")));
                session.setBizPartnerId(rs.getString(DBUtils.getColumn("bizpartnerid")));
                session.setClient(rs.getString(DBUtils.getColumn("client")));
                session.setCreatTime(rs.getDate(DBUtils.getColumn("createtime")));
                session.setKdCsrfToken(Encrypters.decode(rs.getString(DBUtils.getColumn("kdcsrftoken"))));
                session.setLanguage(rs.getString(DBUtils.getColumn("language")));
                session.setLoginIP(rs.getString(DBUtils.getColumn("loginip")));
                session.setLoginOrg(rs.getString(DBUtils.getColumn("loginorg")));
                session.setLoginTime(rs.getString(DBUtils.getColumn("logintime")));
                session.setModifyTime(rs.getDate(DBUtils.getColumn("modifytime")));
                session.setModifyUser(rs.getString(DBUtils.getColumn("modifierid")));
                session.setOrgId(rs.getString(DBUtils.getColumn("orgid")));
                // Both uid and user id come from fuserid, since the history column list has no
                // fuid column.
                session.setUid(rs.getString(DBUtils.getColumn("userid")));
                session.setUserId(rs.getString(DBUtils.getColumn("userid")));
                session.setUserName(rs.getString(DBUtils.getColumn("username")));
                session.setUserOpenId(rs.getString(DBUtils.getColumn("useropenid")));
                session.setUserType(rs.getString(DBUtils.getColumn("usertype")));
                session.setYzjAppId(rs.getString(DBUtils.getColumn("yzjappid")));
                session.setYzjAppTicket(rs.getString(DBUtils.getColumn("yzjappticket")));
                sessionList.add(session);
            }
            return sessionList;
        };
        List<SessionInfo> list = null;
        // If the query throws, the exception is dropped and null is returned; a null account also
        // yields null from DBUtils.query.
        try {
            list = DBUtils.query(account, DBRoute.basedata, sql.toString(), null, rsh);
        } catch (Exception e) {

        }
        return list;
    }

    /**
     * 获取指定用户未过期的Session标识
     * 
     * @param account
     * @param userId
     */
    @SuppressWarnings("resource")
    public static List<String> getAllSessionsByUserId(Account account, String userId) {
        List<String> sessionList = new ArrayList<>();
        // A null account or a non-numeric user id returns the empty list without querying.
        if (account == null || !StringUtils.isNumericString(userId)) {
            return sessionList;
        }
        String tableName = "T_BAS_SESSIONS";
        String columns = getQueryColumnString(tableName);
        StringBuilder sql = new StringBuilder();
        // Selects ids of the user's sessions whose fexpiredtime lies after the current time bound
        // below.
        sql.append("select fid ").append(" from T_BAS_SESSIONS where ").append("fuserid =? and fexpiredtime>? ");
        ResultSetHandler<List<String>> rsh = (rs) -> {
            while (rs.next()) {
                // fid holds the encoded session id, so it is decoded before being returned.
                sessionList.add(Encrypters.decode(rs.getString(DBUtils.getColumn("id"))));
            }
            return sessionList;
        };
        List<String> list = null;
        try {
            Object[] params = new Object[2];
            // The user id is bound as a long; if parseLong throws, for example on a value beyond
            // the long range, the exception is swallowed and null is returned instead of a list.
            params[0] = Long.parseLong(userId);
            params[1] = new Date();
            list = DBUtils.query(account, DBRoute.basedata, sql.toString(), params, rsh);
        } catch (Exception e) {}
        return list;
    }

    /**
     * 保存Session
     * 
     * @param session
     */
    public static boolean saveSession(SessionInfo session) {
        // A null session is a no-op that reports success.
        boolean isSucceed = true;
        if (session != null) {
            // For T_BAS_SESSIONS the column list has 23 entries, matching the 9+9+5 placeholders
            // and the 23-slot array below; values must stay in the same order as the columns.
            String sql = new StringBuilder().append("insert into T_BAS_SESSIONS( ")
                .append(getQueryColumnString("T_BAS_SESSIONS")).append(" ) values (").append("?,?,?,?,?,?,?,?,?,")
                .append("?,?,?,?,?,?,?,?,?,").append("?,?,?,?,?").append(")").toString();
            Object[] params = new Object[23];
            int i = 0;
            // The session id is encoded, the form later matched by removeSession and
            // refreshSession.
            params[i++] = Encrypters.encode(session.getGloableSessionId());
            params[i++] = DBUtils.getNonNullString(session.getAccCompany());
            params[i++] = DBUtils.getNonNullString(session.getApi3rdAppId());
            params[i++] = DBUtils.getNonNullString(session.getApi3rdAppNum());
            // Numeric ids go through parseLongValue, so missing or non-numeric values are stored
            // as 0.
            params[i++] = parseLongValue(session.getBizPartnerId());
            params[i++] = DBUtils.getNonNullString(session.getClient());
            // Creation time is the moment of insert, not a value taken from the session.
            params[i++] = new Date();
            // A null expiry or login time string falls back to the current time via getDateObj.
            params[i++] = getDateObj(session.getExpiredTime());
            params[i++] = Encrypters.encode(DBUtils.getNonNullString(session.getKdCsrfToken()));
            params[i++] = DBUtils.getNonNullString(session.getLanguage());
            params[i++] = DBUtils.getNonNullString(session.getLoginIP());
            params[i++] = parseLongValue(session.getLoginOrg());
            params[i++] = getDateObj(session.getLoginTime());

            // Modification time is also set to the moment of insert.
            params[i++] = new Date();
            params[i++] = parseLongValue(session.getModifyUser());
            params[i++] = parseLongValue(session.getOrgId());
            params[i++] = parseLongValue(session.getUid());
            params[i++] = parseLongValue(session.getUserId());
            params[i++] = DBUtils.getNonNullString(session.getUserName());
            params[i++] = DBUtils.getNonNullString(session.getUserOpenId());
            params[i++] = DBUtils.getNonNullString(session.getUserType());
            params[i++] = DBUtils.getNonNullString(session.getYzjAppId());
            params[i++] = DBUtils.getNonNullString(session.getYzjAppTicket());
            // The target account is resolved from the session's own account and tenant ids, not
            // from the thread's context.
            Account account = AccountUtils.getCorrectAccount(session.getAccountId(), session.getTenantId());
            isSucceed = DBUtils.execute(account, DBRoute.basedata, sql, params);
        }
        return isSucceed;
    }

    /**
     * 解析时间字符串，为空时取当前时间
     */
    private static Object getDateObj(String loginTime) {
        return loginTime != null ? DateUtils.parseDate(loginTime) : new Date();
    }

    /**
     * 移除Session
     * 
     * @param account
     * @param sessionId
     */
    public static boolean removeSession(Account account, String sessionId) {
        // An empty id skips the delete and reports true; a null account makes DBUtils.execute
        // return false.
        boolean isSucceed = true;
        if (StringUtils.isNotEmpty(sessionId)) {
            String sql = new StringBuilder().append("delete from T_BAS_SESSIONS where ")
                .append(DBUtils.getColumn("id")).append(" = ?").toString();
            Object[] params = new Object[1];
            // Encoded to match how saveSession stored fid.
            params[0] = Encrypters.encode(sessionId);
            isSucceed = DBUtils.execute(account, DBRoute.basedata, sql, params);
        }
        return isSucceed;
    }

    /**
     * 刷新Session时间戳
     * 
     * @param account
     * @param sessionId
     * @param refreshDate
     */
    public static boolean refreshSession(Account account, String sessionId, Date refreshDate) {
        boolean isSucceed = true;
        if (StringUtils.isNotEmpty(sessionId)) {
            // Produces "update  T_BAS_SESSIONS set  fexpiredtime=?  where fid = ?", bound as the
            // expiry date first and the encoded id second.
            String sql = new StringBuilder().append("update  T_BAS_SESSIONS set ").append(" ")
                .append(DBUtils.getColumn("expiredtime")).append("=?  where ").append(DBUtils.getColumn("id"))
                .append(" = ?").toString();
            Object[] params = new Object[2];
            params[0] = refreshDate;
            params[1] = Encrypters.encode(sessionId);
            isSucceed = DBUtils.execute(account, DBRoute.basedata, sql, params);
        }
        return isSucceed;
    }

    /**
     * 构造刷新Session的sql参数
     * 
     * @param sessionId
     * @param refreshDate
     */
    public static SqlParameter[] getSqlParameter(String sessionId, Date refreshDate) {
        // Named-parameter form of the same expiry update: :fexpiredtime as DATE and :FID as the
        // encoded id in VARCHAR.
        SqlParameter[] params = new SqlParameter[2];
        params[0] = new SqlParameter(":fexpiredtime", java.sql.Types.DATE, refreshDate);
        params[1] = new SqlParameter(":FID", java.sql.Types.VARCHAR, Encrypters.encode(sessionId));
        return params;
    }

    /**
     * 批量刷新时间
     * 
     * @param account
     * @param insertData
     */
    public static boolean refreshBatchSession(Account account, List<Object[]> insertData) {
        boolean isSucceed = true;
        // Null or empty input skips the call and returns true.
        if (insertData != null && insertData.size() > 0) {
            // Same statement as refreshSession; each Object[] in insertData must hold the expiry
            // date first and the encoded session id second, since no encoding happens here.
            String sql = new StringBuilder().append("update  T_BAS_SESSIONS set ").append(" ")
                .append(DBUtils.getColumn("expiredtime")).append("=?  where ").append(DBUtils.getColumn("id"))
                .append(" = ?").toString();
            isSucceed = DBUtils.executeBatch(account, DBRoute.basedata, sql, insertData);
        }
        return isSucceed;
    }

    /**
     * @param numString
     * @return 解析出的数值，无法解析时为0
     */
    private static Long parseLongValue(String numString) {
        // Null, empty or non-numeric strings give 0; if Long.parseLong still throws, for example
        // on "99999999999999999999", which exceeds the long range, the 0 is kept and returned
        // boxed.
        long returnValue = 0;
        if (StringUtils.isNotEmpty(numString) && StringUtils.isNumeric(numString)) {
            try {
                returnValue = Long.parseLong(numString);
            } catch (Exception e) {}
        }
        return returnValue;
    }

    /**
     * 拼接查询列，历史表不含uid列而含sessionid列
     * 
     * @param tableName
     */
    private static String getQueryColumnString(String tableName) {
        // Emits comma-separated f-prefixed names, e.g. "fid,facccompanyid,..."; for T_BAS_SESSIONS
        // this is 23 columns ending in fyzjappticket.
        StringBuilder colums = new StringBuilder();
        colums.append(DBUtils.getColumn("id"));
        colums.append(",").append(DBUtils.getColumn("acccompanyid"));
        colums.append(",").append(DBUtils.getColumn("api3rdappid"));
        colums.append(",").append(DBUtils.getColumn("api3rdappnum"));
        colums.append(",").append(DBUtils.getColumn("bizpartnerid"));
        colums.append(",").append(DBUtils.getColumn("client"));
        colums.append(",").append(DBUtils.getColumn("createtime"));
        colums.append(",").append(DBUtils.getColumn("expiredtime"));
        colums.append(",").append(DBUtils.getColumn("kdcsrftoken"));
        colums.append(",").append(DBUtils.getColumn("language"));
        colums.append(",").append(DBUtils.getColumn("loginip"));
        colums.append(",").append(DBUtils.getColumn("loginorg"));
        colums.append(",").append(DBUtils.getColumn("logintime"));
        colums.append(",").append(DBUtils.getColumn("modifytime"));
        colums.append(",").append(DBUtils.getColumn("modifierid"));
        colums.append(",").append(DBUtils.getColumn("orgid"));
        // History rows have no fuid column, so it is left out for that table.
        if (!T_BAS_SESSION_HISTORY.equals(tableName)) {
            colums.append(",").append(DBUtils.getColumn("uid"));
        }
        colums.append(",").append(DBUtils.getColumn("userid"));
        colums.append(",").append(DBUtils.getColumn("username"));
        colums.append(",").append(DBUtils.getColumn("useropenid"));
        colums.append(",").append(DBUtils.getColumn("usertype"));
        colums.append(",").append(DBUtils.getColumn("yzjappid"));
        colums.append(",").append(DBUtils.getColumn("yzjappticket"));
        // Only the history table gets fsessionid, which the online-session handler reads as the
        // session id; this literal equals T_BAS_SESSION_HISTORY.
        if ("t_bas_session_history".equals(tableName)) {
            colums.append(",").append(DBUtils.getColumn("sessionid"));
        }
        return colums.toString();
    }
}
