/*
 * Runtime exception whose message is built with String.format from a pattern and arguments,
 * keeping the cause.
 */
package kd.bos.cache.database;

public class DbSessionableCacheException extends RuntimeException{
    public DbSessionableCacheException(Throwable throwable, String message , Object ...params) {
        super(String.format(message,params),throwable);
    }
}
