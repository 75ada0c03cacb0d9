/*
 * A static check for required backup-store settings: a missing value stops configuration with an
 * IllegalStateException that carries the caller's message.
 */
package kd.bos.cache.database;

/**
 * 备库配置项的断言
 */
final class Asserts {

    private Asserts() {
    }

    /**
     * 值为 null 或空串时抛出 IllegalStateException
     */
    static void notEmpty(String value, String message) {
        if (value == null || value.isEmpty()) {
            throw new IllegalStateException(message);
        }
    }
}
