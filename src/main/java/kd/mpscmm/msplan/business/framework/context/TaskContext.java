/*
 * Holds the per-task settings as a serializable bean: identifiers, the handler class name, the
 * heartbeat and result-store backends, trace and cluster details, the detail-log switch and the
 * concurrency limit. Fields start at fixed defaults (both backends CACHE, region "mmc", detail log
 * off, concurrency 2). Each setter overwrites its field without checks, so callers own validation.
 */
package kd.mpscmm.msplan.business.framework.context;

import java.io.Serializable;

import kd.mpscmm.msplan.business.framework.enums.HeartbeatServiceType;
import kd.mpscmm.msplan.business.framework.enums.ResultStoreServiceType;

/**
 * 任务上下文
 */
public class TaskContext implements Serializable {
    /**
     * A fixed serialVersionUID keeps serialized contexts readable across recompiles, but retyping
     * a field still breaks reading older payloads.
     */
    private static final long serialVersionUID = 1L;
    // 任务名称
    private String taskName;

    // 任务日志ID（DB）
    private Long logId;

    // 任务编码
    private String taskId;

    // 消息处理类名称
    private String TaskMessageHandlerClassName;
    // 心跳服务类型
    private HeartbeatServiceType heartbeatServiceType = HeartbeatServiceType.CACHE;

    // 结果存储服务类型
    private ResultStoreServiceType resultStoreServiceType = ResultStoreServiceType.CACHE;

    // 链路 ID
    private String traceId;
    // 微服务域名
    private String region = "mmc";
    // 当前集群的应用ID
    private String appId;

    // 主节点ID
    private String masterNodeId;

    // 业务日志单对象
    private String logEntity;

    // 开启任务明细日志————默认关闭
    private boolean isRecordDetailLog = false;

    // 当前任务最大并行度（单个任务最大同时执行任务数量）
    private int taskMaxConcurrent = 2;

    // 单个任务并行度（单个任务最大同时执行任务数量）缓存键
    private String taskConcurrentKey;

    public String getTaskName() {
        return taskName;
    }

    public void setTaskName(String taskName) {
        this.taskName = taskName;
    }

    /**
     * Boxed Long, so it stays null until set; unboxing a null into a long parameter throws
     * NullPointerException.
     */
    public Long getLogId() {
        return logId;
    }

    public void setLogId(Long logId) {
        this.logId = logId;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getLogEntity() {
        return logEntity;
    }

    public void setLogEntity(String logEntity) {
        this.logEntity = logEntity;
    }

    public String getTaskMessageHandlerClassName() {
        return TaskMessageHandlerClassName;
    }

    public void setTaskMessageHandlerClassName(String taskMessageHandlerClassName) {
        // The parameter differs from the field only in the case of its first letter, so this
        // unqualified assignment writes the field.
        TaskMessageHandlerClassName = taskMessageHandlerClassName;
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public HeartbeatServiceType getHeartbeatServiceType() {
        return heartbeatServiceType;
    }

    /**
     * Overwrites the CACHE default; passing null stores null rather than restoring the default.
     */
    public void setHeartbeatServiceType(HeartbeatServiceType heartbeatServiceType) {
        this.heartbeatServiceType = heartbeatServiceType;
    }

    public ResultStoreServiceType getResultStoreServiceType() {
        return resultStoreServiceType;
    }

    public void setResultStoreServiceType(ResultStoreServiceType resultStoreServiceType) {
        this.resultStoreServiceType = resultStoreServiceType;
    }

    public String getRegion() {
        return region;
    }

    /**
     * Overwrites the "mmc" default, including with null.
     */
    public void setRegion(String region) {
        this.region = region;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getMasterNodeId() {
        return masterNodeId;
    }

    public void setMasterNodeId(String masterNodeId) {
        this.masterNodeId = masterNodeId;
    }

    /**
     * The getter and setter follow the JavaBeans boolean pattern, so bean-based tools see a
     * property named recordDetailLog.
     */
    public boolean isRecordDetailLog() {
        return isRecordDetailLog;
    }

    public void setRecordDetailLog(boolean recordDetailLog) {
        isRecordDetailLog = recordDetailLog;
    }

    public int getTaskMaxConcurrent() {
        return taskMaxConcurrent;
    }

    /**
     * Stores any int unchecked, including zero or negative values, replacing the default of 2.
     */
    public void setTaskMaxConcurrent(int taskMaxConcurrent) {
        this.taskMaxConcurrent = taskMaxConcurrent;
    }

    public String getTaskConcurrentKey() {
        return taskConcurrentKey;
    }

    public void setTaskConcurrentKey(String taskConcurrentKey) {
        this.taskConcurrentKey = taskConcurrentKey;
    }
}
