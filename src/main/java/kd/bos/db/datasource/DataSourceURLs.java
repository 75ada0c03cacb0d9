package kd.bos.db.datasource;

import kd.bos.db.DBType;

/** 生成 KSQL 驱动可接受的 JDBC URL（jdbc:ksql:&lt;原生 URL&gt;） */
public class DataSourceURLs {

    private DataSourceURLs() {
    }

    public static String genURL(DBType type, String ip, int port, String schema) {
        switch (type) {
            case MySQL:
            case TiDB:
            case TDSQL:
                // MySQL 协议的库由 MariaDB 驱动连接
                return "jdbc:ksql:mariadb://" + ip + ":" + port + "/" + schema;
            default:
                // Every other DBType is rejected here.
                throw new IllegalArgumentException("Unsupported database type for the KSQL driver: " + type);
        }
    }
}
