/*
 * Maps the collaborative-part material attribute to the one-letter code saved in the materialattr
 * field.
 */
package kd.mpscmm.common.enums;

/**
 * 物料属性
 */
public enum MaterialAttrEnum {
    // 协作件
    COLLABORATIVEPART("D");

    private final String value;

    MaterialAttrEnum(String value) {
        this.value = value;
    }

    /**
     * 物料计划信息 materialattr 字段保存的编码
     */
    public String getValue() {
        return value;
    }
}
