package kd.mpscmm.msplan.business.framework.heartbeat;

import java.util.Map;

import kd.mpscmm.msplan.business.framework.enums.HealthStatus;
import kd.mpscmm.msplan.business.framework.enums.HeartbeatServiceType;
import kd.mpscmm.msplan.business.framework.exception.HeartbeatException;

/**
 * 心跳管理服务
 * 负责实现分布式节点间心跳信号的发送、接收、监控和检测
 */
public interface HeartbeatService {

    /**
     * 发送心跳信号
     * @param nodeId 节点ID
     * @param taskId 任务ID
     * @param status 健康状态
     */
    void sendHeartbeat(String nodeId, String taskId, HealthStatus status) throws HeartbeatException;

    /**
     * 获取心跳信号状态
     * @param nodeId 节点ID
     * @param taskId 任务ID
     * @param timeoutMs 超时时间(毫秒)
     * @return 健康状态
     */
    HealthStatus getHeartbeat(String nodeId, String taskId, long timeoutMs) throws HeartbeatException;

    /**
     * 获取任务下所有节点的心跳状态
     * @param taskId 任务ID
     * @param timeoutMs 超时时间(毫秒)
     * @return 节点ID到健康状态的映射
     */
    default Map<String, HealthStatus> getTaskHeartbeats(String taskId, long timeoutMs) throws HeartbeatException {
        // Returns null rather than an empty map unless overridden, so callers must check for null.
        return null;
    }

    /**
     * 删除心跳信号
     * @param nodeId 节点ID
     * @param taskId 任务ID
     */
    void removeHeartbeat(String nodeId, String taskId) throws HeartbeatException;

    /**
     * 判断节点是否存活
     * @param nodeId 节点ID
     * @param taskId 任务ID
     * @param timeoutMs 超时时间(毫秒)
     * @return true表示节点存活，false表示节点不存活
     */
    default boolean isNodeAlive(String nodeId, String taskId, long timeoutMs) throws HeartbeatException {
        // UNHEALTHY and UNKNOWN both count as not alive; exceptions from getHeartbeat propagate.
        HealthStatus status = getHeartbeat(nodeId, taskId, timeoutMs);
        return status == HealthStatus.HEALTHY;
    }

    /**
     * 获取心跳服务类型
     * @return 心跳服务类型枚举
     */
    default HeartbeatServiceType getType() {
        // Reports CACHE unless overridden, matching the default heartbeatServiceType in
        // TaskContext.
        return HeartbeatServiceType.CACHE;
    }
}
