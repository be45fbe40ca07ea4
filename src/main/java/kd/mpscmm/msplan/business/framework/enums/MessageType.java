package kd.mpscmm.msplan.business.framework.enums;

/**
 * 消息类型
 */
public enum MessageType {
    // 任务消息
    TASK,
    // 心跳消息
    HEARTBEAT,
    // 结果消息
    RESULT,
    // 控制消息
    CONTROL,
    // 错误消息
    ERROR,
    // 状态消息
    STATUS,
    // 任务确认消息
    ACK,
    // 任务重试
    RETRY;
}
