package kd.mpscmm.msplan.business.framework.enums;

/**
 * 心跳服务类型
 */
public enum HeartbeatServiceType {
    // 缓存
    CACHE,
    // 数据库
    DATABASE
}
