/*
 * Holds the code saved in a supply network organization entry's supplyrule field for
 * cross-organization purchase requests.
 */
package kd.mpscmm.common.enums;

/**
 * 供应网络的供应规则
 */
public enum SupplyRuleEnum {
    // 跨组织请购
    ACROSS_ORG_REQ("B");

    private final String value;

    SupplyRuleEnum(String value) {
        this.value = value;
    }

    /**
     * 供应网络组织分录 supplyrule 字段保存的编码
     */
    public String getValue() {
        return value;
    }
}
