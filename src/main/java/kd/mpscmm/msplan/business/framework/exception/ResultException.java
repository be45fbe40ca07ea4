/*
 * Checked exception for the result storage service. When built from a cause it takes over the
 * cause's stack trace, so the wrapping site does not appear in the trace.
 */
package kd.mpscmm.msplan.business.framework.exception;

/**
 * 结果存储服务自定义异常
 */
public class ResultException extends Exception {
    private static final long serialVersionUID = 1L;

    public ResultException(String message) {
        super(message);
    }

    public ResultException(String message, Throwable cause) {
        super(message, cause);

        // 自动复制原始堆栈到当前异常
        if (cause != null && cause.getStackTrace() != null) {
            this.setStackTrace(cause.getStackTrace());
        }
    }

    public ResultException(Throwable cause) {
        super(cause);

        // 自动复制原始堆栈到当前异常
        if (cause != null && cause.getStackTrace() != null) {
            this.setStackTrace(cause.getStackTrace());
        }
    }
}
