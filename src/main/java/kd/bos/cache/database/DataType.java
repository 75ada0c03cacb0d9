/*
 * String constants naming four data types: string, set, list and hash.
 */
package kd.bos.cache.database;

public interface DataType {

    String STRING = "string";

    String SET = "set";

    String LIST ="list";

    String HASH = "hash";
}
