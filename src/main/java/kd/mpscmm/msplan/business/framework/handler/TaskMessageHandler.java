package kd.mpscmm.msplan.business.framework.handler;

import kd.mpscmm.msplan.business.framework.task.TaskMessage;

/**
 * Any exception thrown by handle propagates to the caller.
 */
public interface TaskMessageHandler {
    /**
     * 处理任务
     * @param message 任务消息
     * @return 处理结果
     */
    Object handle(TaskMessage message) throws Exception;
}
