/*
 * 宿主平台（kd.bos）的替身：字段属性的基类。
 */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class FieldProp extends DynamicSimpleProperty {
}
