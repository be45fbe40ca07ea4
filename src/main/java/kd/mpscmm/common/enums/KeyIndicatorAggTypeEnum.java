/*
 * Maps each way of aggregating an indicator over time to the one-letter code stored in its aggtype
 * field.
 */
package kd.mpscmm.common.enums;

/**
 * 关键指标时间聚合方式
 */
public enum KeyIndicatorAggTypeEnum {
    // 求和
    SUM("A"),
    // 取期末值
    LAST("B");

    private final String value;

    KeyIndicatorAggTypeEnum(String value) {
        this.value = value;
    }

    /**
     * 指标 aggtype 字段保存的编码
     */
    public String getValue() {
        return value;
    }
}
