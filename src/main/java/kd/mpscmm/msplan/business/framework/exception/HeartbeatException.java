/*
 * Checked exception for the heartbeat service. The constructors that take a cause replace this
 * exception's stack trace with the cause's, so the trace shows where the cause was thrown rather
 * than where it was wrapped.
 */
package kd.mpscmm.msplan.business.framework.exception;

/**
 * 心跳服务自定义异常
 */
public class HeartbeatException extends Exception {
    private static final long serialVersionUID = 1L;

    public HeartbeatException(String message) {
        super(message);
    }

    public HeartbeatException(String message, Throwable cause) {
        super(message, cause);

        // 自动复制原始堆栈到当前异常
        if (cause != null && cause.getStackTrace() != null) {
            this.setStackTrace(cause.getStackTrace());
        }
    }

    public HeartbeatException(Throwable cause) {
        super(cause);

        // 自动复制原始堆栈到当前异常
        if (cause != null && cause.getStackTrace() != null) {
            this.setStackTrace(cause.getStackTrace());
        }
    }
}
