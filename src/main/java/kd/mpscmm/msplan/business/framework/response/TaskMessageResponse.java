package kd.mpscmm.msplan.business.framework.response;

import kd.mpscmm.msplan.business.framework.task.TaskMessage;

/**
 * Callback stored in a transient field of TaskMessage, so it does not travel when a message is
 * serialized.
 */
public interface TaskMessageResponse {

    /**
     * 响应任务消息
     *
     * @param message         请求任务消息
     * @param responseMessage 响应任务消息
     * @param isAcknowledged  是否确认
     * @param attemptPublish  发布尝试次数
     */
    void response(TaskMessage message, TaskMessage responseMessage, boolean isAcknowledged, int attemptPublish);
}
