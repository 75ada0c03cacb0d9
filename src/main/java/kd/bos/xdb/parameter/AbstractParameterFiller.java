/*
 * Binds one value to a PreparedStatement; index is the 1-based JDBC position and sqlType is a
 * java.sql.Types constant.
 */
package kd.bos.xdb.parameter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/** 按目标库的习惯把参数绑定到 PreparedStatement */
public abstract class AbstractParameterFiller {

    public abstract void set(PreparedStatement ps, Object value, int index, int sqlType) throws SQLException;
}
