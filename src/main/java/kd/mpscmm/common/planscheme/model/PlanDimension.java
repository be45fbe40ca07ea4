/*
 * Bean for one plan dimension entry of a scheme. It ties a plan template field key (number) and
 * its display name to the property used to show dimension values. Fields stay null until set, and
 * nothing here validates them.
 */
package kd.mpscmm.common.planscheme.model;

/**
 * 计划方案的计划维度
 */
public class PlanDimension {

    /**
     * 分录ID
     */
    private Long id;

    /**
     * 名称（计划模板字段的显示名称）
     */
    private String name;

    /**
     * 编码（计划模板的字段标识）
     */
    private String number;

    /**
     * 维度显示属性
     */
    private String dimDisplayProp;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getDimDisplayProp() {
        return dimDisplayProp;
    }

    public void setDimDisplayProp(String dimDisplayProp) {
        this.dimDisplayProp = dimDisplayProp;
    }
}
