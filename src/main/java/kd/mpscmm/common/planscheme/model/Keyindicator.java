/*
 * Mutable bean describing one key indicator of a plan scheme. It holds the indicator's identity,
 * the formula and type that mark it as calculated, its time aggregation code, and its default unit
 * together with the entity that unit lives in. All fields start null or false and are filled only
 * through setters, so readers must allow for missing values. WorkbenchExample, for instance, never
 * sets name, aggtype or dsConfigs.
 */
package kd.mpscmm.common.planscheme.model;

import java.util.List;

/**
 * 计划方案关键指标
 */
public class Keyindicator {

    /**
     * 指标ID
     */
    private Long id;

    /**
     * 名称
     */
    private String name;

    /**
     * 编码（公式中以 ${编码} 引用）
     */
    private String number;

    /**
     * 指标类型，见 KeyIndicatorTypeEnum
     */
    private String type;

    /**
     * 是否可编辑
     */
    private boolean editable;

    /**
     * 计算公式
     */
    private String formula;

    /**
     * 时间聚合方式，见 KeyIndicatorAggTypeEnum
     */
    private String aggtype;

    /**
     * 默认单位ID
     */
    private Long defaultunit;

    /**
     * 单位类型（单位所属实体，如 bd_measureunits）
     */
    private String unittype;

    /**
     * 数据源配置
     */
    private List<DsConfig> dsConfigs;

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

    /**
     * The number, not the id, is what formulas reference, so changing it changes which formulas
     * resolve to this indicator.
     */
    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isEditable() {
        return editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public String getFormula() {
        return formula;
    }

    public void setFormula(String formula) {
        this.formula = formula;
    }

    public String getAggtype() {
        return aggtype;
    }

    public void setAggtype(String aggtype) {
        this.aggtype = aggtype;
    }

    /**
     * defaultunit is only an id; unittype names the entity it belongs to, e.g. id 1 in
     * bd_measureunits in WorkbenchExample.
     */
    public Long getDefaultunit() {
        return defaultunit;
    }

    public void setDefaultunit(Long defaultunit) {
        this.defaultunit = defaultunit;
    }

    public String getUnittype() {
        return unittype;
    }

    public void setUnittype(String unittype) {
        this.unittype = unittype;
    }

    /**
     * Returns the stored list itself, or null if none was set; nothing is copied here.
     */
    public List<DsConfig> getDsConfigs() {
        return dsConfigs;
    }

    public void setDsConfigs(List<DsConfig> dsConfigs) {
        this.dsConfigs = dsConfigs;
    }
}
