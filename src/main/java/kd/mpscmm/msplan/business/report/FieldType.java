/*
 * Maps the fieldtype code from a field parameter to its constant by a linear search over all
 * values.
 */
package kd.mpscmm.msplan.business.report;

/**
 * 报表扩展模型的字段类型，编码即字段参数（fieldparam_tag）中 fieldtype 的值
 */
public enum FieldType {
    // 文本
    TEXT("text"),
    // 基础资料
    BASEDATA("basedata"),
    // 小数
    DECIMAL("decimal"),
    // 下拉列表
    COMBO("combo"),
    // 日期
    DATE("date"),
    // 复选框
    CHECKBOX("checkbox"),
    // 整数
    INTEGER("integer"),
    // 长整数
    BIGINTEGER("biginteger");

    private final String code;

    FieldType(String code) {
        this.code = code;
    }

    /**
     * 按编码取字段类型，未知编码或 null 时为 null
     */
    public static FieldType get(String code) {
        for (FieldType fieldType : values()) {
            // The comparison starts from the constant's own code, which is never null. A null
            // argument therefore fails every match, and get returns null.
            if (fieldType.code.equals(code)) {
                return fieldType;
            }
        }
        return null;
    }
}
