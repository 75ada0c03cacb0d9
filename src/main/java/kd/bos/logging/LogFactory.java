/*
 * getLog wraps the slf4j logger for a class in a private adapter that maps each Log method
 * one-to-one onto the slf4j call of the same level.
 */
package kd.bos.logging;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 日志工厂，转交 slf4j
 */
public class LogFactory {

    private LogFactory() {
    }

    public static Log getLog(Class<?> clazz) {
        // Builds a new adapter on every call; callers here keep it in a static final field.
        return new Slf4jLog(LoggerFactory.getLogger(clazz));
    }

    private static class Slf4jLog implements Log {
        private final Logger logger;

        Slf4jLog(Logger logger) {
            this.logger = logger;
        }

        @Override
        public void info(String msg) {
            logger.info(msg);
        }

        @Override
        public void info(String format, Object... args) {
            // Uses slf4j {} placeholders, so info("user {} in {}", a, b) fills both in order.
            logger.info(format, args);
        }

        @Override
        public void warn(String msg) {
            logger.warn(msg);
        }

        @Override
        public void warn(String msg, Throwable t) {
            logger.warn(msg, t);
        }

        @Override
        public void warn(Throwable t) {
            // String.valueOf gives the exception's toString as the message, or "null" for a null
            // argument, and the stack trace stays attached.
            logger.warn(String.valueOf(t), t);
        }

        @Override
        public void error(String msg) {
            logger.error(msg);
        }

        @Override
        public void error(String msg, Throwable t) {
            logger.error(msg, t);
        }

        @Override
        public void error(Throwable t) {
            logger.error(String.valueOf(t), t);
        }
    }
}
