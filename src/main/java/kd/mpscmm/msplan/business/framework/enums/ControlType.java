package kd.mpscmm.msplan.business.framework.enums;

/**
 * Append new constants at the end so existing ordinals stay unchanged.
 */
public enum ControlType {
    // 启动任务控制
    START_TASK,
    // 停止任务控制
    STOP_TASK,
    // 暂停任务控制
    PAUSE_TASK,
    // 恢复任务控制
    RESUME_TASK,
    // 注册节点控制
    REGISTER_NODE,
    // 注销节点控制
    UNREGISTER_NODE,
    // 任务重分配
    REASSIGN_TASK,
    // 资源调整
    ADJUST_RESOURCES,
    // 关闭
    SHUTDOWN

}
