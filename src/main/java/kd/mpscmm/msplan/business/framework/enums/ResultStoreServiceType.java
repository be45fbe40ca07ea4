package kd.mpscmm.msplan.business.framework.enums;

/**
 * 结果存储服务类型
 */
public enum ResultStoreServiceType {
    // 缓存
    CACHE,
    // 数据库
    DATABASE
}
