package kd.mpscmm.msplan.business.framework.enums;

public enum TaskRunStatus {
    // 执行成功
    SUCCESS,  // 成功
    // 执行异常
    FAIL,    // 失败
    // 执行中
    RUNNING,    // 执行中
    // 放弃执行
    TERMINATE,  // 中止
    /**
     * CLEAR means no such task exists, not that a task finished.
     */
    CLEAR;  // 无该任务

}
