package kd.mpscmm.msplan.business.framework.enums;

/**
 * 消息状态
 */
public enum MessageStatus {
    // 等待执行
    PENDING,   // 待处理
    // 执行中
    PROCESSING, // 处理中
    // 执行结束
    COMPLETED;  // 已完成
}
