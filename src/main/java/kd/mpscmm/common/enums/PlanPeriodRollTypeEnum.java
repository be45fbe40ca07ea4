/*
 * Maps the four roll modes of a display period (fixed, fully rolling, start-only and end-only) to
 * the codes stored in rolltype.
 */
package kd.mpscmm.common.enums;

/**
 * 计划展示期间的滚动方式
 */
public enum PlanPeriodRollTypeEnum {
    // 固定
    FIXED("A"),
    // 滚动
    ROLLING("B"),
    // 仅开始日期滚动
    START_ROLLS("C"),
    // 仅结束日期滚动
    END_ROLLS("D");

    private final String value;

    PlanPeriodRollTypeEnum(String value) {
        this.value = value;
    }

    /**
     * 计划展示期 rolltype 字段保存的编码
     */
    public String getValue() {
        return value;
    }
}
