package kd.mpscmm.msplan.business.framework.enums;

/**
 * 心跳状态
 */
public enum HealthStatus {
    // 运行正常
    HEALTHY,
    // 运行异常
    UNHEALTHY,
    // 未知
    UNKNOWN
}
