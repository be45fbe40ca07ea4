/*
 * Bean that groups a plan scheme's id, name and number with its plan dimensions and key
 * indicators. Both lists are stored and returned exactly as given, so callers share them and get
 * null when a list was never set.
 */
package kd.mpscmm.common.planscheme.model;

import java.util.List;

/**
 * 计划方案
 */
public class PlanScheme {

    /**
     * 方案ID
     */
    private Long id;

    /**
     * 名称
     */
    private String name;

    /**
     * 编码
     */
    private String number;

    /**
     * 计划维度
     */
    private List<PlanDimension> planDimensions;

    /**
     * 关键指标
     */
    private List<Keyindicator> keyindicators;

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

    public List<PlanDimension> getPlanDimensions() {
        return planDimensions;
    }

    public void setPlanDimensions(List<PlanDimension> planDimensions) {
        this.planDimensions = planDimensions;
    }

    /**
     * No order or uniqueness of indicator numbers is enforced here.
     */
    public List<Keyindicator> getKeyindicators() {
        return keyindicators;
    }

    public void setKeyindicators(List<Keyindicator> keyindicators) {
        this.keyindicators = keyindicators;
    }
}
