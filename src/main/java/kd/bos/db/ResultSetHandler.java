/*
 * Callback DB.query invokes with the open ResultSet; its return value becomes the query result.
 */
package kd.bos.db;

import java.sql.ResultSet;

/** 查询结果处理器 */
@FunctionalInterface
public interface ResultSetHandler<T> {

    T handle(ResultSet rs) throws Exception;
}
