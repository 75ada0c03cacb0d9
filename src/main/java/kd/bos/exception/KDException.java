/*
 * Runtime exception carrying an ErrorCode and its arguments. Its message is the code's message
 * followed by each non-Throwable argument, separated by spaces, and its cause is the explicit one
 * or else a trailing Throwable argument.
 */
package kd.bos.exception;

/**
 * 平台运行时异常；参数中最后一个 Throwable 作为原因
 */
public class KDException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    private final ErrorCode errorCode;
    private final Object[] args;

    public KDException(String message) {
        super(message);
        this.errorCode = BosErrorCode.systemError;
        // The plain-message form uses systemError and stores the text as its only argument, while
        // the exception message stays exactly the given text.
        this.args = new Object[]{message};
    }

    public KDException(ErrorCode errorCode, Object... args) {
        this(null, errorCode, args);
    }

    public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
        // Example: cannotLoadBeanClass with args ("a.B", ioEx) gives message "cannot load bean
        // class a.B" and cause ioEx.
        super(buildMessage(errorCode, args), cause != null ? cause : lastThrowable(args));
        this.errorCode = errorCode;
        this.args = args;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    public Object[] getArgs() {
        return args;
    }

    private static Throwable lastThrowable(Object[] args) {
        if (args != null && args.length > 0 && args[args.length - 1] instanceof Throwable) {
            return (Throwable) args[args.length - 1];
        }
        return null;
    }

    private static String buildMessage(ErrorCode errorCode, Object[] args) {
        // A null code or code message starts the text empty, so no leading space appears before
        // the first argument.
        StringBuilder sb = new StringBuilder(errorCode == null || errorCode.getMessage() == null ? "" : errorCode.getMessage());
        if (args != null) {
            for (Object arg : args) {
                if (arg instanceof Throwable) {
                    continue;
                }
                if (sb.length() > 0) {
                    sb.append(' ');
                }
                // Null arguments are appended as "null"; Throwables anywhere in args are left out
                // of the text, but only the last one can become the cause.
                sb.append(arg);
            }
        }
        return sb.toString();
    }
}
