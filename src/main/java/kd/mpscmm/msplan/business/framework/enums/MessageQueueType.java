package kd.mpscmm.msplan.business.framework.enums;

/**
 * 消息队列类型
 */
public enum MessageQueueType {
    // 缓存
    CACHE,
    // 数据库
    DATABASE,
    // MQ 队列
    MQ,

    /**
     * A schedule-job based queue type; add new types after it to keep ordinals stable.
     */
    SCHEDULE_JOB; // 计划任务
}
