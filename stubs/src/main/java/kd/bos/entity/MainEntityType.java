/*
 * 宿主平台（kd.bos）的替身：单据或基础资料的主实体类型。
 */
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class MainEntityType extends DynamicObjectType {

    public MainEntityType() {
    }

    public MainEntityType(String name) {
        super(name);
    }

    public void registerSimpleProperty(DynamicSimpleProperty property) {
        addProperty(property);
    }
}
