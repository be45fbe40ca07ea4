/*
 * Maps each period granularity, from year down to plan week, to the one-letter code stored in a
 * display period's periodtype field.
 */
package kd.mpscmm.common.enums;

/**
 * 计划展示期间的周期类型（其他编码按天）
 */
public enum PlanPeriodEnum {
    // 年
    YEAR("A"),
    // 季度
    QUARTER("B"),
    // 月
    MONTH("C"),
    // 周
    WEEK("D"),
    // 计划周（跨月的周按月末拆成两期）
    PLAN_WEEK("E");

    private final String value;

    PlanPeriodEnum(String value) {
        this.value = value;
    }

    /**
     * 计划展示期 periodtype 字段保存的编码
     */
    public String getValue() {
        return value;
    }
}
