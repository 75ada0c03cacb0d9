/*
 * Runs SQL statements and queries against a DBRoute for the tenant and account ids of a given
 * account. The execute, batch and query paths all follow one sequence. They build a
 * RequestContextInfo from the ids, install it as the thread's request context, open a new
 * transaction with TX.requiresNew and run the DB call. Try-with-resources then closes both
 * resources in reverse order. Any exception is logged and rethrown as KDException carrying the
 * cause's message, and two string helpers build f-prefixed column names and replace null with an
 * empty string.
 */
package kd.bos.session.service;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.RequestContextInfo;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dc.api.model.Account;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

/**
 * 数据执行工具类
 */
public class DBUtils {
    /**
     * Throws on any call, so the class only ever serves as a holder of static methods.
     */
    private DBUtils() {
        throw new IllegalStateException("DBUtils class");
    }

    /**
     * Shared error code attached to every KDException thrown by the methods below.
     */
    private static ErrorCode ERROR_CODE = new ErrorCode("", "");
    private static Log logger = LogFactory.getLog(DBUtils.class);

    /**
     * 执行sql语句
     * 
     * @param account 账套
     * @param dbRoute 配置信息
     * @param sql 待执行sql语句
     * @param params 参数
     * @return 执行结果
     */
    public static boolean execute(Account account, DBRoute dbRoute, String sql, Object[] params) {
        // Stays false when account is null, so callers get false without any database access.
        boolean isSucceed = false;
        if (account != null) {
            final RequestContextInfo rcInfo =
                new RequestContextInfo(account.getTenantId(), account.getAccountId());
            // The context resource is declared first, so it is closed last: the transaction handle
            // is closed while the account's context is still installed on the thread.
            try (AutoCloseable ac = rcInfo.setupThreadRequestContext();
                TXHandle handle = TX.requiresNew();) {
                isSucceed = DB.execute(dbRoute, sql, params);
            } catch (Exception e) {
                // Logged, then wrapped, so callers see only the message and not the original
                // exception type.
                logger.error(e);
                throw new KDException(ERROR_CODE, e.getMessage());
            }
        }
        return isSucceed;
    }

    /**
     * 批量执行sql语句
     * 
     * @param account 账套
     * @param dbRoute 配置信息
     * @param sql 待执行sql语句
     * @param params 参数
     * @return 执行结果
     */
    public static boolean executeBatch(Account account, DBRoute dbRoute, String sql,
        List<Object[]> params) {
        boolean isSucceed = false;
        if (account != null) {
            final RequestContextInfo rcInfo =
                new RequestContextInfo(account.getTenantId(), account.getAccountId());
            try (AutoCloseable ac = rcInfo.setupThreadRequestContext();
                TXHandle handle = TX.requiresNew();) {
                DB.executeBatch(dbRoute, sql, params);
                // DB.executeBatch gives no status here, so success means only that it returned
                // without throwing.
                isSucceed = true;
            } catch (Exception e) {
                logger.error(e);
                throw new KDException(ERROR_CODE, e.getMessage());
            }
        }
        return isSucceed;
    }

    /**
     * 查询sql语句
     * 
     * @param account 账套
     * @param dbRoute 配置信息
     * @param sql 待执行sql语句
     * @param params 参数
     * @return 查询结果
     */
    @SuppressWarnings("unchecked")
    public static <T> T query(Account account, DBRoute dbRoute, String sql, Object[] params,
        final ResultSetHandler<T> rsh) {
        // With a null account no query runs and null is returned, which callers must tell apart
        // from a null handler result.
        if (account != null) {
            final RequestContextInfo rcInfo =
                new RequestContextInfo(account.getTenantId(), account.getAccountId());
            try (AutoCloseable ac = rcInfo.setupThreadRequestContext();
                TXHandle handle = TX.requiresNew();) {
                return (T)DB.query(dbRoute, sql, params, rsh);
            } catch (Exception e) {
                logger.error(e);
                throw new KDException(ERROR_CODE, e.getMessage());
            }
        }

        return null;
    }

    /**
     * 查询sql语句
     * 
     * @param dbRoute 配置信息
     * @param sql 待执行sql语句
     * @param params 参数
     * @return 查询结果
     */
    @SuppressWarnings("unchecked")
    public static <T> T query(DBRoute dbRoute, String sql, Object[] params,
        final ResultSetHandler<T> rsh) {
        // Takes the tenant and account ids from the request context already on the thread and
        // reinstalls them around a new transaction.
        final RequestContextInfo rcInfo =
            new RequestContextInfo(RequestContext.get().getTenantId(), RequestContext.get().getAccountId());
        try (AutoCloseable ac = rcInfo.setupThreadRequestContext();
            TXHandle handle = TX.requiresNew();) {
            return (T)DB.query(dbRoute, sql, params, rsh);
        } catch (Exception e) {
            logger.error(e);
            throw new KDException(ERROR_CODE, e.getMessage());
        }
    }

    public static String getColumn(String column) {
        // Prefixes a field name with f, e.g. "id" becomes "fid" and "expiredtime" becomes
        // "fexpiredtime"; null or empty input is returned unchanged.
        if (StringUtils.isNotEmpty(column)) {
            return new StringBuilder("f").append(column).toString();
        }
        return column;
    }

    public static String getNonNullString(String param) {
        // Maps null to an empty string so inserted text columns receive a value rather than null.
        if (param == null) {
            return "";
        }
        return param;
    }
}
