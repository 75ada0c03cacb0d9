/*
 * Hands out one shared, stateless filler for every non-null database type. That filler binds
 * values according to their declared java.sql.Types code.
 */
package kd.bos.xdb.parameter;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;

import kd.bos.xdb.datasource.DBType;

/** 参数填充器工厂 */
public class ParameterFillerFactory {

    private static final AbstractParameterFiller JDBC = new JdbcParameterFiller();

    private ParameterFillerFactory() {
    }

    /** 经 KSQL 驱动连接的库（MySQL 协议）都用标准 JDBC 绑定：文本列（含 CLOB 映射的 LONGTEXT）用 setString */
    public static AbstractParameterFiller get(DBType type) {
        if (type == null) {
            throw new IllegalArgumentException("dbType is null");
        }
        return JDBC;
    }

    private static final class JdbcParameterFiller extends AbstractParameterFiller {
        @Override
        public void set(PreparedStatement ps, Object value, int index, int sqlType) throws SQLException {
            if (value == null) {
                // Null is bound with the declared type, so drivers that need a typed null get one.
                ps.setNull(index, sqlType);
                return;
            }
            switch (sqlType) {
                case Types.VARCHAR:
                case Types.CHAR:
                case Types.CLOB:
                    // Any object is bound through toString; for example, the Number 12 becomes
                    // "12".
                    ps.setString(index, value.toString());
                    break;
                case Types.INTEGER:
                    if (value instanceof Number) {
                        // Non-integral numbers are narrowed by intValue, so 3.9 binds as 3.
                        ps.setInt(index, ((Number) value).intValue());
                        break;
                    }
                    // Non-numbers such as the string "42" are left to the driver's own conversion.
                    ps.setObject(index, value, sqlType);
                    break;
                default:
                    ps.setObject(index, value, sqlType);
            }
        }
    }
}
