/*
 * Constant names are lowercase, so name() and valueOf() use exactly these spellings.
 */
package kd.bos.xdb.datasource;

/** xdb 层的数据库类型 */
public enum DBType {
    postgresql, mysql, oracle, dm, gaussdb, gs, kingbase, tidb, vastbase, tdsql, gbase, yasdb, gs100
}
