/*
 * Database types; DataSourceURLs.genURL accepts only MySQL, TiDB and TDSQL among them.
 */
package kd.bos.db;

/** 平台支持的数据库类型 */
public enum DBType {
    PostgreSQL, MySQL, Oracle, DM, GaussDB, GS, KingBase, TiDB, Vastbase, TDSQL, Gbase, YasDB, GS100
}
