/*
 * Reports task-log failures; constructors taking a cause copy its stack trace onto this exception,
 * so reported frames are the cause's.
 */
package kd.mpscmm.msplan.business.framework.exception;

public class TaskLogException extends Exception {
    public TaskLogException(String message) {
        super(message);
    }

    public TaskLogException(String message, Throwable cause) {
        super(message, cause);

        // 自动复制原始堆栈到当前异常
        if (cause != null && cause.getStackTrace() != null) {
            this.setStackTrace(cause.getStackTrace());
        }
    }

    public TaskLogException(Throwable cause) {
        super(cause);

        // 自动复制原始堆栈到当前异常
        if (cause != null && cause.getStackTrace() != null) {
            this.setStackTrace(cause.getStackTrace());
        }
    }
}
