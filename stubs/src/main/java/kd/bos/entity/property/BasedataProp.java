/*
 * 宿主平台（kd.bos）的替身：基础资料字段，引用 baseEntityId 实体，按 displayProp 显示。
 */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;

public class BasedataProp extends DynamicComplexProperty {

    private String displayProp;

    public String getBaseEntityId() {
        return getRefEntityName();
    }

    public void setBaseEntityId(String baseEntityId) {
        setRefEntityName(baseEntityId);
    }

    public String getDisplayProp() {
        return displayProp;
    }

    public void setDisplayProp(String displayProp) {
        this.displayProp = displayProp;
    }
}
