/*
 * Pairs a value with a JDBC type for DB's binder; the name is discarded, and the position in the
 * params array decides which placeholder it fills.
 */
package kd.bos.db;

/** 带 JDBC 类型的 SQL 参数，按位置绑定（名称仅作说明） */
public class SqlParameter {

    private final int sqlType;
    private final Object value;

    public SqlParameter(String name, int sqlType, Object value) {
        this.sqlType = sqlType;
        this.value = value;
    }

    public int getSqlType() {
        return sqlType;
    }

    public Object getValue() {
        return value;
    }
}
