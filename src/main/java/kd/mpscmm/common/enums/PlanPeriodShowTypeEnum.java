/*
 * Maps the two display modes, per period or as one total, to the one-letter codes stored in a
 * period's showtype field.
 */
package kd.mpscmm.common.enums;

/**
 * 计划展示期间的展示方式
 */
public enum PlanPeriodShowTypeEnum {
    // 按期间
    BY_PERIOD("A"),
    // 合计
    BY_TOTAL("B");

    private final String value;

    PlanPeriodShowTypeEnum(String value) {
        this.value = value;
    }

    /**
     * 计划展示期 showtype 字段保存的编码
     */
    public String getValue() {
        return value;
    }
}
