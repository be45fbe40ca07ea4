/*
 * Holds the code stored in an indicator's type field for formula indicators; WorkbenchExample sets
 * it only when a formula exists.
 */
package kd.mpscmm.common.enums;

/**
 * 关键指标类型
 */
public enum KeyIndicatorTypeEnum {
    // 系统计算（按公式计算）
    SYS_CALC("C");

    private final String value;

    KeyIndicatorTypeEnum(String value) {
        this.value = value;
    }

    /**
     * 指标 type 字段保存的编码
     */
    public String getValue() {
        return value;
    }
}
