/*
 * Value-returning callback that CacheWrapper runs as either the primary or the backup operation.
 */
package kd.bos.cache.database;

public interface Call<T> {

    /**
     * 执行操作
     */
    T call();

}
