/*
 * Named routes passed to DB, where toString supplies the key for error messages. The private
 * constructor means these three constants are the only instances.
 */
package kd.bos.db;

/** 数据库路由；本工程所有路由都落在同一个库（设置 db.url） */
public class DBRoute {

    public static final DBRoute log = new DBRoute("log");
    public static final DBRoute base = new DBRoute("base");
    public static final DBRoute basedata = new DBRoute("basedata");

    private final String routeKey;

    private DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    @Override
    public String toString() {
        return routeKey;
    }
}
