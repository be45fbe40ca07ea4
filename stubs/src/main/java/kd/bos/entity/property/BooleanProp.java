/*
 * 宿主平台（kd.bos）的替身：复选框字段。
 */
package kd.bos.entity.property;

public class BooleanProp extends FieldProp {

    public BooleanProp() {
        setPropertyType(Boolean.class);
    }
}
