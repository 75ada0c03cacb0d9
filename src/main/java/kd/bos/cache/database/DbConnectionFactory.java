/*
 * Builds and caches a pooled JDBC data source for the session cache and hands out connections from
 * it. getConnection chooses one of two sources by a system flag. The standalone source is parsed
 * from a properties-format setting. The monitor source reads its settings as JSON from an MC API
 * call keyed by cluster name. Both paths end in createDatasource, which maps the type name to
 * driver enums, builds the URL, decodes the password and configures HikariCP, and which also
 * stores the dialect's parameter filler in a static field.
 */
package kd.bos.cache.database;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.io.StringReader;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javax.sql.DataSource;

import kd.bos.db.DBType;
import kd.bos.db.datasource.DataSourceURLs;
import kd.bos.dc.utils.MCApiUtil;
import kd.bos.encrypt.Encrypters;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.instance.Instance;
import kd.bos.ksql.DbType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.JSONUtils;
import kd.bos.util.SystemProperties;
import kd.bos.xdb.parameter.AbstractParameterFiller;
import kd.bos.xdb.parameter.ParameterFillerFactory;

class DbConnectionFactory {
    private static final Log log = LogFactory.getLog(DbConnectionFactory.class);
    /**
     * Read once at class load. The text is in java.util.Properties format with the keys dbType,
     * ip, port, schema, userName and password, as initAloneDatasource reads them.
     */
    private static final String databaseConfig = SystemProperties.getWithEnv("db.serversForSession");
    /**
     * Boolean.getBoolean is true only when the system property is the string "true", ignoring
     * case; any other value, or no property, selects the monitor source.
     */
    protected final static boolean aloneDatasource = Boolean.getBoolean("ha.component.db.alone.enable");
    /**
     * Keyed by the two fixed names in getConnection, so it holds at most two sources for the life
     * of the JVM.
     */
    private final static Map<String, DataSource> DATASOURCE_MAP = new ConcurrentHashMap<>(8);

    /**
     * Overwritten by every createDatasource call, so it reflects the database type of the most
     * recently built source.
     */
    protected static AbstractParameterFiller parameter;

    private DbConnectionFactory() {
    }

    /**
     * The holder class is loaded on the first call, so the single instance is created lazily under
     * the JVM's class-initialization locking.
     */
    static DbConnectionFactory getInstance() {
        return Hold.dbConnectionFactory;
    }

    private static class Hold {
        private static final DbConnectionFactory dbConnectionFactory = new DbConnectionFactory();
    }


    /**
     * Every failure inside the try, including a missing key or a bad port, becomes a KDException
     * with a generic system error code.
     */
    private static DataSource initAloneDatasource() {
        Properties prop = new Properties();
        StringReader reader = new StringReader(databaseConfig);
        try {
            prop.load(reader);
            String dbTypeStr = prop.getProperty("dbType");
            String ip = prop.getProperty("ip");
            String schema = prop.getProperty("schema");
            String userName = prop.getProperty("userName");
            String passwd = prop.getProperty("password");
            return createDatasource(dbTypeStr, ip, prop.getProperty("port"), schema, userName, passwd);
        } catch (Exception e) {
            throw new KDException(BosErrorCode.systemError, "datasouce init error");
        }
    }

    /**
     * Returns null instead of throwing when the MC API has no config or any step fails, so
     * getConnection can report the problem as a SQLException.
     */
    private static DataSource initMonitorDatasource() {
        try {
            Map<String, Object> map = new HashMap<>(3);
            map.put("DCID", Instance.getClusterName());
            map.put("key", MONITOR_DB_CONFIG_ZK_PATH);
            String dbConfig = (String) MCApiUtil.getMCAPIInfo(MC_API_GET_MC_DATA, true, null, map);
            if (dbConfig == null) {
                return null;
            }
            Map<String, Object> config = (Map<String, Object>) JSONUtils.cast(dbConfig, Map.class, true);
            // The JSON carries the type as a number; getName turns it into the name that
            // createDatasource turns back into the switch value.
            int dbType = (int) config.get("dbType");
            String dbTypeStr = DbType.getName(dbType);
            // The port is appended to an empty string, so a numeric value such as 5432 becomes
            // "5432". An absent port becomes "null", which fails parseInt and lands in the catch
            // below.
            return createDatasource(dbTypeStr, config.get("ip").toString(), config.get("port") + "", config.get("dbName").toString(), config.get("userName").toString(), config.get("password").toString());
        } catch (Exception e) {
            // A KDException whose error code is "626" is dropped without logging; other
            // KDExceptions and all other exceptions are logged. Every case returns null.
            if (e instanceof KDException) {
                if (!"626".equals(((KDException) e).getErrorCode().getCode())) {

                    log.error("The MonitorDbManager.getDbConfig query db error,errorMessage:" + ((KDException) e).getArgs(), e);

                }
                return null;
            }
            log.error("The MCReporter.saveMonitorDbConfig query db error,errorMessage:" + e.getMessage(), e);
            return null;
        }
    }

    /**
     * Checks each argument with Asserts, builds a vendor URL from type, host, port and schema, and
     * returns a new HikariDataSource. Every call creates a new pool, so getConnection caches the
     * result.
     */
    private static DataSource createDatasource(String dbTypeStr, String ip, String portStr, String schema, String userName, String password) {
        HikariConfig hikariConfig = new HikariConfig();
        final int dbType = DbType.getValue(dbTypeStr);
        Asserts.notEmpty(dbTypeStr, "database dbType is null");

        DBType type;
        kd.bos.xdb.datasource.DBType xdbDbType;
        // Each supported type number selects a matching pair: the DBType used to build the URL and
        // the xdb DBType used to pick the parameter filler. For example, a name that getValue maps
        // to 6 yields MySQL for both. Any unlisted number throws IllegalArgumentException.
        switch (dbType) {
            case 5:
                type = DBType.PostgreSQL;
                xdbDbType = kd.bos.xdb.datasource.DBType.postgresql;
                break;
            case 6:
                type = DBType.MySQL;
                xdbDbType = kd.bos.xdb.datasource.DBType.mysql;
                break;
            case 2:
                type = DBType.Oracle;
                xdbDbType = kd.bos.xdb.datasource.DBType.oracle;
                break;
            case 11:
                type = DBType.DM;
                xdbDbType = kd.bos.xdb.datasource.DBType.dm;
                break;
            case 14:
                type = DBType.GaussDB;
                xdbDbType = kd.bos.xdb.datasource.DBType.gaussdb;
                break;
            case 12:
                type = DBType.GS;
                xdbDbType = kd.bos.xdb.datasource.DBType.gs;
                break;
            case 15:
                type = DBType.KingBase;
                xdbDbType = kd.bos.xdb.datasource.DBType.kingbase;
                break;
            case 19:
                type = DBType.TiDB;
                xdbDbType = kd.bos.xdb.datasource.DBType.tidb;
                break;
            case 16:
                type = DBType.Vastbase;
                xdbDbType = kd.bos.xdb.datasource.DBType.vastbase;
                break;
            case 17:
                type = DBType.TDSQL;
                xdbDbType = kd.bos.xdb.datasource.DBType.tdsql;
                break;
            case 18:
                type = DBType.Gbase;
                xdbDbType = kd.bos.xdb.datasource.DBType.gbase;
                break;
            case 20:
                type = DBType.YasDB;
                xdbDbType = kd.bos.xdb.datasource.DBType.yasdb;
                break;
            case 13:
                type = DBType.GS100;
                xdbDbType = kd.bos.xdb.datasource.DBType.gs100;
                break;
            default:
                throw new IllegalArgumentException("Unsupported database type");
        }
        parameter = ParameterFillerFactory.get(xdbDbType);


        Asserts.notEmpty(ip, "database ip is nul");
        Asserts.notEmpty(portStr, "database port is nul");
        // A non-numeric port throws NumberFormatException here.
        final int port = Integer.parseInt(portStr);

        Asserts.notEmpty(schema, "database schema is nul");
        String url = DataSourceURLs.genURL(type, ip, port, schema);
        hikariConfig.setJdbcUrl(url);

        Asserts.notEmpty(userName, "database userName is null");
        hikariConfig.setUsername(userName);

        Asserts.notEmpty(password, "database password is null");
        // The stored password is encoded; only the decoded form is given to the pool.
        String decode = Encrypters.decode(password);
        hikariConfig.setPassword(decode);

        // Connections go through this fixed driver class instead of a vendor driver chosen from
        // the URL.
        hikariConfig.setDriverClassName("kd.bos.ksql.shell.Driver");

        hikariConfig.setConnectionTestQuery("select 1;");
        // Timeouts are in milliseconds. The pool waits up to 60 seconds for a connection, keeps
        // between 5 idle and 20 total connections, and retires idle ones above the minimum after 5
        // seconds.
        hikariConfig.setConnectionTimeout(60000);
        hikariConfig.setMaximumPoolSize(20);
        hikariConfig.setIdleTimeout(5000);
        hikariConfig.setMinimumIdle(5);
        // Auto-commit is off, so callers must commit or roll back on each borrowed connection.
        hikariConfig.setAutoCommit(false);

        return new HikariDataSource(hikariConfig);
    }


    /**
     * ConcurrentHashMap.computeIfAbsent runs the initializer at most once per key while it returns
     * a source. A null result is not stored, so a failed monitor lookup is retried on the next
     * call. Callers must close the returned connection to give it back to the pool.
     */
    Connection getConnection() throws SQLException {
        DataSource dataSource;
        if (aloneDatasource) {
            dataSource = DATASOURCE_MAP.computeIfAbsent("ha-component-datasource-alone", k -> initAloneDatasource());
        } else {
            dataSource = DATASOURCE_MAP.computeIfAbsent("ha-component-datasource-monitor", k -> initMonitorDatasource());
        }
        if (dataSource == null) {
            throw new SQLException("no usable database config of the monitor: " + MONITOR_DB_CONFIG_ZK_PATH);
        }
        return dataSource.getConnection();
    }

    public static final String MC_API_GET_MC_DATA = "/kapi/app/mc/DataSaveGetService";
    /**
     * Sent as the "key" of the MC API request, and quoted in the SQLException when no source could
     * be built.
     */
    public static final String MONITOR_DB_CONFIG_ZK_PATH = "/runtime/monitor/config/dbConfig";

}
