/*
 * Reports message-queue failures with a manual-termination flag; only the String/boolean
 * constructor sets it, every other constructor leaves it false.
 */
package kd.mpscmm.msplan.business.framework.exception;

/**
 * 消息队列组件自定义异常
 */
public class MessageQueueException extends Exception {
    private static final long serialVersionUID = 1L;
    private  boolean isManuTerminated = false;
    public MessageQueueException(String message, boolean isManuTerminated) {
        super(message);
        this.isManuTerminated = isManuTerminated;
    }
    public MessageQueueException(String message) {
        super(message);
    }

    public MessageQueueException(String message, Throwable cause) {
        super(message, cause);

        // 自动复制原始堆栈到当前异常
        if (cause != null && cause.getStackTrace() != null) {
            // Replaces this exception's frames with the cause's, so the trace points where the
            // cause was thrown.
            this.setStackTrace(cause.getStackTrace());
        }
    }

    public MessageQueueException(String message, StackTraceElement[] stackTraceElements) {
        super(message);
        // 手动设置堆栈（显式传递）
        if (stackTraceElements != null) {
            this.setStackTrace(stackTraceElements);
        }
    }

    public boolean isManuTerminated() {
        return isManuTerminated;
    }
}
