/*
 * Empty static method, called where a caught exception or a return value is dropped on purpose.
 */
package kd.bos.util;

/** 标记有意忽略的异常或结果 */
public class DisCardUtil {

    public static void discard() {
        // 仅作标记，不做任何处理
    }
}
