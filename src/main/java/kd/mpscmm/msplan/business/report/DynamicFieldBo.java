/*
 * Carries the description of one dynamically added report field: its key and display name, the
 * basedata entity and display property used for reference fields, and the options used for
 * drop-down fields. It is a plain holder with no checks. The creators read only the id and name
 * from it to build a property.
 */
package kd.mpscmm.msplan.business.report;

import java.util.List;

import kd.bos.metadata.entity.commonfield.ComboItem;

/**
 * 动态字段信息
 */
public class DynamicFieldBo {

    /**
     * 字段标识
     */
    private String id;

    /**
     * 字段名称
     */
    private String name;

    /**
     * 基础资料显示属性
     */
    private String refProp;

    /**
     * 基础资料实体标识
     */
    private String baseEntityId;

    /**
     * 下拉列表选项
     */
    private List<ComboItem> comboItems;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getRefProp() {
        return refProp;
    }

    public void setRefProp(String refProp) {
        this.refProp = refProp;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    /**
     * Returns the stored list itself, so changes made through it are seen by every reader of this
     * object.
     */
    public List<ComboItem> getComboItems() {
        return comboItems;
    }

    public void setComboItems(List<ComboItem> comboItems) {
        this.comboItems = comboItems;
    }
}
